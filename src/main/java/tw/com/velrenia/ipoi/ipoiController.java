/*
 * Reads and writes POI rows through a content provider, one fixed URI per operation, passing the
 * target's local ID (LID) or PID as the raw selection string. Each row holds indexed columns (PID,
 * name, category, X, Y, change status) plus the whole ProfilePoiGpsDataData serialized into
 * IPOI_DATA by ipoiDatabaseHelper. The list queries return LocalProfilePoiGpsDataData entries
 * without that blob; UpdatePOIByLocalProfilePoiGpsDataData reloads it through QueryPoiData before
 * writing back through UpdatePOIByProfilePoiGpsDataData. Where both IDs are accepted, a non-null
 * LID wins. Deleting a POI also removes its MelriDorPhoto folder in two places.
 */
package tw.com.velrenia.ipoi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import tw.com.velrenia.storage.FileUtils;
import tw.com.velrenia.storage.PathConstants;
import tw.com.velrenia.storage.SpaceAwarePathFinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds no state: the constructor ignores its Context, and every operation is static and takes the
 * Context it needs.
 */
public class ipoiController 
{

	public ipoiController(Context context)
	{
	}
	/**
	 * Deletes the row whose LID is lid, then removes the photo folders only if the provider
	 * reports at least one affected row. Returns true in every case, so the result does not show
	 * whether anything was deleted.
	 */
	public static boolean DeletePoiByLID(String lid , String iPOIShorcutFolderPath , Context context)
	{
		int rowAffected = context.getContentResolver().delete( Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/DELETE_A_DATA_BYLID"), lid, null);
		

		if (rowAffected > 0)
		{
			// delete shortcut
            String strShortcutPath = SpaceAwarePathFinder.findDirWithSpace(1, context)+PathConstants.SEPARATOR+"MelriDorPhoto" 
            +PathConstants.SEPARATOR+ lid;
            String strShortcutPath2 = iPOIShorcutFolderPath+PathConstants.SEPARATOR + "MelriDorPhoto" 
            		+ PathConstants.SEPARATOR+ lid;  		
            
            File fileShortcutPath = new File(strShortcutPath);
            File fileShortcutPath2 = new File(strShortcutPath2);
            	
            FileUtils.delete(fileShortcutPath);
            FileUtils.delete(fileShortcutPath2);          
        }
		
		return true;
	}	
	/**
	 * Looks up the LID for PID first, because the photo folders are named by LID rather than PID.
	 * It acts only when exactly one row matches; with zero or several matches nothing is deleted
	 * and the result is false. True means one row was found; the outcome of the delete is not
	 * checked.
	 */
	public static boolean DeletePoiByPID(String PID , String iPOIShorcutFolderPath , Context context)
	{
		boolean found = true;
		
		Cursor cursor =	context.getContentResolver().query( Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_LID_BY_PID"), null, PID, null, null);
		if (cursor.getCount() == 1)
		{
			cursor.moveToFirst();         
			// The LID is read as an int and turned back into text, so LID 42 names the folder
			// "42", matching the folder name DeletePoiByLID builds.
			int lid = cursor.getInt(cursor.getColumnIndex("IPOI_LID"));
			String strLid = String.valueOf(lid);
			
            String strShortcutPath = SpaceAwarePathFinder.findDirWithSpace(1, context)+PathConstants.SEPARATOR+"MelriDorPhoto" 
            +PathConstants.SEPARATOR+ strLid;
            String strShortcutPath2 = iPOIShorcutFolderPath+PathConstants.SEPARATOR + "MelriDorPhoto" 
            		+ PathConstants.SEPARATOR+ strLid;  
            File fileShortcutPath = new File(strShortcutPath);
            File fileShortcutPath2 = new File(strShortcutPath2);
            
            // The folders go before the row; they are named by the LID that was just read.
            FileUtils.delete(fileShortcutPath);
            FileUtils.delete(fileShortcutPath2);	  

            context.getContentResolver().delete( Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/DELETE_A_DATA_BYPID"), PID, null);
 
		}
		else
		{
			found = false;
		}
		// Closed on both branches, after any delete has run.
		cursor.close();
		
		return found;
	}	
	/**
	 * Rewrites every entry whose CategoryID equals OldCategoryID, both in the caller's list and in
	 * storage. Example: categories [5, 7, 5] with old 5 and new 9 update entries 0 and 2 to 9 and
	 * leave entry 1 alone. Status 3 is passed, but UpdatePOIByLocalProfilePoiGpsDataData keeps 1
	 * for entries still marked new.
	 */
	public static void ChangePoiCategoryIdToOther(ArrayList<LocalProfilePoiGpsDataData> LocalProfilePoiGpsDataDataList , int OldCategoryID, int NewCategoryID, Context context)
	{
		for( int i = 0 ; i < LocalProfilePoiGpsDataDataList.size() ; i++)
		{
			if ( LocalProfilePoiGpsDataDataList.get(i).CategoryID ==  OldCategoryID)
			{
				LocalProfilePoiGpsDataDataList.get(i).CategoryID = NewCategoryID;
				// 3: category changed
				UpdatePOIByLocalProfilePoiGpsDataData( LocalProfilePoiGpsDataDataList.get(i), 3, context);
			}
		}
	}
	/**
	 * Returns the number of rows in the cursor from the count URI for the LID, or for POIID when
	 * LID is null. It does not read a count column.
	 */
	public static int QueryPOICount(String POIID , String LID, Context context)
	{
		int nRet = 0;
		Cursor cursor ;
		if (LID != null)
		{ 
			cursor =	context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_DATA_COUNT_BYLID"), null, LID , null, null);    
			nRet = cursor.getCount();
		}
		else
		{
			cursor =	context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_DATA_COUNT_BYPID"), null, POIID , null, null);   
			nRet = cursor.getCount();
		}
		cursor.close();
		return nRet; 
	}	
	/**
	 * Queries by LID when it is given, otherwise by PID.
	 */
	public static LocalProfilePoiGpsDataData QueryPoiData(String PID, String LID, Context context)
	{
		// Only the first row of the result is used. A null or empty cursor gives null.
		Cursor cursor ;
		if (LID != null) 
			cursor =	context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_A_DATA_BYLID"), null, LID, null, null);
		else
			cursor =	context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_A_DATA_BYPID"), null, PID, null, null);

		
		if (cursor != null && cursor.getCount() > 0) 
		{ 
			LocalProfilePoiGpsDataData pPoiRawData  = new LocalProfilePoiGpsDataData();
			cursor.moveToFirst();
			
			// LID is stored as an integer column and returned as its decimal text, the form the
			// other methods pass back as a selection.
			pPoiRawData.LocalID = String.valueOf(cursor.getInt(cursor.getColumnIndex("IPOI_LID")));
			pPoiRawData.PoiID = cursor.getString(cursor.getColumnIndex("IPOI_PID"));
			pPoiRawData.PoiName = cursor.getString(cursor.getColumnIndex("IPOI_NAME"));
		
			pPoiRawData.X = cursor.getString(cursor.getColumnIndex("_IPOI_X"));
			pPoiRawData.Y = cursor.getString(cursor.getColumnIndex("_IPOI_Y"));

			pPoiRawData.CategoryID = cursor.getInt(cursor.getColumnIndex("IPOI_CATEGORY"));  
			// Unlike the list methods, this fills PoiData by deserializing the IPOI_DATA blob, so
			// callers that need the full POI object come here.
			pPoiRawData.PoiData = (ProfilePoiGpsDataData)ipoiDatabaseHelper.deserializeObject(cursor.getBlob(cursor.getColumnIndex("IPOI_DATA")));
			pPoiRawData.ChangeStatus = cursor.getInt(cursor.getColumnIndex("IPOI_CHANGE"));
	                	
				if ( pPoiRawData.CategoryID == null)  pPoiRawData.CategoryID = 0;
				if ( pPoiRawData.PoiID == null)  pPoiRawData.PoiID = "";    
				if ( pPoiRawData.PoiName == null)  pPoiRawData.PoiName = "";
				// X and Y default to "0" here, whereas the list methods with bComplete set default
				// them to "".
				if ( pPoiRawData.X == null)  pPoiRawData.X = "0"; 
				if ( pPoiRawData.Y == null)  pPoiRawData.Y = "0";

				// Closed before returning, because the caller receives only the copied values, not
				// the cursor.
				cursor.close();
				return pPoiRawData;
		}
		if (cursor != null)
			cursor.close();
   
		return null;
	}
	
    /**
     * Same as the five-argument form with id null, so a POI without a name is stored as "Unnamed".
     */
    public static long AddPOI(ProfilePoiGpsDataData pPoiGpsData, int nChangeStatus, Integer iCategoryID, Context context)
    {
        return AddPOI(pPoiGpsData, nChangeStatus, iCategoryID, context, null);
    }
	
    /**
     * Normalizes the caller's pPoiGpsData in place and inserts it as a new row with status
     * nChangeStatus. Category: a null id becomes 0, then a non-null iCategoryID overrides it, so
     * null with 4 gives 4 and 3 with null keeps 3. An empty or null name becomes id, or "Unnamed"
     * when id is null.
     */
    public static long AddPOI(ProfilePoiGpsDataData pPoiGpsData, int nChangeStatus, Integer iCategoryID, Context context, final String id)
    {
       
        if (pPoiGpsData.category.id == null) 
        	 pPoiGpsData.category.id = 0;
        if (iCategoryID != null )
        	pPoiGpsData.category.id = iCategoryID;
        
        if (pPoiGpsData.name == null || pPoiGpsData.name .equalsIgnoreCase( ""))
        {
        	pPoiGpsData.name = id == null ? "Unnamed" : id; 
        }
        
        
        // These defaults are set before serializing, so the stored blob carries "" and 0 instead
        // of nulls.
        if (pPoiGpsData.tel == null)  
        	pPoiGpsData.tel = ""; 
        
        if (pPoiGpsData.address == null)  
        	pPoiGpsData.address = "";  
        
        if (pPoiGpsData.createTime == null)  
        	pPoiGpsData.createTime = ""; 
        
        if (pPoiGpsData.description == null)  
        	pPoiGpsData.description = ""; 
        
        if (pPoiGpsData.visibility == null)  
        	pPoiGpsData.visibility = 0;
        
        ContentValues cv = new ContentValues();
        cv.put("IPOI_PID", pPoiGpsData.id);
		cv.put("IPOI_NAME", pPoiGpsData.name);
		cv.put("IPOI_CATEGORY",pPoiGpsData.category.id);
		
		cv.put("_IPOI_X", pPoiGpsData.gpsDataData.x);
		cv.put("_IPOI_Y", pPoiGpsData.gpsDataData.y);
		
		cv.put("IPOI_DATA", ipoiDatabaseHelper.serializeObject(pPoiGpsData));
		cv.put("IPOI_CHANGE",nChangeStatus);
		Uri uri = context.getContentResolver().insert(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/INSERT_A_DATA"), cv);

        // The provider's returned Uri must read as a bare number, because its whole text is parsed
        // by Long.valueOf, which throws NumberFormatException on anything else.
        return Long.valueOf(uri.toString());
    }
	/**
	 * Runs the provider's clear operation with no selection. Any exception from the call gives
	 * false; otherwise the result is true whatever the provider did.
	 */
	public static boolean ClearIPOIData(Context context)
	{
		try{    	
			context.getContentResolver().delete( Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/CLEAR_IPOI_DATA"), null, null);		
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	/**
	 * Lists the category-12 rows only (QueryAllIPoiData with true), and is otherwise the same as
	 * GetAllPoiList. Returns null only when the cursor is null, and an empty list when there are
	 * no rows. PoiData is left null in each entry.
	 */
	public static ArrayList<LocalProfilePoiGpsDataData> GetSearchRecordPoiList( boolean bLoadDeleted , boolean bComplete , int nSortMode, Context context)
	{
		Cursor cursor = null;
		ArrayList<LocalProfilePoiGpsDataData> PoiGpsDataDataList = new ArrayList<LocalProfilePoiGpsDataData>();
		PoiGpsDataDataList.clear();
		cursor = QueryAllIPoiData( nSortMode, true, context);
		if ( cursor == null )
			return null;
		else
		{
			int nCount = cursor.getCount();
			if ( nCount != 0 )
			{
				// The loop index counts cursor rows, not list entries, so every path through the
				// body must call moveToNext itself; the skip branch does so before continue, or
				// the same row would be read again.
				cursor.moveToFirst();         
				for( int i = 0 ; i < nCount ; i++ )
				{
					LocalProfilePoiGpsDataData pPoiRawData  = new LocalProfilePoiGpsDataData();
					pPoiRawData.LocalID = String.valueOf(cursor.getInt(cursor.getColumnIndex("IPOI_LID")));
					pPoiRawData.PoiID = cursor.getString(cursor.getColumnIndex("IPOI_PID"));
					pPoiRawData.PoiName = cursor.getString(cursor.getColumnIndex("IPOI_NAME"));
					
					pPoiRawData.X = cursor.getString(cursor.getColumnIndex("_IPOI_X"));
					pPoiRawData.Y = cursor.getString(cursor.getColumnIndex("_IPOI_Y"));
					
					pPoiRawData.CategoryID = cursor.getInt(cursor.getColumnIndex("IPOI_CATEGORY"));
					pPoiRawData.ChangeStatus = cursor.getInt(cursor.getColumnIndex("IPOI_CHANGE"));
			
					// 2: deleted
					if (!bLoadDeleted && pPoiRawData.ChangeStatus == 2)
					{
						cursor.moveToNext();
						 continue; 
					}
						
					// With bComplete, string fields that came back null become "", so callers can
					// use them without null checks.
					if (bComplete)
					{
						if ( pPoiRawData.CategoryID == null)  pPoiRawData.CategoryID = 0;
						if ( pPoiRawData.PoiID == null)  pPoiRawData.PoiID = "";    
						if ( pPoiRawData.PoiName == null)  pPoiRawData.PoiName = "";
						if ( pPoiRawData.X == null)  pPoiRawData.X = "";    
						if ( pPoiRawData.Y == null)  pPoiRawData.Y = "";
					}
					PoiGpsDataDataList.add(pPoiRawData); 											
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return PoiGpsDataDataList;		
	}
	/**
	 * Maps category codes between two numbering schemes; true maps e.g. 9 to 7, and false maps 7
	 * back to 9. The two tables are inverses for their eight codes each, so a round trip returns
	 * the input, but any other code gives 0, which cannot be told apart from an explicit result.
	 */
	public static int ConvertMelriDorCategory(int nCategory, boolean bMyLifeToMelriDor)
	{
		int nRet = 0;
		
		if (bMyLifeToMelriDor)
		{
			switch (nCategory)
			{
			case 6: nRet = 1;break;
			case 7: nRet = 2;break;
			case 8: nRet = 3;break;
			case 9: nRet = 7;break; 
			case 10: nRet = 8;break;
			case 11: nRet = 63;break;
			case 4: nRet = 6;break;
			case 2: nRet = 5;break;
			}
		}
		else
		{
			switch (nCategory)
			{
			case  1: nRet = 6;break;
			case  2: nRet = 7;break;
			case  3: nRet = 8;break;
			case  5: nRet = 2;break;
			case  6: nRet = 4;break;
			case  7: nRet = 9;break;
			case  8: nRet = 10;break;
			case  63: nRet = 11;break;
			
			}
		}
		
		return nRet;
	}
	/**
	 * Lists every row outside category 12 (QueryAllIPoiData with false), skipping status 2 unless
	 * bLoadDeleted and blanking null strings when bComplete. Returns null only for a null cursor,
	 * and an empty list for no rows. PoiData stays null, as in GetSearchRecordPoiList.
	 */
	public static ArrayList<LocalProfilePoiGpsDataData> GetAllPoiList( boolean bLoadDeleted , boolean bComplete , int nSortMode, Context context)
	{
		Cursor cursor = null;
		ArrayList<LocalProfilePoiGpsDataData> PoiGpsDataDataList = new ArrayList<LocalProfilePoiGpsDataData>();
		PoiGpsDataDataList.clear();
		cursor = QueryAllIPoiData( nSortMode, false, context);
		if ( cursor == null )
			return null;
		else
		{
			int nCount = cursor.getCount();
			if ( nCount != 0 )
			{
				cursor.moveToFirst();         
				for( int i = 0 ; i < nCount ; i++ )
				{
					LocalProfilePoiGpsDataData pPoiRawData  = new LocalProfilePoiGpsDataData();
					pPoiRawData.LocalID = String.valueOf(cursor.getInt(cursor.getColumnIndex("IPOI_LID")));
					pPoiRawData.PoiID = cursor.getString(cursor.getColumnIndex("IPOI_PID"));
					pPoiRawData.PoiName = cursor.getString(cursor.getColumnIndex("IPOI_NAME"));
					
					pPoiRawData.X = cursor.getString(cursor.getColumnIndex("_IPOI_X"));
					pPoiRawData.Y = cursor.getString(cursor.getColumnIndex("_IPOI_Y"));
					
					pPoiRawData.CategoryID = cursor.getInt(cursor.getColumnIndex("IPOI_CATEGORY"));
					pPoiRawData.ChangeStatus = cursor.getInt(cursor.getColumnIndex("IPOI_CHANGE"));
					if (!bLoadDeleted&&pPoiRawData.ChangeStatus == 2)
					{
						cursor.moveToNext();
						continue;
					}
					
					if (bComplete)
					{
						
						if ( pPoiRawData.CategoryID == null)  pPoiRawData.CategoryID = 0;
						if ( pPoiRawData.PoiID == null)  pPoiRawData.PoiID = "";    
						if ( pPoiRawData.PoiName == null)  pPoiRawData.PoiName = "";
						if ( pPoiRawData.X == null)  pPoiRawData.X = "";    
						if ( pPoiRawData.Y == null)  pPoiRawData.Y = "";
					}
					
					PoiGpsDataDataList.add(pPoiRawData); 											
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		return PoiGpsDataDataList;		
	}
	/**
	 * Writes only IPOI_CHANGE, selecting by LID when it is non-null, else by PID. Returns true
	 * whether or not any row matched.
	 */
	public static boolean UpdatePOIStatus(int nStatus, final String PID, final String LID, Context context)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("IPOI_CHANGE", nStatus);

		if ( LID != null)
			context.getContentResolver().update(  Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYLID"), contentValues, LID, null);
		else
			context.getContentResolver().update(  Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYPID"), contentValues, PID, null);	
		return true;
	}
	/**
	 * Copies the POI's id into PHOTO_PID for the photo rows selected by LID, linking them to that
	 * id. Returns true in every case.
	 */
	public static boolean UpdatePhotoList(final ProfilePoiGpsDataData PoiGpsDataData, final String LID, Context context)
	{
		ContentValues contentValues = new ContentValues();

		contentValues.put("PHOTO_PID", PoiGpsDataData.id);
	
		context.getContentResolver().update(  Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/PHOTO_UPDATE_BY_LID"), contentValues, LID, null);	
		return true;
	}
	/**
	 * Returns an open cursor that the caller must close. nSortMode 147 orders by IPOI_PID
	 * descending and 148 by category ascending; 0 and any other value pass null, leaving the order
	 * to the provider.
	 */
	public static Cursor QueryAllIPoiData( int nSortMode, boolean bNotMelriDor, Context context)
	{
		Cursor cursor = null;
		String str;
		switch (nSortMode)
		{
		case 0: str = null;break;
		case 147: str = "IPOI_PID DESC"; break;
		case 148: str = "IPOI_CATEGORY ASC";break;
		default: str = null;
		}
		
		// When bNotMelriDor is true the query selects category 12 only; when false it excludes that
		// category.
		if (bNotMelriDor)
			cursor = context.getContentResolver().query( Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_ALL_DATA"), null, "IPOI_CATEGORY == 12", null, str);
		else
			cursor = context.getContentResolver().query( Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_ALL_DATA"), null, "IPOI_CATEGORY <> 12", null, str);
		return cursor;
	}
	/**
	 * Passes fileName as the selection for the photo delete and returns true whatever the outcome.
	 */
	public static boolean DeletePhotoListByFileName(final String fileName, Context context)
	{
		context.getContentResolver().delete( Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/PHOTO_DELETE_BY_NAME"), fileName, null);	
		return true;
	}
	/**
	 * Returns every photo row as an open cursor; closing it is the caller's job.
	 */
	public static Cursor QueryUpPhotoList(Context context)
	{
		Cursor cursor = context.getContentResolver().query( Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/PHOTO_QUERY_ALL_DATA"), null, null, null, null);
		return cursor;
	}
	/**
	 * Entries from the list methods carry no PoiData. For those, the stored blob is loaded by
	 * LocalID, the entry's PoiID (when non-empty), name, category, X and Y are copied onto it, and
	 * that object is written. An entry that already has PoiData is written as is, and its flat
	 * fields are not copied.
	 */
	public static boolean UpdatePOIByLocalProfilePoiGpsDataData(final LocalProfilePoiGpsDataData LocalProfilePoiGpsDataData, int nNewStatus, Context context)
	{
		// 1: newly made, keeps that status until synced
		if ( LocalProfilePoiGpsDataData.ChangeStatus == 1 )
			nNewStatus = 1;

		if ( LocalProfilePoiGpsDataData.PoiData == null)
		{
			LocalProfilePoiGpsDataData PoiRawDataLook = QueryPoiData(null, LocalProfilePoiGpsDataData.LocalID, context);
			// The loaded object is attached to the caller's entry as well, so later calls on this
			// entry take the else branch.
			LocalProfilePoiGpsDataData.PoiData = PoiRawDataLook.PoiData;
			
			// An empty PoiID keeps the blob's id; a non-empty one must parse as an integer.
			if ( LocalProfilePoiGpsDataData.PoiID.length() > 0 )
				PoiRawDataLook.PoiData.id = Integer.valueOf(LocalProfilePoiGpsDataData.PoiID);
			
			PoiRawDataLook.PoiData.name = LocalProfilePoiGpsDataData.PoiName;
			PoiRawDataLook.PoiData.category.id = LocalProfilePoiGpsDataData.CategoryID;
			PoiRawDataLook.PoiData.gpsDataData.x = LocalProfilePoiGpsDataData.X;
			PoiRawDataLook.PoiData.gpsDataData.y = LocalProfilePoiGpsDataData.Y;	

			UpdatePOIByProfilePoiGpsDataData( PoiRawDataLook.PoiData, nNewStatus, LocalProfilePoiGpsDataData.LocalID, context );
		}
		else
		{
			UpdatePOIByProfilePoiGpsDataData( LocalProfilePoiGpsDataData.PoiData, nNewStatus, LocalProfilePoiGpsDataData.LocalID ,context);	
		}
	
		
		return true;
	}
	/**
	 * Replaces null strings with "" and a null visibility with 0 in the caller's object, then
	 * rewrites the indexed columns, the blob and the status. The row is selected by LID, or by the
	 * object's id when LID is null, so id must be set in that case. Returns true in every case.
	 */
	public static boolean UpdatePOIByProfilePoiGpsDataData(final ProfilePoiGpsDataData pPoiRawData, int nNewStatus, final String LID, Context context)
	{
		if (pPoiRawData.name == null)  pPoiRawData.name = ""; 
		if (pPoiRawData.tel == null)  pPoiRawData.tel = ""; 
		if (pPoiRawData.address == null)  pPoiRawData.address = ""; 
		if (pPoiRawData.description == null)  pPoiRawData.description = ""; 
		if (pPoiRawData.createTime == null)  pPoiRawData.createTime = ""; 
		if (pPoiRawData.visibility == null)  pPoiRawData.visibility = 0;
		
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("IPOI_PID", pPoiRawData.id);
		contentValues.put("IPOI_NAME", pPoiRawData.name);
		contentValues.put("IPOI_CATEGORY", pPoiRawData.category.id);
		contentValues.put("_IPOI_X", pPoiRawData.gpsDataData.x);
		contentValues.put("_IPOI_Y", pPoiRawData.gpsDataData.y);

		
		
		// Serialized after the defaults above, so the blob and the indexed columns agree.
		contentValues.put("IPOI_DATA", ipoiDatabaseHelper.serializeObject(pPoiRawData));
		contentValues.put("IPOI_CHANGE",nNewStatus);
		if ( LID != null)
			context.getContentResolver().update(  Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYLID"), contentValues, LID, null);
		else
			context.getContentResolver().update(  Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYPID"), contentValues, pPoiRawData.id.toString(), null);	
		return true;
	}

}
