/*
 * Exercises local POI storage through three layers: raw content-provider URIs under BASE, the
 * ipoiController facade over them, and the file and storage helpers. Before each test, setUp
 * prepares a storage root. Most tests then add POIs with ipoiController.AddPOI and check row
 * counts, cursor columns and folders on disk. Provider operations are chosen by the URI's last
 * path segment. The selection argument carries a bare key such as a PID or LID rather than an SQL
 * clause. Steps inside each test build on earlier ones, so their order matters.
 */
package com.quaravel.syncpoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.quaravel.account.AppHost;

import tw.com.velrenia.ipoi.LocalProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;
import tw.com.velrenia.storage.FilePathResolver;
import tw.com.velrenia.storage.FileUtils;
import tw.com.velrenia.storage.SpaceAwarePathFinder;

@RunWith(RobolectricTestRunner.class)
public class PoiLocalTest {

    /**
     * Each provider operation is reached by appending its name to this prefix, such as
     * QUERY_DATA_COUNT_BYPID. An unrecognised name is expected to throw IllegalArgumentException.
     */
    static final String BASE = "content://com.quaravel.syncpoi.MelriDorPoiProvider/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Reassigned in setUp before every test. Provider and finder results are compared with its
     * absolute path, and photo folders are created beneath it.
     */
    private File storageRoot;

    /**
     * Builds a POI for AddPOI. A null id means the POI has no PID yet, and coordinates are passed
     * as strings. It writes straight into category and gpsDataData, so the no-argument constructor
     * must have created both.
     */
    static ProfilePoiGpsDataData poi(Integer id, String name, int category, String x, String y) {
        ProfilePoiGpsDataData poi = new ProfilePoiGpsDataData();
        poi.id = id;
        poi.name = name;
        poi.category.id = category;
        poi.gpsDataData.x = x;
        poi.gpsDataData.y = y;
        return poi;
    }

    @Before
    public void setUp() throws Exception {
        storageRoot = AppHost.setUpPoiStorage(context);
    }

    /**
     * Returns the row count of the cursor for a provider path. Location queries pass an x,y pair
     * in args, while key lookups pass the key as selection.
     */
    private int count(String path, String selection, String[] args) {
        return resolver.query(Uri.parse(BASE + path), null, selection, args, null).getCount();
    }

