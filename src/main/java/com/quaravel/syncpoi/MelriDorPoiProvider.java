/*
 * Routes fixed path names under one content authority to operations on a single static
 * ipoiDatabaseHelper. Each of query, insert, update and delete first creates the helper if it is
 * still null. Each then maps the URI to an integer code and calls the matching helper method. A
 * path that is unregistered, or that belongs to a different operation, reaches the default branch
 * and throws IllegalArgumentException. For most codes the selection argument carries a bare key
 * value (a PID, LID or file path) rather than a SQL clause.
 */
package com.quaravel.syncpoi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;

import tw.com.velrenia.storage.SpaceAwarePathFinder;

import tw.com.velrenia.ipoi.ipoiDatabaseHelper;

public class MelriDorPoiProvider extends ContentProvider 
{
	/**
	 * Codes must stay distinct because the switches depend on them. Each code is handled by
	 * exactly one of query, insert, update or delete, so the same path sent to another method is
	 * rejected.
	 */
	static final int QUERY_ALL_DATA = 1;
	static final int QUERY_DATA_COUNT_BYPID = 2;
	static final int QUERY_DATA_COUNT_BYLID = 3;
	static final int QUERY_DATA_COUNT_BY_LOCATION = 4;
	static final int QUERY_STATUS_CHANGE_DATA = 5;
	static final int QUERY_LID_BY_PID = 6;
	static final int QUERY_A_DATA_BYLID = 7;
	static final int QUERY_SAVE_FOLDER = 8;
	static final int QUERY_A_DATA_BYPID = 9;
	
	static final int INSERT_A_DATA = 11;
	
	static final int DELETE_A_DATA_BYPID = 12;
	static final int DELETE_A_DATA_BYLID = 13;
				
	static final int UPDATE_DATA_BYPID = 14;
	static final int UPDATE_DATA_BYLID = 15;
	
	
	static final int DROP_TABLE = 1001;
	static final int DROP_UPPHOTO_TABLE = 1002;
	static final int CLEAR_IPOI_DATA = 1003;
	
	
	
	static final int PHOTO_INSERT_A_PHOTO = 101;
	static final int PHOTO_UPDATE_BY_LID = 102;
	static final int PHOTO_DELETE_BY_NAME = 103;
	static final int PHOTO_QUERY_ALL_DATA = 104;
	
	static final String PROVIDER_NAME = "com.quaravel.syncpoi.MelriDorPoiProvider";
	static final String QUERY_ALL_DATA_URI = "QUERY_ALL_DATA";
	static final String QUERY_DATA_COUNT_BYPID_URI = "QUERY_DATA_COUNT_BYPID";
	static final String QUERY_DATA_COUNT_BYLID_URI = "QUERY_DATA_COUNT_BYLID";
	static final String QUERY_DATA_COUNT_BY_LOCATION_URI = "QUERY_DATA_COUNT_BY_LOCATION";
	static final String QUERY_STATUS_CHANGE_DATA_URI = "QUERY_STATUS_CHANGE_DATA";
	static final String QUERY_LID_BY_PID_URI = "QUERY_LID_BY_PID";
	static final String QUERY_A_DATA_BYLID_URI = "QUERY_A_DATA_BYLID";
	static final String QUERY_SAVE_FOLDER_URI = "QUERY_SAVE_FOLDER";
	static final String QUERY_A_DATA_BYPID_URI = "QUERY_A_DATA_BYPID";
		
	
	static final String DELETE_A_DATA_BYPID_URI = "DELETE_A_DATA_BYPID";
	static final String DELETE_A_DATA_BYLID_URI = "DELETE_A_DATA_BYLID";
	static final String INSERT_A_DATA_URI = "INSERT_A_DATA";
	
	static final String UPDATE_DATA_BYPID_URI = "UPDATE_DATA_BYPID";
	static final String UPDATE_DATA_BYLID_URI = "UPDATE_DATA_BYLID";
	static final String DROP_TABLE_URI = "DROP_TABLE";
	static final String DROP_UPPHOTO_TABLE_URI = "DROP_UPPHOTO_TABLE";
	static final String CLEAR_IPOI_DATA_URI = "CLEAR_IPOI_DATA";
	
	
	static final String PHOTO_INSERT_A_PHOTO_URI = "PHOTO_INSERT_A_PHOTO";
	static final String PHOTO_UPDATE_BY_LID_URI = "PHOTO_UPDATE_BY_LID";
	static final String PHOTO_DELETE_BY_NAME_URI = "PHOTO_DELETE_BY_NAME";
	static final String PHOTO_QUERY_ALL_DATA_URI = "PHOTO_QUERY_ALL_DATA";
	
	/**
	 * Unregistered paths make match return NO_MATCH, which no case handles, so they fall to each
	 * switch's default.
	 */
	static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Static, so every provider instance in the process shares the first helper that is created.
	 */
	static ipoiDatabaseHelper dbHelper = null;
	
