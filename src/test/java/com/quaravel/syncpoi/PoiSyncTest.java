package com.quaravel.syncpoi;

import static com.quaravel.syncpoi.PoiLocalTest.poi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quaravel.account.AppHost;
import com.quaravel.account.MelriDorAccountAuthenticatorActivity;
import com.quaravel.services.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.PoiSyncService;
import standin.StandInServer;
import tw.com.velrenia.ipoi.LocalProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.AuthenticatingAccountManager.class)
public class PoiSyncTest {

    private static final AtomicInteger names = new AtomicInteger();
    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private File storageRoot;
    private String user;
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        storageRoot = AppHost.setUpPoiStorage(context);
        user = "syncer" + names.incrementAndGet() + "@test.example";
    }

    private void signIn(boolean validated) {
        server.signIn.addUser(user, "password1", "Syncer", validated);
        account = new Account(user, "com.quaravel.wsfms");
        AccountManager.get(context).addAccountExplicitly(account, "password1", null);
    }

    private List<String> sync(Bundle extras) throws Exception {
        int sent = shadowOf(context).getBroadcastIntents().size();
        AppHost.performSync(account, extras);
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents().subList(sent, shadowOf(context).getBroadcastIntents().size())) {
            actions.add(intent.getAction().replace("com.quaravel.syncpoi.MelriDorPoiProvider_", ""));
        }
        return actions;
    }

    private List<String> syncPois() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("com.quaravel.syncpoi.MelriDorPoiProvider_SyncRequest_", "com.quaravel.syncpoi.MelriDorPoiProvider_SyncIPOI_");
        extras.putString("Sync_SaveFolder", storageRoot.getPath());
        return sync(extras);
    }

    private LocalProfilePoiGpsDataData local(long lid) {
        return ipoiController.QueryPoiData(null, String.valueOf(lid), context);
    }

    private String fp() {
        return context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getString("FP_TIMESTAMP", "0");
    }

    private static Map<String, Object> elsewhere(String name) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", name);
        data.put("category", new LinkedHashMap<>(Map.of("id", 4)));
        data.put("gpsDataData", new LinkedHashMap<>(Map.of("x", "120.1", "y", "23.5")));
        return data;
    }

    private PoiSyncService.Poi onServer(String name) {
        for (PoiSyncService.Poi poi : server.sync.pois(user)) {
            if (name.equals(poi.data.get("name"))) return poi;
        }
        return null;
    }

    @Test
    public void poiSyncSendsLocalChangesAndTakesTheServers() throws Exception {
        signIn(true);
        long cafe = ipoiController.AddPOI(poi(null, "Cafe", 3, "121.5", "25.0"), 1, null, context);
        long park = ipoiController.AddPOI(poi(null, "Park", 3, "121.6", "25.1"), 1, null, context);
        File photo = new File(storageRoot, "MelriDorPhoto/" + cafe + "/cafe.jpg");
        assertTrue(photo.getParentFile().mkdirs());
        Files.write(photo.toPath(), "jpeg-bytes".getBytes(StandardCharsets.ISO_8859_1));
        ContentValues waiting = new ContentValues();
        waiting.put("PHOTO_LID", cafe);
        waiting.put("PHOTO_PATH", "cafe.jpg");
        context.getContentResolver().insert(Uri.parse(PoiLocalTest.BASE + "PHOTO_INSERT_A_PHOTO"), waiting);

        assertEquals(List.of("Start_", "OK_"), syncPois());
        assertEquals(context.getString(R.string.ids_ipoi_sync_OK), ShadowToast.getTextOfLatestToast());
        int cafeId = onServer("Cafe").id;
        assertEquals(String.valueOf(cafeId), local(cafe).PoiID);
        assertEquals(Integer.valueOf(0), local(cafe).ChangeStatus);
        assertEquals(Integer.valueOf(0), local(park).ChangeStatus);
        assertEquals(String.valueOf(server.sync.fp(user)), fp());
        assertArrayEquals("jpeg-bytes".getBytes(StandardCharsets.ISO_8859_1), server.sync.resource(cafeId + "/cafe.jpg"));
        assertEquals("an uploaded photo leaves the list", 0, ipoiController.QueryUpPhotoList(context).getCount());

        LocalProfilePoiGpsDataData changed = local(cafe);
        changed.PoiData.name = "Cafe Renamed";
        ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(changed, 3, context);
        ipoiController.UpdatePOIStatus(2, local(park).PoiID, null, context);
        long museum = ipoiController.AddPOI(poi(null, "Museum", 5, "121.7", "25.2"), 1, null, context);
        server.sync.changeFromElsewhere(user, null, elsewhere("Harbour"));

        assertEquals(List.of("Start_", "OK_"), syncPois());
        assertEquals("Cafe Renamed", onServer("Cafe Renamed").data.get("name"));
        assertTrue(onServer("Park").deleted);
        assertEquals(0, ipoiController.QueryPOICount(null, String.valueOf(park), context));
        assertEquals(String.valueOf(onServer("Museum").id), local(museum).PoiID);
        assertEquals(Integer.valueOf(0), local(cafe).ChangeStatus);
        assertEquals(1, ipoiController.QueryPOICount(String.valueOf(onServer("Harbour").id), null, context));
        assertEquals(String.valueOf(server.sync.fp(user)), fp());
        assertEquals(3, ipoiController.GetAllPoiList(false, true, 0, context).size());
    }

    @Test
    public void poiSyncKeepsTheServersCopyWhenChangedElsewhere() throws Exception {
        signIn(true);
        long cafe = ipoiController.AddPOI(poi(null, "Cafe", 3, "121.5", "25.0"), 1, null, context);
        long park = ipoiController.AddPOI(poi(null, "Park", 3, "121.6", "25.1"), 1, null, context);
        syncPois();
        server.sync.changeFromElsewhere(user, Integer.valueOf(local(cafe).PoiID), elsewhere("Cafe Elsewhere"));
        server.sync.changeFromElsewhere(user, Integer.valueOf(local(park).PoiID), elsewhere("Park Elsewhere"));
        LocalProfilePoiGpsDataData changed = local(cafe);
        changed.PoiData.name = "Cafe Here";
        ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(changed, 3, context);
        ipoiController.UpdatePOIStatus(2, null, String.valueOf(park), context);

        assertEquals(List.of("Start_", "OK_"), syncPois());
        assertEquals("Cafe Elsewhere", local(cafe).PoiName);
        assertEquals(Integer.valueOf(0), local(cafe).ChangeStatus);
        assertEquals("a delete the server refused brings the POI back", "Park Elsewhere", local(park).PoiName);
        assertEquals(Integer.valueOf(0), local(park).ChangeStatus);
        assertFalse(onServer("Park Elsewhere").deleted);
    }

    @Test
    public void poiSyncFailures() throws Exception {
        signIn(false);
        ipoiController.AddPOI(poi(null, "Cafe", 3, "1", "1"), 1, null, context);
        assertEquals(List.of("Start_", "Failed_"), syncPois());
        assertEquals(context.getString(R.string.melridor_goose_emailbox_need_validation), ShadowToast.getTextOfLatestToast());

        server.signIn.addUser(user + ".x", "password1", "Other", true);
        account = new Account(user + ".x", "com.quaravel.wsfms");
        AccountManager.get(context).addAccountExplicitly(account, "password1", null);
        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("FP_TIMESTAMP", "99").commit();
        assertEquals("an FP the server never gave is refused", List.of("Start_", "Failed_"), syncPois());
        assertEquals(context.getString(R.string.melridor_goose_add_account_validate_param_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(1), ipoiController.GetAllPoiList(false, true, 0, context).get(0).ChangeStatus);

        ContentValues gone = new ContentValues();
        gone.put("PHOTO_LID", ipoiController.GetAllPoiList(false, true, 0, context).get(0).LocalID);
        gone.put("PHOTO_PATH", "gone.jpg");
        context.getContentResolver().insert(Uri.parse(PoiLocalTest.BASE + "PHOTO_INSERT_A_PHOTO"), gone);
        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("FP_TIMESTAMP", "0").commit();
        assertEquals("a photo that fails to upload fails the sync once", List.of("Start_", "Failed_"), syncPois());
    }

    private Bundle photoRequest(String... list) {
        Bundle extras = new Bundle();
        extras.putString("com.quaravel.syncpoi.MelriDorPoiProvider_SyncRequest_", "com.quaravel.syncpoi.MelriDorPoiProvider_SyncPhoto_");
        extras.putString("Sync_SaveFolder", storageRoot.getPath());
        extras.putInt("com.quaravel.syncpoi.MelriDorPoiProvider_SyncLocalPhotoListLen_", list.length);
        for (int i = 0; i < list.length; i++) {
            extras.putString("com.quaravel.syncpoi.MelriDorPoiProvider_SyncLocalPhotoList_" + i, list[i]);
        }
        return extras;
    }

    @Test
    public void photoSyncDownloadsTheMissingPhotos() throws Exception {
        signIn(true);
        server.sync.putResource("7001/a.jpg", "new-a".getBytes(StandardCharsets.ISO_8859_1));
        server.sync.putResource("7001/b.jpg", "new-b".getBytes(StandardCharsets.ISO_8859_1));
        File folder = new File(storageRoot, "MelriDorPhoto/7001");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "b.jpg").toPath(), "kept-b".getBytes(StandardCharsets.ISO_8859_1));

        assertEquals(List.of("Start_", "OK_"), sync(photoRequest("7001", "7001/a.jpg", "7001/b.jpg")));
        assertEquals("new-a", new String(Files.readAllBytes(new File(folder, "a.jpg").toPath()), StandardCharsets.ISO_8859_1));
        assertEquals("kept-b", new String(Files.readAllBytes(new File(folder, "b.jpg").toPath()), StandardCharsets.ISO_8859_1));
        assertEquals(context.getString(R.string.ids_ipoi_sync_Download_Photo_OK), ShadowToast.getTextOfLatestToast());

        assertEquals(List.of("Start_", "Failed_"), sync(photoRequest("../../escape", "7001/a.jpg")));
        assertFalse(new File(storageRoot.getParentFile().getParentFile(), "escape").exists());
    }

    @Test
    public void loginWithDropiPoiClearsCachedData() throws Exception {
        signIn(true);
        AccountManager.get(context).removeAccountExplicitly(account);
        long lid = ipoiController.AddPOI(poi(null, "Cafe", 3, "1", "1"), 1, null, context);
        ContentValues waiting = new ContentValues();
        waiting.put("PHOTO_LID", lid);
        waiting.put("PHOTO_PATH", "cafe.jpg");
        context.getContentResolver().insert(Uri.parse(PoiLocalTest.BASE + "PHOTO_INSERT_A_PHOTO"), waiting);
        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("FP_TIMESTAMP", "4").commit();

        Bundle options = new Bundle();
        options.putString("com.quaravel.account.membership", "com.quaravel.account.membership.full");
        options.putString("com.quaravel.com.wsfms.appID", "app-7");
        options.putBoolean("dropiPOI", true);
        options.putString("com.quaravel.account.field.email", user);
        options.putString("com.quaravel.account.field.password", "password1");
        options.putString("com.quaravel.account.field.fullname", "");
        Intent intent = AppHost.bindAuthenticator().addAccount(null, "com.quaravel.wsfms", null,
                new String[] {"com.quaravel.account.feature.ultima"}, options).getParcelable(AccountManager.KEY_INTENT);
        MelriDorAccountAuthenticatorActivity activity = Robolectric.buildActivity(MelriDorAccountAuthenticatorActivity.class, intent).setup().get();
        AppHost.awaitRequests(activity);

        assertEquals("0", fp());
        assertEquals(0, ipoiController.GetAllPoiList(true, false, 0, context).size());
        assertEquals(0, ipoiController.QueryUpPhotoList(context).getCount());
        assertNull(ipoiController.QueryPoiData(null, String.valueOf(lid), context));
    }
}
