/*
 * Same shape as CommunityLoginData: gid, the user's ID and access token on the service, and the
 * provider ID, all strings. toJson writes the four under their field names, skipping nulls, and
 * returns null only on JSONException; toString prints all four, the token included.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboPropertiesData extends BaseDataModel
{
	public String gid;
	public String serviceUID;
	public String serviceAccessToken;
	public String serviceProviderID;
	
	public WeiboPropertiesData()
	{
	}
	
	public String toJson()
	{
		JSONObject jo = new JSONObject();
		 
		try 
		{
			jo.put("gid", gid);
			jo.put("serviceUID", serviceUID);
			jo.put("serviceAccessToken", serviceAccessToken);
			jo.put("serviceProviderID", serviceProviderID);
			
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
        return "WeiboPropertiesData[" +
        		"gid = " + gid + 
        		", serviceUID = " + serviceUID  +
        		", serviceAccessToken = " + serviceAccessToken  +
        		", serviceProviderID = " + serviceProviderID  + " " +
                "]";
    }
}
