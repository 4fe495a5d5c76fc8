/*
 * Stores points of interest and photo paths in two SQLite tables and gives single-statement
 * helpers for reading and writing them. The POI table keys each row by an autoincrement local id
 * and also holds a server id, name, category, coordinates, a use count, a data column and a change
 * flag. The photo table links file paths to those ids. Each insert, update or delete opens the
 * writable database, runs one statement in a transaction, closes the database and returns the row
 * id or affected-row count, keeping 0 when the statement throws. Query methods return open cursors
 * and leave the database open, so the caller must close each cursor.
 */
package tw.com.velrenia.ipoi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ipoiDatabaseHelper extends SQLiteOpenHelper {

    /**
     * rev is the schema version SQLiteOpenHelper compares against the stored one to decide between
     * onCreate and onUpgrade on first open.
     */
    public ipoiDatabaseHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory, int rev) {
        super(ctx, name, factory, rev);
    }

    /**
     * Reads one object from Java-serialization bytes; a missing class or malformed stream is
     * logged and turned into null, so callers must null-check before casting.
     */
    public static Object deserializeObject(byte[] b) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            Object o = in.readObject();
            in.close();
            return o;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("deserializeObject", "class not found error", e);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("deserializeObject", "io error", e);
            return null;
        }
    }

    /**
     * Returns the Java-serialization bytes of o, or null when writing fails, for example when o is
     * not Serializable.
     */
    public static byte[] serializeObject(Object o) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(o);
            // Closing flushes the object stream into bos; reading toByteArray before this could
            // miss buffered data.
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("serializeObject", "error", e);
            return null;
        }
    }

    /**
     * Deletes POI rows whose local id equals the bound argument and returns how many went, 0 when
     * none match or the delete throws.
     */
    public int DeletePoiByLID(String strSelectArgs) {
        SQLiteDatabase d = this.getWritableDatabase();
        d.beginTransaction();
        int iCount = 0;
        try {
            iCount = d.delete("IPOI_TABLE", "IPOI_LID = ?", new String[]{strSelectArgs});
            // Only a call reached here commits; if delete throws, endTransaction in finally rolls
            // back instead.
            d.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            d.endTransaction();
        }
        // The database is closed after every write, so each helper call opens it again.
        d.close();
        return iCount;
    }

    /**
     * Applies values to every photo row linked to the given local id and returns the number of
     * rows changed.
     */
    public int UpdateUpPhotoListByLID(String strSelectArgs, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        int iRet = 0;
        db.beginTransaction();
        try {
            iRet = db.update("PHOTO_TABLE", values, "PHOTO_LID = ?", new String[]{strSelectArgs});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
        return iRet;
    }

    /**
     * Matches PHOTO_PATH exactly, so only rows with the same path string are removed.
     */
    public int DeleteUpPhotoListByFilePath(String strSelectArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        int iRet = 0;
        db.beginTransaction();
        try {
            iRet = db.delete("PHOTO_TABLE", "PHOTO_PATH = ?", new String[]{strSelectArgs});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
        return iRet;
    }

    /**
     * SQLiteDatabase.insert reports a failed insert as -1 without throwing; 0 is left only when an
     * exception escapes.
     */
    public long InsertUpPhotoList(ContentValues v) {
        SQLiteDatabase db = this.getWritableDatabase();
        long lRet = 0;
        db.beginTransaction();
        try {
            lRet = db.insert("PHOTO_TABLE", null, v);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
        return lRet;
    }

    /**
     * Same as DeletePoiByLID but matches on the server id column.
     */
    public int DeletePoiByPID(String strSelectArgs) {
        SQLiteDatabase d = this.getWritableDatabase();
        d.beginTransaction();
        int iCount = 0;
        try {
            iCount = d.delete("IPOI_TABLE", "IPOI_PID = ?", new String[]{strSelectArgs});
            d.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            d.endTransaction();
        }
        d.close();
        return iCount;
    }

    /**
     * Autoincrement ids start at 1, so this condition matches every row with a local id; the table
     * itself stays, and no explicit transaction is used.
     */
    public void DropProfilePoiGpsDataDataTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("IPOI_TABLE", "IPOI_LID >= 0 ", null);
        db.close();
    }

    public void DropUpPhotoTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every photo row.
        db.delete("PHOTO_TABLE", null, null);
        db.close();
    }

    /**
     * Returns the new local id assigned by AUTOINCREMENT.
     */
    public long InsertProfilePoiGpsDataData(ContentValues v) {
        SQLiteDatabase db = this.getWritableDatabase();
        long lRet = 0;
        db.beginTransaction();
        try {
            lRet = db.insert("IPOI_TABLE", null, v);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
        return lRet;
    }

    /**
     * Returns the count of rows updated; 0 means no row had that local id or the update threw.
     */
    public int UpdateProfilePoiGpsDataDataByLID(String strSelectArgs, ContentValues v) {
        SQLiteDatabase db = this.getWritableDatabase();
        int iRet = 0;
        db.beginTransaction();
        try {
            iRet = db.update("IPOI_TABLE", v, "IPOI_LID = ?", new String[]{strSelectArgs});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
        return iRet;
    }

    public int UpdateProfilePoiGpsDataDataByPID(String strId, ContentValues v) {
        SQLiteDatabase db = this.getWritableDatabase();
        int iRet = 0;
        db.beginTransaction();
        try {
            iRet = db.update("IPOI_TABLE", v, "IPOI_PID = ?", new String[]{strId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
        return iRet;
    }

    /**
     * sAarg is used as the whole WHERE clause with no bound arguments, so it must be a complete
     * expression; null returns every row.
     */
    public Cursor getLIDByPID(String sAarg) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columnsToReturn = new String[]{"IPOI_LID", "IPOI_PID"};
        Cursor results = db.query("IPOI_TABLE", columnsToReturn, sAarg, null, null, null, null);
        return results;
    }

    /**
     * Returns only the two id columns; callers count through the cursor.
     */
    public Cursor getPoiCount(String sSelection, String[] sSelectionArgs, String sGroupBy, String sHaving, String sOrderBy) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor results = null;
        String[] columnsToReturn = new String[]{"IPOI_LID", "IPOI_PID"};
        results = db.query("IPOI_TABLE", columnsToReturn, sSelection, sSelectionArgs, sGroupBy, sHaving, sOrderBy);
        return results;
    }

    public Cursor getDataByLID(String sLID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null column list returns all columns, and sLID is again the full WHERE clause.
        Cursor results = db.query("IPOI_TABLE", null, sLID, null, null, null, null);
        return results;
    }

    public Cursor getAllPoiData(String sSelection, String[] sSelectionArgs, String sGroupBy, String sHaving, String sOrderBy) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor results = null;
        String[] Columns = null;
        results = db.query("IPOI_TABLE", Columns, sSelection, sSelectionArgs, sGroupBy, sHaving, sOrderBy);
        return results;
    }

    public Cursor getPoiStatusChangeData() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor results = null;
        String[] Columns = null;
        // Selects rows with a nonzero change flag, leaving out category 12.
        results = db.query("IPOI_TABLE", Columns, "IPOI_CHANGE <> 0 AND IPOI_CATEGORY <> 12", null, null, null, null);
        return results;
    }

    public Cursor getAllPhotoData(String sSelection, String[] sSelectionArgs, String sGroupBy, String sHaving, String sOrderBy) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor results = null;
        String[] Columns = null;
        results = db.query("PHOTO_TABLE", Columns, sSelection, sSelectionArgs, sGroupBy, sHaving, sOrderBy);
        return results;
    }

    /**
     * Runs once, when the database file has no schema yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuffer sSQL = new StringBuffer();
        sSQL.append("CREATE TABLE IPOI_TABLE");
        sSQL.append("(");
        sSQL.append("IPOI_LID INTEGER PRIMARY KEY AUTOINCREMENT ,");
        sSQL.append("IPOI_PID INTEGER ,");
        sSQL.append("IPOI_NAME TEXT ,");
        sSQL.append("IPOI_CATEGORY INTEGER ,");
        sSQL.append("_IPOI_X TEXT ,");
        sSQL.append("_IPOI_Y TEXT ,");
        sSQL.append("IPOI_USECOUNT INTEGER ,");

        // The sync handler reads this column with getBlob and deserializeObject; SQLite keeps a
        // blob as stored even in a TEXT column.
        sSQL.append("IPOI_DATA TEXT ,");

        // Zero means no pending change; the sync handler uses 1, 2 and 3 for add, delete and
        // replace.
        sSQL.append("IPOI_CHANGE INTEGER");
        sSQL.append(")");
        db.execSQL(sSQL.toString());

        sSQL = new StringBuffer();
        sSQL.append("CREATE TABLE PHOTO_TABLE");
        sSQL.append("(");
        sSQL.append("PHOTO_PK INTEGER PRIMARY KEY AUTOINCREMENT ,");
        sSQL.append("PHOTO_LID INTEGER ,");
        sSQL.append("PHOTO_PID INTEGER ,");
        sSQL.append("PHOTO_PATH TEXT");
        sSQL.append(")");
        db.execSQL(sSQL.toString());

    }

    /**
     * Empty, so a higher rev leaves existing tables and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }

}
