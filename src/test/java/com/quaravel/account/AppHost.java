package com.quaravel.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quaravel.syncpoi.MelriDorPoiProvider;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/** The host's part in the tests and the start command: Android binding the app's parts, and the stand-in servers. */
public class AppHost {

    private static StandInServer server;

    /** The stand-in, started once for the JVM. */
    public static synchronized StandInServer server() throws Exception {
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
        Field field = MelriDorAccountAuthenticatorService.class.getDeclaredField("authenticator");
        field.setAccessible(true);
        return (MelriDorAccountAuthenticator) field.get(service);
    }

    /** Lets the activity's request threads end and the main looper deliver what they posted. */
    public static void awaitRequests(MelriDorAccountAuthenticatorActivity activity) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread thread = activity.authThread;
            if (thread != null) thread.join(20000);
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.authThread == null) return;
        }
    }

    /**
     * The POI provider keeps its database helper in a static: each test gets the one its own
     * provider makes. The external files dir reports free space, as a device's would.
     */
    public static File setUpPoiStorage(Context context) throws Exception {
        Field field = MelriDorPoiProvider.class.getDeclaredField("dbHelper");
        field.setAccessible(true);
        field.set(null, null);
        Robolectric.setupContentProvider(MelriDorPoiProvider.class, "com.quaravel.syncpoi.MelriDorPoiProvider");
        File root = context.getExternalFilesDir(null);
        ShadowStatFs.registerStats(root, 1000, 1000, 1000);
        return root;
    }
}
