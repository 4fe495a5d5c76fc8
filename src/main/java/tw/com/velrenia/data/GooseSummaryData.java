/*
 * Plain data holder for a username and a full name.
 */
package tw.com.velrenia.data;

public class GooseSummaryData extends BaseDataModel
{
	public String username;
	public String fullname;

	public GooseSummaryData()
	{
	}
}
