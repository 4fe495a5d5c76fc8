package tw.com.velrenia.data;

/**
 * Base of the data classes that RestClient maps from the server's JSON and that are stored as
 * YAML in the account's user data.
 */
public class BaseDataModel
{
}
