/*
 * Exposes the user data of the first account of one fixed type through content URIs under a single
 * authority. Each item is stored as a string in AccountManager user data. Every operation finds
 * the account with findAccount, switches on the UriMatcher code and reads or writes one user-data
 * key per code. Writes need ContentValues holding exactly that code's key, as checked by
 * matchesOption. insert parses the value as YAML into a typed object and dumps it again before
 * storing, while update stores the string unchanged.
 */
package com.quaravel.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.yaml.snakeyaml.Yaml;

import tw.com.velrenia.data.CommunityLoginData;
import tw.com.velrenia.data.FacebookPropertiesData;
import tw.com.velrenia.data.FacebookPropertiesDatav20141007;
import tw.com.velrenia.data.QQPropertiesData;
import tw.com.velrenia.data.WeiboPropertiesData;

public class MelriDorAccountProvider extends ContentProvider
{
    /**
     * Maps paths under the account authority to codes 1 to 9; an unknown URI gives NO_MATCH (-1),
     * which matches no case in any switch.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Static and set only by onCreate; findAccount throws NullPointerException if it runs before
     * that.
     */
    private static AccountManager accountManager = null;

    /**
     * Names the key each matchesOption check expects; INVALID matches no key, so it always yields
     * false.
     */
    private enum AccountOption
    {
        INVALID, GENERAL, ULTIMA, FACEBOOK, FACEBOOK_V20141007, WEIBO, QQ, COMMUNITY
    }

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Codes: 1 membership, 2 general properties, 3 ultima presence flag, 4 ultima properties,
        // and 5 to 9 the social and community login options; the numbers do not follow
        // registration order (8 precedes 6).
        uriMatcher.addURI("com.quaravel.account", "me/membership", 1);
        uriMatcher.addURI("com.quaravel.account", "me/properties", 2);
        uriMatcher.addURI("com.quaravel.account", "me/features/ultima", 3);
        uriMatcher.addURI("com.quaravel.account", "me/features/ultima/properties", 4);
        uriMatcher.addURI("com.quaravel.account", "me/account/facebook/properties", 5);
        uriMatcher.addURI("com.quaravel.account", "me/account/facebookv20141007/properties", 8);
        uriMatcher.addURI("com.quaravel.account", "me/account/weibo/properties", 6);
        uriMatcher.addURI("com.quaravel.account", "me/account/qq/properties", 7);
        uriMatcher.addURI("com.quaravel.account", "me/account/community/properties", 9);
    }

    /**
     * Accepts values only when they hold exactly one entry and that entry is the option's key. For
     * example, a single com.quaravel.account.options.qq entry matches QQ, but the same key plus
     * any second key fails. A null values argument throws NullPointerException at size().
     */
    private boolean matchesOption(ContentValues values, AccountOption option)
    {
        if (values.size() == 1)
        {
            if (option == AccountOption.GENERAL && values.containsKey("com.quaravel.account.properties"))
                return true;
            else if (option == AccountOption.ULTIMA && values.containsKey("com.quaravel.account.features.ultima.properties"))
                return true;
            else if (option == AccountOption.FACEBOOK && values.containsKey("com.quaravel.account.options.facebook"))
                return true;
            else if (option == AccountOption.FACEBOOK_V20141007 && values.containsKey("com.quaravel.account.options.facebookv20141007"))
                return true;
            else if (option == AccountOption.WEIBO && values.containsKey("com.quaravel.account.options.weibo"))
                return true;
            else if (option == AccountOption.QQ && values.containsKey("com.quaravel.account.options.qq"))
                return true;
            else if (option == AccountOption.COMMUNITY && values.containsKey("com.quaravel.account.options.community"))
                return true;
        }

        return false;
    }

    /**
     * Takes the first account of this type and ignores any others; returns null when none exist,
     * which turns every operation into a no-op.
     */
    private Account findAccount()
    {
        Account[] accounts = accountManager.getAccountsByType("com.quaravel.wsfms");
        return (accounts != null && accounts.length > 0) ? accounts[0] : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        Account account = findAccount();

        if (account != null)
        {
            // Only the option URIs 5 to 9 can be deleted. Setting user data to null clears the
            // key, and 1 is returned even if nothing was stored. Other URIs, or no account, return
            // 0.
            switch (uriMatcher.match(uri))
            {
                case 5:
                    accountManager.setUserData(account, "com.quaravel.account.options.facebook", null);
                    return 1;
                case 8:
                    accountManager.setUserData(account, "com.quaravel.account.options.facebookv20141007", null);
                    return 1;
                case 6:
                    accountManager.setUserData(account, "com.quaravel.account.options.weibo", null);
                    return 1;
                case 7:
                    accountManager.setUserData(account, "com.quaravel.account.options.qq", null);
                    return 1;
                case 9:
                    accountManager.setUserData(account, "com.quaravel.account.options.community", null);
                    return 1;
            }
        }

        return 0;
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
        Account account = findAccount();

        if (account != null)
        {
            // Insert accepts only the option URIs 5 to 9 and returns the given uri on success. A
            // missing account, unknown URI, failed key check or null value returns null.
            switch (uriMatcher.match(uri))
            {
                case 5:
                    // matchesOption rejects values with extra keys, so such a request falls to
                    // break and insert returns null.
                    if (matchesOption(values, AccountOption.FACEBOOK))
                    {
                        // getAsString converts a non-string value with toString; only a null value
                        // skips storing.
                        String data = values.getAsString("com.quaravel.account.options.facebook");

                        if (data != null)
                        {
                            Yaml mapper = new Yaml();
                            FacebookPropertiesData facebook;

                            // Yaml.load returns Object. If the document does not produce a
                            // FacebookPropertiesData, the cast throws ClassCastException out of
                            // insert; malformed YAML throws from load itself.
                            facebook = (FacebookPropertiesData) mapper.load(data);
                            // The stored text is the re-dumped object, not the caller's string, so
                            // its formatting can differ from the input.
                            accountManager.setUserData(account, "com.quaravel.account.options.facebook", mapper.dump(facebook));

                            // Returns the request uri itself rather than a row-specific uri.
                            return uri;
                        }
                    }
                    break;
                case 8:
                    if (matchesOption(values, AccountOption.FACEBOOK_V20141007))
                    {
                        String data = values.getAsString("com.quaravel.account.options.facebookv20141007");

                        if (data != null)
                        {
                            Yaml mapper = new Yaml();
                            FacebookPropertiesDatav20141007 facebook;

                            // Same parse, cast and re-dump as the Facebook case, using the
                            // v20141007 type.
                            facebook = (FacebookPropertiesDatav20141007) mapper.load(data);
                            accountManager.setUserData(account, "com.quaravel.account.options.facebookv20141007", mapper.dump(facebook));

                            return uri;
                        }
                    }
                    break;
                case 6:
                    if (matchesOption(values, AccountOption.WEIBO))
                    {
                        String data = values.getAsString("com.quaravel.account.options.weibo");

                        if (data != null)
                        {
                            Yaml mapper = new Yaml();
                            WeiboPropertiesData weibo;

                            // Same round trip through YAML, cast to WeiboPropertiesData.
                            weibo = (WeiboPropertiesData) mapper.load(data);
                            accountManager.setUserData(account, "com.quaravel.account.options.weibo", mapper.dump(weibo));

                            return uri;
                        }
                    }
                    break;
                case 7:
                    if (matchesOption(values, AccountOption.QQ))
                    {
                        String data = values.getAsString("com.quaravel.account.options.qq");

                        if (data != null)
                        {
                            Yaml mapper = new Yaml();
                            QQPropertiesData qq;

                            // Same round trip through YAML, cast to QQPropertiesData.
                            qq = (QQPropertiesData) mapper.load(data);
                            accountManager.setUserData(account, "com.quaravel.account.options.qq", mapper.dump(qq));

                            return uri;
                        }
                    }
                    break;
                case 9:
                    if (matchesOption(values, AccountOption.COMMUNITY))
                    {
                        String data = values.getAsString("com.quaravel.account.options.community");

                        if (data != null)
                        {
                            Yaml mapper = new Yaml();
                            CommunityLoginData community;

                            // Same round trip through YAML, cast to CommunityLoginData.
                            community = (CommunityLoginData) mapper.load(data);
                            accountManager.setUserData(account, "com.quaravel.account.options.community", mapper.dump(community));

                            return uri;
                        }
                    }
                    break;
            }
        }

        return null;
    }

    @Override
    public boolean onCreate()
    {
        // Stores the manager in the static field that all later calls use; returning true reports
        // successful creation.
        accountManager = AccountManager.get(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // One column named value and at most one row. The cursor is returned even when empty, so
        // callers check its count rather than null.
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"}, 1);
        Account account = findAccount();

        if (account != null)
        {
            switch (uriMatcher.match(uri))
            {
                case 1:
                    // Reads return the stored string as-is; a missing key, missing account or
                    // unknown URI yields an empty cursor.
                    String membership = accountManager.getUserData(account, "com.quaravel.account.membership");
                    if (membership != null)
                        cursor.newRow().add(membership);
                    break;
                case 2:
                    String properties = accountManager.getUserData(account, "com.quaravel.account.properties");
                    if (properties != null)
                        cursor.newRow().add(properties);
                    break;
                case 3:
                    String ultima = accountManager.getUserData(account, "com.quaravel.account.features.ultima.properties");
                    // Code 3 only reports whether ultima properties exist: the row holds the
                    // integer 1, never the text, which code 4 returns.
                    if (ultima != null)
                        cursor.newRow().add(1);
                    break;
                case 4:
                    String ultimaPrefs = accountManager.getUserData(account, "com.quaravel.account.features.ultima.properties");
                    if (ultimaPrefs != null)
                        cursor.newRow().add(ultimaPrefs);
                    break;
                case 5:
                    String facebookPrefs = accountManager.getUserData(account, "com.quaravel.account.options.facebook");
                    if (facebookPrefs != null)
                        cursor.newRow().add(facebookPrefs);
                    break;
                case 8:
                    String facebookPrefs20141007 = accountManager.getUserData(account, "com.quaravel.account.options.facebookv20141007");
                    if (facebookPrefs20141007 != null)
                        cursor.newRow().add(facebookPrefs20141007);
                    break;
                case 6:
                    String weiboPrefs = accountManager.getUserData(account, "com.quaravel.account.options.weibo");
                    if (weiboPrefs != null)
                        cursor.newRow().add(weiboPrefs);
                    break;
                case 7:
                    String qqPrefs = accountManager.getUserData(account, "com.quaravel.account.options.qq");
                    if (qqPrefs != null)
                        cursor.newRow().add(qqPrefs);
                    break;
                case 9:
                    String communityPrefs = accountManager.getUserData(account, "com.quaravel.account.options.community");
                    if (communityPrefs != null)
                        cursor.newRow().add(communityPrefs);
                    break;
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        Account account = findAccount();

        if (account != null)
        {
            // Update covers codes 2 and 4 to 9 and stores the string without parsing it, unlike
            // insert; codes 1 and 3 are read-only here.
            switch (uriMatcher.match(uri))
            {
                case 2:
                    if (matchesOption(values, AccountOption.GENERAL))
                    {
                        // matchesOption has confirmed the key exists, but a key mapped to null
                        // still fails this check and the method returns 0.
                        String json = values.getAsString("com.quaravel.account.properties");
                        if (json != null)
                        {
                            // Overwrites any earlier value for this key; 1 reports the single
                            // updated item.
                            accountManager.setUserData(account, "com.quaravel.account.properties", json);
                            return 1;
                        }
                    }
                    break;
                case 4:
                    if (matchesOption(values, AccountOption.ULTIMA))
                    {
                        String json = values.getAsString("com.quaravel.account.features.ultima.properties");
                        if (json != null)
                        {
                            accountManager.setUserData(account, "com.quaravel.account.features.ultima.properties", json);
                            return 1;
                        }
                    }
                    break;
                case 5:
                    if (matchesOption(values, AccountOption.FACEBOOK))
                    {
                        String json = values.getAsString("com.quaravel.account.options.facebook");
                        if (json != null)
                        {
                            accountManager.setUserData(account, "com.quaravel.account.options.facebook", json);

                            return 1;
                        }
                    }
                    break;
                case 8:
                    if (matchesOption(values, AccountOption.FACEBOOK_V20141007))
                    {
                        String json = values.getAsString("com.quaravel.account.options.facebookv20141007");
                        if (json != null)
                        {
                            accountManager.setUserData(account, "com.quaravel.account.options.facebookv20141007", json);

                            return 1;
                        }
                    }
                    break;
                case 6:
                    if (matchesOption(values, AccountOption.WEIBO))
                    {
                        String json = values.getAsString("com.quaravel.account.options.weibo");
                        if (json != null)
                        {
                            accountManager.setUserData(account, "com.quaravel.account.options.weibo", json);

                            return 1;
                        }
                    }
                    break;
                case 7:
                    if (matchesOption(values, AccountOption.QQ))
                    {
                        String json = values.getAsString("com.quaravel.account.options.qq");
                        if (json != null)
                        {
                            accountManager.setUserData(account, "com.quaravel.account.options.qq", json);

                            return 1;
                        }
                    }
                    break;
                // The last case has no break; control still leaves the switch and reaches return 0
                // when the checks fail.
                case 9:
                    if (matchesOption(values, AccountOption.COMMUNITY))
                    {
                        String json = values.getAsString("com.quaravel.account.options.community");
                        if (json != null)
                        {
                            accountManager.setUserData(account, "com.quaravel.account.options.community", json);

                            return 1;
                        }
                    }
            }
        }

        // Reached with no account, an unknown or read-only URI, a failed key check or a null
        // value.
        return 0;
    }
}
