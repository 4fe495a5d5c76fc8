/*
 * Holds one user's login through a community service: the user's gid, the user's ID and access
 * token on that service, and the provider ID. toJson writes the four strings under their field
 * names; org.json's put drops a key whose value is null, so unset fields are left out. toString
 * prints all four, the token included.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityLoginData extends BaseDataModel
{
	public String gid; // user gid
	public String serviceUID; // user id on the community service
	public String serviceAccessToken; // access token for the community service
	public String serviceProviderID; // community service provider
	
	public CommunityLoginData()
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
			// The four puts take String values, so this path returns null only if the library
			// throws; the stack trace is the only report.
			e.printStackTrace();
		}     
		 
		return null;
	}
	
    @Override
    public String toString() 
    {
        return "CommunityLoginData[" +
        		"gid = " + gid + 
        		", serviceUID = " + serviceUID  +
        		", serviceAccessToken = " + serviceAccessToken  +
        		", serviceProviderID = " + serviceProviderID  + " " +
                "]";
    }

}
