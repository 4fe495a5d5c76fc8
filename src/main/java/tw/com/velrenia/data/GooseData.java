/*
 * Account record with gid, username, password, fullname, two time strings, a validated flag and
 * state_check. toString prints gid, username, fullname, the times and validated, but not password
 * or state_check.
 */
package tw.com.velrenia.data;

public class GooseData extends BaseDataModel
{
    public int gid;
    public String username;
    public String password;
    public String fullname;
    public String regTime;
    public String lastLogin; 
    public boolean validated;
    public String state_check;
   
    
    public GooseData()
    {
    }
    
    /**
     * Sets gid to -1 and derives fullname from the text before the first '@'.
     */
    public GooseData(String userName, String password) 
    {
    	gid = -1;
    	this.username = userName;
    	this.password = password;
		int atPos = userName.indexOf('@');
		if (atPos != -1) 
			this.fullname = userName.substring(0, atPos); 
	}
    
	@Override
    public String toString() 
    {
        return "GooseData[" +
        		"gid = " + gid + 
        		", username = " + username  +
                ", fullname = " + fullname  +
                ", regTime = " + regTime  +
                ", lastLogin = " + lastLogin  +
                ", validated = " + validated  + "]";
    }
}