    @Test
    public void providerKeepsPoiAndPhotoRows() {
        // AddPOI returns the new local id (LID). The second argument is the change status: Cafe is
        // stored as 1 with no PID, and Park as 0 with PID 42.
        long lid = ipoiController.AddPOI(poi(null, "Cafe", 3, "121.5", "25.0"), 1, null, context);
        ipoiController.AddPOI(poi(42, "Park", 3, "121.6", "25.1"), 0, null, context);
        assertEquals(1, count("QUERY_DATA_COUNT_BYPID", "42", null));
        assertEquals(1, count("QUERY_DATA_COUNT_BYLID", String.valueOf(lid), null));
        assertEquals(1, count("QUERY_DATA_COUNT_BY_LOCATION", null, new String[] {"121.5", "25.0"}));
        // Only Cafe carries a non-zero status, so exactly one row is pending.
        assertEquals("only the row with a pending change", 1, count("QUERY_STATUS_CHANGE_DATA", null, null));
        Cursor byPid = resolver.query(Uri.parse(BASE + "QUERY_LID_BY_PID"), null, "42", null, null);
        assertTrue(byPid.moveToFirst());
        // Park was inserted right after Cafe, so its LID is Cafe's plus one; for example, 5 then
        // 6.
        assertEquals(lid + 1, byPid.getLong(byPid.getColumnIndex("IPOI_LID")));

        ContentValues status = new ContentValues();
        status.put("IPOI_CHANGE", 2);
        // Setting status 2 by PID matches one row, and the next assertion shows that status 2
        // takes Park out of the location count.
        assertEquals(1, resolver.update(Uri.parse(BASE + "UPDATE_DATA_BYPID"), status, "42", null));
        assertEquals("a deleted row no longer counts at its location", 0, count("QUERY_DATA_COUNT_BY_LOCATION", null, new String[] {"121.6", "25.1"}));

        ContentValues photo = new ContentValues();
        photo.put("PHOTO_LID", lid);
        photo.put("PHOTO_PATH", "a.jpg");
        // This insert returns null instead of a row URI, yet the next count shows the photo row
        // was stored.
        assertNull(resolver.insert(Uri.parse(BASE + "PHOTO_INSERT_A_PHOTO"), photo));
        assertEquals(1, count("PHOTO_QUERY_ALL_DATA", null, null));
        // Deleting by a file name that matches no photo removes zero rows.
        assertEquals(0, resolver.delete(Uri.parse(BASE + "PHOTO_DELETE_BY_NAME"), "b.jpg", null));
        resolver.delete(Uri.parse(BASE + "DROP_UPPHOTO_TABLE"), null, null);
        // After both drops, the photo and POI queries still return cursors, each with zero rows.
        resolver.delete(Uri.parse(BASE + "DROP_TABLE"), null, null);
        assertEquals(0, count("PHOTO_QUERY_ALL_DATA", null, null));
        assertEquals(0, count("QUERY_ALL_DATA", null, null));

        // This query yields one row whose first column is the storage root's absolute path.
        Cursor folder = resolver.query(Uri.parse(BASE + "QUERY_SAVE_FOLDER"), null, null, null, null);
        assertTrue(folder.moveToFirst());
        assertEquals(storageRoot.getAbsolutePath(), folder.getString(0));

        try {
            resolver.query(Uri.parse(BASE + "NO_SUCH_QUERY"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void controllerAddsQueriesAndUpdatesPois() {
        // Starts from an empty name and a null category to check the defaults filled in on insert.
        ProfilePoiGpsDataData unnamed = poi(null, "", 5, "1", "2");
        unnamed.category.id = null;
        // The five-argument overload ends with a name override, which is null here. Lines below
        // show the stored defaults: "Unnamed", category 0, tel "" and visibility 0.
        long lid = ipoiController.AddPOI(unnamed, 1, null, context, null);
        LocalProfilePoiGpsDataData stored = ipoiController.QueryPoiData(null, String.valueOf(lid), context);
        assertEquals("Unnamed", stored.PoiName);
        assertEquals(Integer.valueOf(0), stored.CategoryID);
        assertEquals("", stored.PoiData.tel);
        assertEquals(Integer.valueOf(0), stored.PoiData.visibility);
        // The third argument, 9, replaces category 5, and "from-id" supplies the name that the POI
        // leaves null.
        long named = ipoiController.AddPOI(poi(null, null, 5, "1", "2"), 0, 9, context, "from-id");
        assertEquals("from-id", ipoiController.QueryPoiData(null, String.valueOf(named), context).PoiName);
        assertEquals(Integer.valueOf(9), ipoiController.QueryPoiData(null, String.valueOf(named), context).CategoryID);
        // An LID with no row yields null rather than an empty object.
        assertNull(ipoiController.QueryPoiData(null, "999", context));

        stored.PoiName = "Renamed";
        // With PoiData null, the update takes the name and PID from the top-level fields.
        stored.PoiData = null;
        stored.PoiID = "77";
        ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(stored, 3, context);
        LocalProfilePoiGpsDataData updated = ipoiController.QueryPoiData(null, String.valueOf(lid), context);
        assertEquals("Renamed", updated.PoiName);
        assertEquals("77", updated.PoiID);
        // Although status 3 is passed, a row still at status 1 keeps 1.
        assertEquals("a row still marked new keeps status 1", Integer.valueOf(1), updated.ChangeStatus);
        assertEquals(1, ipoiController.QueryPOICount("77", null, context));

        // Resets the status by PID, so the next update can mark the row changed.
        ipoiController.UpdatePOIStatus(0, "77", null, context);
        updated = ipoiController.QueryPoiData(null, String.valueOf(lid), context);
        assertEquals(Integer.valueOf(0), updated.ChangeStatus);
        // Here PoiData is present, and its name "Again" wins over PoiName, which still holds
        // "Renamed".
        updated.PoiData.name = "Again";
        ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(updated, 3, context);
        assertEquals(Integer.valueOf(3), ipoiController.QueryPoiData(null, String.valueOf(lid), context).ChangeStatus);
        assertEquals("Again", ipoiController.QueryPoiData(null, String.valueOf(lid), context).PoiName);
        // The row is matched by PID 77 from the POI itself, and the result is identical whether
        // looked up by LID or by PID.
        ipoiController.UpdatePOIByProfilePoiGpsDataData(poi(77, "ByPid", 5, "3", "4"), 0, null, context);
        assertEquals("ByPid", ipoiController.QueryPoiData(null, String.valueOf(lid), context).PoiName);
        assertEquals("ByPid", ipoiController.QueryPoiData("77", null, context).PoiName);
    }

    @Test
    public void controllerDeletesPoisWithTheirPhotoFolders() {
        // A second photo location, besides the storage root, that deletion must also clear.
        File saveFolder = new File(context.getCacheDir(), "save");
        long lid = ipoiController.AddPOI(poi(5, "A", 1, "1", "1"), 0, null, context);
        long other = ipoiController.AddPOI(poi(6, "B", 1, "1", "1"), 0, null, context);
        // Photo folders are named by LID under MelriDorPhoto in either location.
        File photos = new File(storageRoot, "MelriDorPhoto/" + lid);
        File savedPhotos = new File(saveFolder, "MelriDorPhoto/" + lid);
        File otherPhotos = new File(storageRoot, "MelriDorPhoto/" + other);
        assertTrue(photos.mkdirs() && savedPhotos.mkdirs() && otherPhotos.mkdirs());

        assertTrue(ipoiController.DeletePoiByPID("5", saveFolder.getPath(), context));
        assertFalse(photos.exists());
        assertFalse(savedPhotos.exists());
        // The first delete removed PID 5, so a second delete of the same PID returns false.
        assertFalse("an unknown PID is refused", ipoiController.DeletePoiByPID("5", saveFolder.getPath(), context));

        assertTrue(ipoiController.DeletePoiByLID(String.valueOf(other), saveFolder.getPath(), context));
        assertFalse(otherPhotos.exists());
        assertEquals(0, ipoiController.QueryPOICount(null, String.valueOf(other), context));
    }

    @Test
    public void controllerListsSortsAndRecategorises() {
        ipoiController.AddPOI(poi(10, "Low", 8, "1", "1"), 0, null, context);
        // Status 2 marks Gone as deleted, and Searched is the only POI in category 12.
        ipoiController.AddPOI(poi(30, "Gone", 2, "1", "1"), 2, null, context);
        ipoiController.AddPOI(poi(20, "High", 3, "1", "1"), 0, null, context);
        ipoiController.AddPOI(poi(40, "Searched", 12, "1", "1"), 0, null, context);

        // These arguments leave out both Gone and Searched, and High (category 3) comes before Low
        // (category 8).
        ArrayList<LocalProfilePoiGpsDataData> all = ipoiController.GetAllPoiList(false, true, 147, context);
        assertEquals(2, all.size());
        assertEquals("20", all.get(0).PoiID);
        assertEquals("10", all.get(1).PoiID);
        // Passing true adds Gone back, and the three rows come back in category order 2, 3, 8.
        all = ipoiController.GetAllPoiList(true, true, 148, context);
        assertEquals(3, all.size());
        assertEquals(Integer.valueOf(2), all.get(0).CategoryID);
        assertEquals(Integer.valueOf(8), all.get(2).CategoryID);
        // Returns just the category-12 row that the full list left out.
        ArrayList<LocalProfilePoiGpsDataData> searched = ipoiController.GetSearchRecordPoiList(false, true, 0, context);
        assertEquals(1, searched.size());
        assertEquals("Searched", searched.get(0).PoiName);

        all = ipoiController.GetAllPoiList(false, true, 0, context);
        // Moves every listed POI from category 8 to 63, which here affects only Low.
        ipoiController.ChangePoiCategoryIdToOther(all, 8, 63, context);
        all = ipoiController.GetAllPoiList(false, true, 148, context);
        // Low now sorts after High (63 > 3), so index 1 is the recategorised row.
        assertEquals(Integer.valueOf(63), all.get(1).CategoryID);
        assertEquals("changed rows are marked for sync", Integer.valueOf(3), all.get(1).ChangeStatus);
        assertEquals(Integer.valueOf(0), all.get(0).ChangeStatus);

        // true maps 6 to 1 and 11 to 63, and false maps them back. Category 12 has no mapping and
        // yields 0.
        assertEquals(1, ipoiController.ConvertMelriDorCategory(6, true));
        assertEquals(63, ipoiController.ConvertMelriDorCategory(11, true));
        assertEquals(6, ipoiController.ConvertMelriDorCategory(1, false));
        assertEquals(11, ipoiController.ConvertMelriDorCategory(63, false));
        assertEquals(0, ipoiController.ConvertMelriDorCategory(12, false));
    }

    @Test
    public void controllerKeepsThePhotoListAndClearsAllData() {
        long lid = ipoiController.AddPOI(poi(null, "A", 1, "1", "1"), 1, null, context);
        ContentValues photo = new ContentValues();
        photo.put("PHOTO_LID", lid);
        photo.put("PHOTO_PATH", "p.jpg");
        resolver.insert(Uri.parse(BASE + "PHOTO_INSERT_A_PHOTO"), photo);
        // Gives the photo rows of this LID the PID 88 carried by the POI, and QueryUpPhotoList
        // then reports it as PHOTO_PID.
        ipoiController.UpdatePhotoList(poi(88, "A", 1, "1", "1"), String.valueOf(lid), context);
        Cursor photos = ipoiController.QueryUpPhotoList(context);
        assertTrue(photos.moveToFirst());
        assertEquals("88", photos.getString(photos.getColumnIndex("PHOTO_PID")));
        ipoiController.DeletePhotoListByFileName("p.jpg", context);
        assertEquals(0, ipoiController.QueryUpPhotoList(context).getCount());

        // Stores a non-zero timestamp so the reset below can be observed.
        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("FP_TIMESTAMP", "12").commit();
        assertTrue(ipoiController.ClearIPOIData(context));
        // ClearIPOIData resets FP_TIMESTAMP to "0" and also removes the POI rows.
        assertEquals("0", context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getString("FP_TIMESTAMP", null));
        assertEquals(0, ipoiController.QueryPOICount(null, String.valueOf(lid), context));
    }

    @Test
    public void storageFindsFilesAndFolders() throws Exception {
        File dir = new File(storageRoot, "MelriDorPhoto/7");
        assertTrue(dir.mkdirs());
        File photo = new File(dir, "a.jpg");
        assertTrue(photo.createNewFile());
        // The folder's absolute path is returned whether a file name or null is given.
        assertEquals(dir.getAbsolutePath(), FilePathResolver.resolveFile("MelriDorPhoto/7", "a.jpg", context));
        assertEquals(dir.getAbsolutePath(), FilePathResolver.resolveFile("MelriDorPhoto/7", null, context));
        // The file is found under the storage root, so the nonexistent fallback root is not
        // needed.
        assertEquals(photo.getPath(), FileUtils.findFile("a.jpg", "MelriDorPhoto/7", "/nowhere", context));
        File other = new File(context.getCacheDir(), "root/MelriDorPhoto/7/b.jpg");
        assertTrue(other.getParentFile().mkdirs() && other.createNewFile());
        // When the storage root lacks the file, the relative folder is resolved under the given
        // root instead.
        assertEquals(other.getPath(), FileUtils.findFile("b.jpg", "MelriDorPhoto/7", new File(context.getCacheDir(), "root").getPath(), context));
        assertNull(FileUtils.findFile("c.jpg", "MelriDorPhoto/7", "/nowhere", context));

        // Deletes recursively: removing MelriDorPhoto also removes the photo two levels down.
        assertTrue(FileUtils.delete(new File(storageRoot, "MelriDorPhoto")));
        assertFalse(photo.exists());

        File volume = new File(context.getCacheDir(), "vol");
        // Parses mount-table lines. Only the vfat mount is kept, and the package's Android/data
        // folder under it is returned and created; the ext4 root line is skipped.
        ArrayList<String> dirs = FileUtils.findExternalDataDirs(new String[] {
                "/dev/block/vold/179:1 " + volume.getPath() + " vfat rw 0 0",
                "/dev/root / ext4 rw 0 0"}, "com.quaravel.services");
        assertEquals(1, dirs.size());
        assertEquals(volume.getPath() + "/Android/data/com.quaravel.services/", dirs.get(0));
        assertTrue(new File(dirs.get(0)).isDirectory());
        // A null mount table gives an empty list rather than an error.
        assertTrue(FileUtils.findExternalDataDirs(null, "com.quaravel.services").isEmpty());
        assertFalse(FileUtils.isWritableDir("/proc/no-such-dir"));

        assertEquals(storageRoot.getAbsolutePath(), SpaceAwarePathFinder.findDirWithSpace(1, context));
        // A request one byte short of 1000 blocks still fits in the storage root.
        assertEquals(storageRoot.getAbsolutePath(), SpaceAwarePathFinder.findDirWithSpace(1000L * ShadowStatFs.BLOCK_SIZE - 1, context));
        // Leaves a single available block, so a request for one whole block finds no directory.
        ShadowStatFs.registerStats(storageRoot, 1000, 1000, 1);
        assertNull("no volume has the space", SpaceAwarePathFinder.findDirWithSpace(ShadowStatFs.BLOCK_SIZE, context));
    }
}
