/*
 * Carries a user's gid with a Facebook ID and access token. toJson writes the three under the same
 * key names, leaving out any that are null, and returns null only after a JSONException; toString
 * lists all three, the token included.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPropertiesData extends BaseDataModel
{
	public String gid;
	public String facebookID;
	public String facebookAccessToken;
	
	public FacebookPropertiesData()
	{
	}
	
	public String toJson()
	{
		JSONObject jo = new JSONObject();
		 
		try 
		{
			jo.put("gid", gid);
			jo.put("facebookID", facebookID);
			jo.put("facebookAccessToken", facebookAccessToken);
			
			return jo.toString();
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}     
		 
		return null;
	}
	
    @Override
    public String toString() 
    {
        return "FacebookPropertiesData[" +
        		"gid = " + gid + 
        		", facebookID = " + facebookID  +
        		", phfacebookAccessTokentoUrl = " + facebookAccessToken  +
                "]";
    }
}