    /**
     * Registers every path once, at class load, before any request can be matched.
     */
    static 
    {
        uriMatcher.addURI(PROVIDER_NAME, QUERY_ALL_DATA_URI, 
        		QUERY_ALL_DATA);
        uriMatcher.addURI(PROVIDER_NAME, QUERY_DATA_COUNT_BYPID_URI, 
        		QUERY_DATA_COUNT_BYPID);
        uriMatcher.addURI(PROVIDER_NAME, QUERY_DATA_COUNT_BYLID_URI, 
        		QUERY_DATA_COUNT_BYLID);
        uriMatcher.addURI(PROVIDER_NAME, QUERY_DATA_COUNT_BY_LOCATION_URI, 
        		QUERY_DATA_COUNT_BY_LOCATION);
        uriMatcher.addURI(PROVIDER_NAME, QUERY_STATUS_CHANGE_DATA_URI, 
        		QUERY_STATUS_CHANGE_DATA);
        uriMatcher.addURI(PROVIDER_NAME, QUERY_LID_BY_PID_URI, 
        		QUERY_LID_BY_PID);
        uriMatcher.addURI(PROVIDER_NAME, QUERY_A_DATA_BYLID_URI, 
        		QUERY_A_DATA_BYLID);
        uriMatcher.addURI(PROVIDER_NAME, QUERY_SAVE_FOLDER_URI, 
        		QUERY_SAVE_FOLDER);
        uriMatcher.addURI(PROVIDER_NAME, QUERY_A_DATA_BYPID_URI, 
        		QUERY_A_DATA_BYPID);
                
        uriMatcher.addURI(PROVIDER_NAME, INSERT_A_DATA_URI, 
        		INSERT_A_DATA);
        
        
        uriMatcher.addURI(PROVIDER_NAME, DELETE_A_DATA_BYPID_URI, 
        		DELETE_A_DATA_BYPID);
        uriMatcher.addURI(PROVIDER_NAME, DELETE_A_DATA_BYLID_URI, 
        		DELETE_A_DATA_BYLID);
         
    	uriMatcher.addURI(PROVIDER_NAME, UPDATE_DATA_BYPID_URI, 
    			UPDATE_DATA_BYPID);
        uriMatcher.addURI(PROVIDER_NAME, UPDATE_DATA_BYLID_URI, 
        		UPDATE_DATA_BYLID);
        
        uriMatcher.addURI(PROVIDER_NAME, DROP_TABLE_URI, 
        		DROP_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, DROP_UPPHOTO_TABLE_URI, 
        		DROP_UPPHOTO_TABLE);
                
        
        uriMatcher.addURI(PROVIDER_NAME, CLEAR_IPOI_DATA_URI, 
        		CLEAR_IPOI_DATA);
        
        
        uriMatcher.addURI(PROVIDER_NAME, PHOTO_INSERT_A_PHOTO_URI, 
        		PHOTO_INSERT_A_PHOTO);
        uriMatcher.addURI(PROVIDER_NAME, PHOTO_UPDATE_BY_LID_URI, 
        		PHOTO_UPDATE_BY_LID);
        uriMatcher.addURI(PROVIDER_NAME, PHOTO_DELETE_BY_NAME_URI, 
        		PHOTO_DELETE_BY_NAME);
        uriMatcher.addURI(PROVIDER_NAME, PHOTO_QUERY_ALL_DATA_URI, 
        		PHOTO_QUERY_ALL_DATA);
                
    }
    

