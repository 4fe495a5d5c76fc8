/*
 * Holds the content URIs for the account provider and builds the base URLs of four back-end
 * services, choosing each host by environment. Every URL getter first calls detectEnvironment.
 * That method runs detection only while the cached environment is still none and keeps the answer
 * in a static field for later calls. Detection asks an environment-selection package through its
 * content provider when that package is installed. When the package is missing or returns no
 * value, Production is used.
 */
package com.quaravel.environment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import tw.com.velrenia.storage.PathConstants;

public final class ServiceUrls
{
	
	public static final Uri PROPERTIES_URI;
	public static final String[] FEATURE_IDS;
	public static final Uri ULTIMA_PROPERTIES_URI;
	public static final Uri ULTIMA_FEATURE_URI;
	public static final Uri MEMBERSHIP_URI;
	public static final Uri FACEBOOK_PROPERTIES_URI;
	public static final Uri FACEBOOK_V20141007_PROPERTIES_URI;
	public static final Uri WEIBO_PROPERTIES_URI;
	public static final Uri QQ_PROPERTIES_URI;
	public static final Uri COMMUNITY_PROPERTIES_URI;

	static
	{
		// A single feature id, the one matching the ultima URIs below.
		FEATURE_IDS = new String[] { "com.quaravel.account.feature.ultima" };
		PROPERTIES_URI = Uri.parse("content://com.quaravel.account/me/properties");
		ULTIMA_PROPERTIES_URI = Uri.parse("content://com.quaravel.account/me/features/ultima/properties");
		ULTIMA_FEATURE_URI = Uri.parse("content://com.quaravel.account/me/features/ultima");
		MEMBERSHIP_URI = Uri.parse("content://com.quaravel.account/me/membership");
		FACEBOOK_PROPERTIES_URI = Uri.parse("content://com.quaravel.account/me/account/facebook/properties");
		FACEBOOK_V20141007_PROPERTIES_URI = Uri.parse("content://com.quaravel.account/me/account/facebookv20141007/properties");
		WEIBO_PROPERTIES_URI = Uri.parse("content://com.quaravel.account/me/account/weibo/properties");
		QQ_PROPERTIES_URI = Uri.parse("content://com.quaravel.account/me/account/qq/properties");
		COMMUNITY_PROPERTIES_URI = Uri.parse("content://com.quaravel.account/me/account/community/properties");
	}
	
	public static int 	lastResult = -1;
	public static int	resultCount = 0;
	public static final String appTag		= PathConstants.APP_TAG;
	
	/**
	 * Cached result of detectEnvironment. It stays none as long as callers pass a null context,
	 * and in that state each getter takes its default branch, which gives the Production host.
	 */
	private static Environment2 environment = Environment2.none;

	public static final String getWsfmsUrl(Context context) {
		detectEnvironment(context);
		String wsfmsUrl;

		switch (environment) {
			case Production:
				wsfmsUrl = "https://" + "wsfms.provider.example";
				break;
			case Sandbox:
				wsfmsUrl = "https://" + "wsfms.sandbox.provider.example";
				break;
			case Developer:
				wsfmsUrl = "https://" + "wsfms.dev.provider.example";
				break;
			// Reached only while the environment is still none, which happens when the context was
			// null.
			default:
				wsfmsUrl = "https://" + "wsfms.provider.example";
		}

		return wsfmsUrl;
	}

	public static final String getAccountsUrl(Context context) {
		detectEnvironment(context);
		String accountsUrl;

		switch (environment) {
			case Production:
				accountsUrl = "https://" + "accounts.provider.example";
				break;
			case Sandbox:
				accountsUrl = "https://" + "accounts.sandbox.provider.example";
				break;
			case Developer:
				accountsUrl = "https://" + "accounts.dev.provider.example";
				break;
			default:
				accountsUrl = "https://" + "accounts.provider.example";
		}

		return accountsUrl;
	}

	public static final String getResourceUrl(Context context) {
		detectEnvironment(context);
		String resourceUrl;

		switch (environment) {
			case Production:
				// Unlike the other three getters, this one builds its URL with the http scheme.
				resourceUrl = "http://" + "res.provider.example";
				break;
			case Sandbox:
				resourceUrl = "http://" + "res.sandbox.provider.example";
				break;
			case Developer:
				resourceUrl = "http://" + "res.dev.provider.example";
				break;
			default:
				resourceUrl = "http://" + "res.provider.example";
		}

		return resourceUrl;
	}

	public static final String getApiUrl(Context context) {
		detectEnvironment(context);
		String apiUrl;
		switch (environment) {
			case Production:
				apiUrl = ("https://" + "apiapi.provider.example");
				break;
			case Sandbox:
				apiUrl = ("https://" + "apiapi.sandbox.provider.example");
				break;
			case Developer:
				apiUrl = ("https://" + "apiapi.dev.provider.example");
				break;
			default:
				apiUrl = "https://" + "apiapi.provider.example";
		}

		return apiUrl;
	}
	
	private static Environment2 detectEnvironment(Context context) {
		boolean bSelectEnvironmentInstalled = false;

		// Detection runs only while the value is none. After one run with a non-null context, the
		// value is fixed for the rest of the process.
		if (environment == Environment2.none) {
			if (context != null) {
				if (isSelectEnvironmentInstalled(context)) {
					// The selection package publishes its choice as the first column of the first
					// row of this table.
					Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.melridor.selectenvironment/tb_GOLiFEforQueryEnvironment"), null, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();

						// An empty cursor or a null first value leaves the flag false, so the
						// check below picks Production.
						if (cursor.getCount() > 0 && cursor.getString(0) != null) {
							bSelectEnvironmentInstalled = true;
							String env = cursor.getString(0);

							// The match ignores case, so "sandbox" selects Sandbox. Any other
							// text, such as "staging", falls through to Production.
							if (env.equalsIgnoreCase("Developer"))
								environment = Environment2.Developer;
							else if (env.equalsIgnoreCase("Sandbox"))
								environment = Environment2.Sandbox;
							else
								// PRODUCTION
								environment = Environment2.Production;
						}
						cursor.close();
					}
				}

				// This covers three cases: the package is absent, the query returned null, or the
				// query returned no usable value.
				if (bSelectEnvironmentInstalled == false) {
					environment = Environment2.Production;
				}
			}
		}

		return environment;
	}
	
	/**
	 * Returns true only when the package lookup succeeds. A null context returns false, and a
	 * missing package makes the lookup throw, which is caught and also gives false.
	 */
	private static boolean isSelectEnvironmentInstalled(Context context) {
		try {
			if (context != null) {
				context.getPackageManager().getPackageInfo("com.melridor.selectenvironment", PackageManager.GET_ACTIVITIES);
			} else {
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}
}
