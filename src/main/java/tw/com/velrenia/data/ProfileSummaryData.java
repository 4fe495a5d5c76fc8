/*
 * Plain data holder for a profile: identifiers, URLs, a language, a request count and a nested
 * GooseSummaryData.
 */
package tw.com.velrenia.data;

public class ProfileSummaryData extends BaseDataModel
{
	public String gid;
	public String gotoUserActionUrl;
	public String showPhotoUrl;
	public String photoUrl;
	public GooseSummaryData goose;
	public String lang;
	public int requestCnt;

	public ProfileSummaryData()
	{
	}
}
