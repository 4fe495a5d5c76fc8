package com.quaravel.account;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.quaravel.syncpoi.MelriDorPoiProvider;
import com.quaravel.syncpoi.MelriDorSyncPoiService;
import com.quaravel.syncpoi.PoiSyncAdapter;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/** The host's part in the tests and the start command: Android binding the app's parts, and the stand-in servers. */
public class AppHost {

    private static StandInServer server;

    /** The stand-in, started once for the JVM. */
    public static synchronized StandInServer server() throws Exception {
        // The method is synchronized, so two callers cannot both start a server.
        if (server == null) {
            server = new StandInServer();
            server.start("stubs/standin.p12");
        }
        return server;
    }

    /** Binds the authenticator service as AccountManager does, and returns the authenticator it hands out. */
    public static MelriDorAccountAuthenticator bindAuthenticator() throws Exception {
        MelriDorAccountAuthenticatorService service = Robolectric.buildService(MelriDorAccountAuthenticatorService.class).create().get();
        service.onBind(new Intent("android.accounts.AccountAuthenticator"));
        // The field name must match the service's private field. The binder alone does not expose
        // the authenticator.
        Field field = MelriDorAccountAuthenticatorService.class.getDeclaredField("authenticator");
        field.setAccessible(true);
        return (MelriDorAccountAuthenticator) field.get(service);
    }

    /** Lets the activity's request threads end and the main looper deliver what they posted. */
    public static void awaitRequests(MelriDorAccountAuthenticatorActivity activity) throws InterruptedException {
        // At most ten rounds. A posted result can start another request, so joining and idling
        // repeat until authThread is cleared. After ten rounds this returns without failing.
        for (int i = 0; i < 10; i++) {
            Thread thread = activity.authThread;
            // Waits at most 20 s per thread. With no thread running, only the looper is idled.
            if (thread != null) thread.join(20000);
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, because authThread is cleared by work the looper delivers.
            if (activity.authThread == null) return;
        }
    }

    /**
     * The POI provider keeps its database helper in a static: each test gets the one its own
     * provider makes. The external files dir reports free space, as a device's would.
     */
    public static File setUpPoiStorage(Context context) throws Exception {
        // Cleared before the provider is set up, so the helper it makes belongs to this test's
        // application.
        Field field = MelriDorPoiProvider.class.getDeclaredField("dbHelper");
        field.setAccessible(true);
        field.set(null, null);
        Robolectric.setupContentProvider(MelriDorPoiProvider.class, "com.quaravel.syncpoi.MelriDorPoiProvider");
        File root = context.getExternalFilesDir(null);
        // Registers 1000 blocks in total, all of them free and available.
        ShadowStatFs.registerStats(root, 1000, 1000, 1000);
        return root;
    }

    /**
     * On Android, AccountManager's blockingGetAuthToken asks the app's authenticator; Robolectric's
     * does not, so this host part does, and nothing more.
     */
    @Implements(AccountManager.class)
    public static class AuthenticatingAccountManager extends ShadowAccountManager {
        static MelriDorAccountAuthenticator authenticator;

        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
            // Response and options are passed as null. Only the token string goes back, so a
            // refused request shows up as a null token.
            return authenticator.getAuthToken(null, account, authTokenType, null).getString(AccountManager.KEY_AUTHTOKEN);
        }
    }

    /** Binds the sync service as the sync manager does, and the authenticator it will ask for tokens; returns the sync adapter. */
    public static PoiSyncAdapter bindSyncAdapter() throws Exception {
        // Set before any sync runs, so the shadow's token lookups reach the authenticator this
        // service hands out.
        AuthenticatingAccountManager.authenticator = bindAuthenticator();
        Field field = MelriDorSyncPoiService.class.getDeclaredField("syncAdapter");
        field.setAccessible(true);
        // Cleared first, so the adapter read back after onBind comes from this service.
        field.set(null, null);
        MelriDorSyncPoiService service = Robolectric.buildService(MelriDorSyncPoiService.class).create().get();
        service.onBind(new Intent("android.content.SyncAdapter"));
        return (PoiSyncAdapter) field.get(null);
    }

    /** One sync as the sync manager runs it: the bound adapter's onPerformSync on a sync thread. */
    public static void performSync(Account account, Bundle extras) throws Exception {
        PoiSyncAdapter adapter = bindSyncAdapter();
        // The sync runs off the main thread, as the platform runs it. The provider client is null
        // and the SyncResult is discarded.
        Thread thread = new Thread(() -> adapter.onPerformSync(account, extras, "com.quaravel.syncpoi.MelriDorPoiProvider", null, new SyncResult()));
        thread.start();
        // Waits up to 60 s without failing, then idles the main looper so posts and broadcasts
        // from the sync are delivered.
        thread.join(60000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
