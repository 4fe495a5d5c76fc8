/*
 * Same three values as FacebookPropertiesData plus a serviceProviderID that starts null. toJson
 * writes only gid, facebookID and facebookAccessToken, so the provider ID appears in toString but
 * not in the JSON; a JSONException gives null after its stack trace is printed.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPropertiesDatav20141007 extends BaseDataModel
{
	public String gid;
	public String facebookID;
	public String facebookAccessToken;
	public String serviceProviderID = null;
	
	public FacebookPropertiesDatav20141007()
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
        		", serviceProviderID" + serviceProviderID  + 
                "]";
    }
}
