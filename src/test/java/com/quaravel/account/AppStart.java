/*
 * Runs the whole app under Robolectric against the local server from AppHost. It signs a user in
 * through the login activity, prints the stored account data, adds one POI, runs one POI sync, and
 * prints the resulting broadcasts and POI rows. Its @Config installs the AccountManager shadow so
 * the sync can get auth tokens from the bound authenticator.
 */
package com.quaravel.account;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.quaravel.environment.ServiceUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;
import tw.com.velrenia.ipoi.LocalProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;

/**
 * The README's start command: the app in its host (Robolectric standing for Android) against the
 * stand-in servers. Not part of the test run; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.AuthenticatingAccountManager.class)
public class AppStart {

    /**
     * Returns the first column of the first row, or null for an empty cursor.
     */
    private static String value(Cursor cursor) {
        return cursor.moveToFirst() ? cursor.getString(0) : null;
    }

    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Credentials come from system properties with defaults, so a run can use another user via
        // -Demail, -Dpassword and -Dfullname.
        String email = System.getProperty("email", "demo.user@test.example");
        String password = System.getProperty("password", "password1");
        String fullname = System.getProperty("fullname", "Demo User");
        StandInServer server = AppHost.server();
        // The user is registered as validated, so the login succeeds without a mailbox prompt.
        server.signIn.addUser(email, password, fullname, true);
        System.out.println("stand-in started; its sign-in service knows " + email);

        Bundle options = new Bundle();
        options.putString("com.quaravel.account.field.email", email);
        options.putString("com.quaravel.account.field.password", password);
        options.putString("com.quaravel.account.field.fullname", fullname);
        // The options hold credentials with no LoginType and no features; setup starts the
        // activity's request, and awaitRequests joins its thread and drains the main looper.
        Intent intent = AppHost.bindAuthenticator().addAccount(null, "com.quaravel.wsfms", null, null, options).getParcelable(AccountManager.KEY_INTENT);
        System.out.println("addAccount -> " + intent.getComponent().getShortClassName());
        MelriDorAccountAuthenticatorActivity activity = Robolectric.buildActivity(MelriDorAccountAuthenticatorActivity.class, intent).setup().get();
        AppHost.awaitRequests(activity);
        System.out.println("login activity finished: " + activity.isFinishing() + ", result " + shadowOf(activity).getResultCode());
        System.out.println("account name: " + shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        System.out.println("properties: " + value(context.getContentResolver().query(ServiceUrls.PROPERTIES_URI, null, null, null, null)).trim());
        System.out.println("membership: " + value(context.getContentResolver().query(ServiceUrls.MEMBERSHIP_URI, null, null, null, null)));

        // Clears the POI provider's static database helper and gives the external files dir free
        // space before the POI is added.
        AppHost.setUpPoiStorage(context);
        ProfilePoiGpsDataData poi = new ProfilePoiGpsDataData();
        poi.name = "Harbour Cafe";
        poi.gpsDataData.x = "121.5";
        poi.gpsDataData.y = "25.0";
        System.out.println("added POI, local id " + ipoiController.AddPOI(poi, 1, null, context));

        Bundle extras = new Bundle();
        extras.putString("com.quaravel.syncpoi.MelriDorPoiProvider_SyncRequest_", "com.quaravel.syncpoi.MelriDorPoiProvider_SyncIPOI_");
        extras.putString("Sync_SaveFolder", context.getExternalFilesDir(null).getPath());
        // Takes the first account of the type, which is the one the login just added to this fresh
        // application.
        Account account = AccountManager.get(context).getAccountsByType("com.quaravel.wsfms")[0];
        AppHost.performSync(account, extras);
        // Prints the actions the sync broadcast, read from Robolectric's record of sent intents.
        for (Intent broadcast : shadowOf(context).getBroadcastIntents()) {
            System.out.println("broadcast: " + broadcast.getAction());
        }
        for (LocalProfilePoiGpsDataData row : ipoiController.GetAllPoiList(true, true, 0, context)) {
            System.out.println("POI row: local id " + row.LocalID + ", server id " + row.PoiID + ", name " + row.PoiName + ", status " + row.ChangeStatus);
        }
        // AppHost.server() starts the server once per JVM, so stopping it here ends it for
        // anything that runs later.
        server.stop();
    }
}
