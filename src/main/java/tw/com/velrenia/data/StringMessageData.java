/*
 * Plain data holder carrying a single message string.
 */
package tw.com.velrenia.data;

public class StringMessageData extends BaseDataModel
{
	public String message;

	public StringMessageData()
	{
	}
}
