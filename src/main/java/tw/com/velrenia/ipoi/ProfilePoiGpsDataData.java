package tw.com.velrenia.ipoi;

import java.io.Serializable;

/**
 * One POI as the sync server knows it. Stored in the local table with ObjectOutputStream and sent
 * in SyncML as YAML.
 */
public class ProfilePoiGpsDataData implements Serializable
{
	/**
	 * Boxed, so an id or visibility that was never set is null rather than 0.
	 */
	public Integer id;
	public String name;
	public String tel;
	public String address;
	public String createTime;
	public String description;
	public Integer visibility;
	/**
	 * Both nested objects are created up front, so callers can set poi.gpsDataData.x directly
	 * without a null check.
	 */
	public CategoryData category = new CategoryData();
	public GpsDataData gpsDataData = new GpsDataData();

	public ProfilePoiGpsDataData()
	{
	}

	/**
	 * The nested classes must be Serializable too, or ObjectOutputStream fails on the whole POI.
	 */
	public static class CategoryData implements Serializable
	{
		public Integer id;
	}

	public static class GpsDataData implements Serializable
	{
		public String x;
		public String y;
	}
}
