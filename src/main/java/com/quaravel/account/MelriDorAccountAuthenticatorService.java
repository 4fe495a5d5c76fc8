/*
 * Android service that returns the binder of a lazily created MelriDorAccountAuthenticator. When
 * started with certain extras, it also records an IMAP development-mode flag and an optional
 * server replacement in private shared preferences.
 */
package com.quaravel.account;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import app.log.Logger;

public class MelriDorAccountAuthenticatorService extends Service
{
    private MelriDorAccountAuthenticator authenticator;

    public MelriDorAccountAuthenticatorService()
    {
        authenticator = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.debug("MelriDorAccountAuthenticatorService", "onBind() - intent = " + intent);

        // Created on the first bind and reused afterwards, so every bind returns the same binder.
        if (authenticator == null) authenticator = new MelriDorAccountAuthenticator(this);

        return authenticator.getIBinder();
    }

    @Override
    public void onCreate()
    {
        Logger.debug("MelriDorAccountAuthenticatorService", "Service started.");
    }

    @Override
    public void onDestroy()
    {
        Logger.debug("MelriDorAccountAuthenticatorService", "Service stopped.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With START_STICKY the system may restart the service with a null intent, so the null
        // check is needed; without the flag extra nothing is written.
        if (intent != null && intent.hasExtra("com.quaravel.imap"))
        {
            boolean imapDevMode = intent.getBooleanExtra("com.quaravel.imap", false);
            SharedPreferences prefs = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("IMAP_DEV_MODE", imapDevMode);

            // The server setting is written only when supplied; otherwise any earlier value stays.
            if (intent.hasExtra("com.quaravel.imap.server"))
                editor.putString("IMAP_DEV_MODE_SERVER_URL_REPLACE", intent.getStringExtra("com.quaravel.imap.server"));

            // commit writes synchronously on this thread; its success result is ignored.
            editor.commit();

            Logger.debug("MelriDorAccountAuthenticatorService", "Service onStartCommand() - " + imapDevMode);
        }

        return START_STICKY;
    }
}