	/**
	 * Selection holds the key value itself and selectionArgs is never read. Only the row-deleting
	 * cases set count, so the drop and clear cases return 0.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
        // If onCreate has not yet set the helper, this one is built with an empty name argument
        // instead of "ipoiDB". Which database that opens is decided by ipoiDatabaseHelper.
        if (dbHelper == null) 
        {
        	dbHelper = new ipoiDatabaseHelper(getContext(),"", null, 1);
        }

        int count = 0;
 
        switch (uriMatcher.match(uri)) 
        {
        case DELETE_A_DATA_BYPID:
        	count = dbHelper.DeletePoiByPID(selection);
            break;
     	case DELETE_A_DATA_BYLID:
        	count = dbHelper.DeletePoiByLID(selection);
            break;                    	
        	
        case DROP_TABLE:
        	dbHelper.DropProfilePoiGpsDataDataTable();
        	break; 
        case DROP_UPPHOTO_TABLE:
         	dbHelper.DropUpPhotoTable();
         	break;         	
        case PHOTO_DELETE_BY_NAME:
        	count = dbHelper.DeleteUpPhotoListByFilePath(selection);
         	break;
        	
        // Drops the POI table and then the photo table. Because commit writes the preference
        // synchronously, the reset value is stored before delete returns 0.
        case CLEAR_IPOI_DATA:
        	dbHelper.DropProfilePoiGpsDataDataTable();
        	dbHelper.DropUpPhotoTable();
        	 
        	// Reset the sync timestamp so the next sync starts over
        	getContext().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
       						.edit()
       						.putString("FP_TIMESTAMP", "0")
       						.commit();
       	 	break;        	
        	
        // Also reached by insert, query and update paths, since none of them is handled here.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
 
		return count;
	}

	@Override
	public String getType(Uri uri) 
	{
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		if (dbHelper == null) 
		{
			dbHelper = new ipoiDatabaseHelper(getContext(),"", null, 1);
		}

		String _lid = null;
		switch (uriMatcher.match(uri)) 
		{
			case INSERT_A_DATA:
				_lid = String.valueOf(dbHelper.InsertProfilePoiGpsDataData(values));

				break;
			case PHOTO_INSERT_A_PHOTO:
				dbHelper.InsertUpPhotoList(values);
				
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// String.valueOf never yields null, so _lid is non-null exactly when INSERT_A_DATA ran,
		// and a photo insert returns null.
		if (_lid != null) 
		{
			return Uri.parse(_lid);
		}

		return null;
	    
	}

	@Override
	public boolean onCreate() 
	{
        // This is the only place the helper gets the "ipoiDB" name. Later lazy checks in the other
        // methods find it non-null and reuse it.
        if (dbHelper == null) 
        {
      	  dbHelper = new ipoiDatabaseHelper(getContext(),"ipoiDB", null, 1);
        }
        return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{ 
		if (dbHelper == null) 
		{
			dbHelper = new ipoiDatabaseHelper(getContext(),"", null, 1);
		}

		Cursor c = null;
		
		switch (uriMatcher.match(uri)) 
		{
		    case QUERY_ALL_DATA:
		    	c = dbHelper.getAllPoiData(selection, null, null, null, sortOrder);
		    	
		       	break;
		    case PHOTO_QUERY_ALL_DATA:
		    	c = dbHelper.getAllPhotoData(null, null, null, null, null);
		       	break; 
		              	
			case QUERY_DATA_COUNT_BYPID:	
				// sqlEscapeString wraps the value in single quotes and doubles any quote inside
				// it. For example, P01 becomes IPOI_PID = 'P01' and a'b becomes 'a''b'. The
				// resulting clause has no ? placeholder even though selectionArgs is still
				// forwarded.
				c = dbHelper.getPoiCount("IPOI_PID = " + DatabaseUtils.sqlEscapeString(selection), selectionArgs, null, null, null);	 
				
				break;
			case QUERY_DATA_COUNT_BYLID:	
				c = dbHelper.getPoiCount("IPOI_LID = " + DatabaseUtils.sqlEscapeString(selection), selectionArgs, null, null, null);	 
	
				break;
			case QUERY_DATA_COUNT_BY_LOCATION:	
				// selectionArgs must supply two values, X first and then Y, and rows whose
				// IPOI_CHANGE equals 2 are not counted.
				c = dbHelper.getPoiCount("_IPOI_X= ? AND _IPOI_Y = ? AND IPOI_CHANGE <> 2", selectionArgs, null, null, null);	
			 
				break;
			case QUERY_STATUS_CHANGE_DATA:	
				c = dbHelper.getPoiStatusChangeData();	
				 
				break;
			case QUERY_LID_BY_PID:	
				c = dbHelper.getLIDByPID("IPOI_PID = " + DatabaseUtils.sqlEscapeString(selection));	
				
				break;
			case QUERY_SAVE_FOLDER:	
				// Does not touch the database. It returns a one-row cursor with the single column
				// Sync_SaveFolder, filled with whatever findDirWithSpace returns for 1L and this
				// context.
				MatrixCursor matrixCursor = new MatrixCursor(new String[] {"Sync_SaveFolder"}, 1);
				MatrixCursor.RowBuilder builder = matrixCursor.newRow();
				
				builder.add(SpaceAwarePathFinder.findDirWithSpace(1L, getContext()));
				
				c = matrixCursor;
				
				break;

			case QUERY_A_DATA_BYLID:	
				c = dbHelper.getDataByLID("IPOI_LID = " + DatabaseUtils.sqlEscapeString(selection));					

				break;
			case QUERY_A_DATA_BYPID:	
				// Binds the PID as a ? parameter instead of escaping it into the text, so quotes
				// in the value need no doubling.
				c = dbHelper.getAllPoiData("IPOI_PID = ?", new String[] {selection}, null, null, null);

				break;
		    
			default:
				
		       throw new IllegalArgumentException("Unknown URI " + uri);
			}
		return c;
	}
 
	

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) 
	{
		if (dbHelper == null) 
		{
			dbHelper = new ipoiDatabaseHelper(getContext(),"", null, 1);
		}

		int _update_count = 0;

		switch (uriMatcher.match(uri)) {
		case UPDATE_DATA_BYPID:
			_update_count = dbHelper.UpdateProfilePoiGpsDataDataByPID(selection,
					values);

			break;
		case UPDATE_DATA_BYLID:
			_update_count = dbHelper.UpdateProfilePoiGpsDataDataByLID(selection,
					values);

			break;
			
		case PHOTO_UPDATE_BY_LID:			
			_update_count = dbHelper.UpdateUpPhotoListByLID(selection, values);
			break;
			
		default:
			// Insert, query and delete paths end here too, because only the three update codes are
			// handled.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return _update_count;
	}

}
