/*
 * Serializable local view of one stored POI: LID, PID, name, category, X/Y as strings, a change
 * status, a distance and the optional full PoiData. The constructor sets status, category and Dist
 * to 0 and name, X and Y to "", leaving PoiID and PoiData null.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

public class LocalProfilePoiGpsDataData implements Serializable
{
	public String LocalID;
	//change status : 0 : SYNCED , 1:MAKE NEW, 2:DELETED, 3:UPDATE
	public Integer ChangeStatus;
	
	public ProfilePoiGpsDataData PoiData;
	public int Dist;
	
	
	public LocalProfilePoiGpsDataData()
	{
		LocalID = null;
		ChangeStatus = 0;
		Dist = 0;
		CategoryID = 0;
		PoiName = "";
		X = "";
		Y = "";
	}
	public String PoiID;
	public Integer CategoryID;
	public String PoiName;
	public String X;
	public String Y;
}
