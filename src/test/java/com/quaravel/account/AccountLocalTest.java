/*
 * Robolectric tests of the account authenticator, its service, the account content provider and
 * ServiceUrls, all run without any server. Accounts are added straight into Robolectric's
 * AccountManager and the authenticator's methods are called directly. The provider is reached
 * through the ContentResolver with ServiceUrls URIs, and results are read back from the account's
 * user data. ServiceUrls holds its chosen environment in a static field that outlives each test,
 * so resetEnvironment restores it after every test and is also called mid-test to force a new
 * lookup. SelectEnvironmentProvider answers that lookup as another installed package would.
 */
package com.quaravel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.quaravel.environment.ServiceUrls;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AccountLocalTest {

    /**
     * Robolectric builds a new application for each test, so the AccountManager, preferences and
     * providers reached through this context start empty; the first null in
     * accountProviderQueriesTheStoredValues relies on that.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accountManager = AccountManager.get(context);

    /**
     * Adds an account of the authenticator's type with password1; a null membership leaves the
     * membership key unset, which is what lets the constructor test tell a bare account from a
     * restricted one.
     */
    private Account addAccount(String name, String membership) {
        Account account = new Account(name, "com.quaravel.wsfms");
        accountManager.addAccountExplicitly(account, "password1", null);
        if (membership != null) accountManager.setUserData(account, "com.quaravel.account.membership", membership);
        return account;
    }

    /**
     * Returns column 0 of the first row, or null when the cursor has no rows, which is how the
     * provider answers for a key with no stored value.
     */
    private String queryValue(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        return cursor.moveToFirst() ? cursor.getString(0) : null;
    }

    @After
    public void resetEnvironment() throws Exception {
        // Reaches ServiceUrls' private static environment field by reflection and sets it to the
        // constant named none, looked up by name on the field's own enum type through a raw
        // Enum.valueOf; the next ServiceUrls getter then chooses the environment again.
        Field field = ServiceUrls.class.getDeclaredField("environment");
        field.setAccessible(true);
        field.set(null, Enum.valueOf((Class) field.getType(), "none"));
    }

    @Test
    public void serviceStoresImapDevModeOnlyWithTheExtra() {
        SharedPreferences prefs = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        // Without extras the service stores nothing, so the preference key must be absent rather
        // than merely false.
        Robolectric.buildService(MelriDorAccountAuthenticatorService.class, new Intent()).create().startCommand(0, 1);
        assertFalse(prefs.contains("IMAP_DEV_MODE"));

        Intent intent = new Intent().putExtra("com.quaravel.imap", true).putExtra("com.quaravel.imap.server", "https://imap.test");
        // A second start carrying the imap flag and a server URL writes both values into the
        // PREFERENCES file.
        Robolectric.buildService(MelriDorAccountAuthenticatorService.class, intent).create().startCommand(0, 2);
        assertTrue(prefs.getBoolean("IMAP_DEV_MODE", false));
        assertEquals("https://imap.test", prefs.getString("IMAP_DEV_MODE_SERVER_URL_REPLACE", null));
    }

    @Test
    public void constructionGivesFullMembershipOnlyToAccountsWithout() {
        Account bare = addAccount("bare@test.example", null);
        Account restricted = addAccount("restricted@test.example", "com.quaravel.account.membership.restricted");
        // Constructing the authenticator gives full membership to each existing account that has
        // no membership value, and leaves an existing restricted value untouched.
        new MelriDorAccountAuthenticator(context);
        assertEquals("com.quaravel.account.membership.full", accountManager.getUserData(bare, "com.quaravel.account.membership"));
        assertEquals("com.quaravel.account.membership.restricted", accountManager.getUserData(restricted, "com.quaravel.account.membership"));
    }

    @Test
    public void addAccountForwardsTheOptionsToTheLoginActivity() {
        MelriDorAccountAuthenticator authenticator = new MelriDorAccountAuthenticator(context);
        Bundle options = new Bundle();
        options.putString("com.quaravel.account.membership", "com.quaravel.account.membership.full");
        options.putString("com.quaravel.com.wsfms.appID", "app-1");
        options.putBoolean("dropiPOI", true);
        options.putString("com.quaravel.account.options.weibo", "weibo-data");
        options.putString("com.quaravel.account.options.qq", "");
        options.putString("com.quaravel.account.field.email", "user@test.example");
        options.putString("com.quaravel.account.field.password", "");
        options.putString("com.quaravel.account.field.fullname", "");
        // With features given and no LoginType in the options, the intent gets LoginType 3 and the
        // first feature. The option extras are copied across, except that the empty social option
        // and the empty password are dropped while the empty full name is kept.
        Intent intent = authenticator.addAccount(null, "com.quaravel.wsfms", null,
                new String[] {"com.quaravel.account.feature.ultima"}, options).getParcelable(AccountManager.KEY_INTENT);

        assertEquals(MelriDorAccountAuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("LoginType", -1));
        assertEquals("com.quaravel.account.feature.ultima", intent.getStringExtra("com.quaravel.account.feature"));
        assertEquals("com.quaravel.account.membership.full", intent.getStringExtra("com.quaravel.account.membership"));
        assertEquals("app-1", intent.getStringExtra("com.quaravel.com.wsfms.appID"));
        assertTrue(intent.getBooleanExtra("dropiPOI", false));
        assertEquals("weibo-data", intent.getStringExtra("com.quaravel.account.options.weibo"));
        assertFalse(intent.hasExtra("com.quaravel.account.options.qq"));
        assertEquals("user@test.example", intent.getStringExtra("com.quaravel.account.field.email"));
        assertFalse(intent.hasExtra("com.quaravel.account.field.password"));
        assertEquals("", intent.getStringExtra("com.quaravel.account.field.fullname"));

        Bundle loginOnly = new Bundle();
        loginOnly.putInt("LoginType", 1);
        // A LoginType given in the options is passed through as is, and with null features no
        // feature extra is added.
        intent = authenticator.addAccount(null, "com.quaravel.wsfms", null, null, loginOnly).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(1, intent.getIntExtra("LoginType", -1));
        assertFalse(intent.hasExtra("com.quaravel.account.feature"));
    }

    @Test
    public void localAuthenticatorCalls() {
        MelriDorAccountAuthenticator authenticator = new MelriDorAccountAuthenticator(context);
        Account account = addAccount("user@test.example", null);
        // getBoolean defaults to true here, so the assertion passes only when the authenticator
        // really answers false for an account with no ultima properties.
        assertFalse(authenticator.hasFeatures(null, account, new String[] {"com.quaravel.account.feature.ultima"}).getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        // The label is a fixed host name, whatever token type is asked for.
        assertEquals("www.examplenav.example", authenticator.getAuthTokenLabel("any"));
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                authenticator.updateCredentials(null, account, "", null).getInt(AccountManager.KEY_ERROR_CODE));
        // editProperties throws instead of returning an error bundle, unlike updateCredentials
        // above.
        try {
            authenticator.editProperties(null, "com.quaravel.wsfms");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // confirmCredentials with no options returns a prompt intent that marks confirm mode and
        // carries the account name.
        Intent prompt = authenticator.confirmCredentials(null, account, null).getParcelable(AccountManager.KEY_INTENT);
        assertTrue(prompt.getBooleanExtra("gooseConfirmCredentials", false));
        assertEquals("user@test.example", prompt.getStringExtra("gooseUsername"));
    }

    @Test
    public void accountProviderQueriesTheStoredValues() {
        // No account exists yet, so the query yields no rows.
        assertNull(queryValue(ServiceUrls.MEMBERSHIP_URI));
        Account account = addAccount("user@test.example", "com.quaravel.account.membership.full");
        accountManager.setUserData(account, "com.quaravel.account.properties", "props");
        accountManager.setUserData(account, "com.quaravel.account.features.ultima.properties", "{\"gid\":\"1\"}");
        accountManager.setUserData(account, "com.quaravel.account.options.qq", "qq");
        assertEquals("com.quaravel.account.membership.full", queryValue(ServiceUrls.MEMBERSHIP_URI));
        assertEquals("props", queryValue(ServiceUrls.PROPERTIES_URI));
        // The feature URI answers "1" for this account, while the properties URI returns the
        // stored JSON text unchanged.
        assertEquals("1", queryValue(ServiceUrls.ULTIMA_FEATURE_URI));
        assertEquals("{\"gid\":\"1\"}", queryValue(ServiceUrls.ULTIMA_PROPERTIES_URI));
        assertEquals("qq", queryValue(ServiceUrls.QQ_PROPERTIES_URI));
        // The URI whose option key was never set yields null.
        assertNull(queryValue(ServiceUrls.WEIBO_PROPERTIES_URI));
    }

    @Test
    public void accountProviderInsertsUpdatesAndDeletesProperties() {
        ContentResolver resolver = context.getContentResolver();
        Account account = addAccount("user@test.example", "com.quaravel.account.membership.full");

        ContentValues values = new ContentValues();
        values.put("com.quaravel.account.options.facebook",
                "!!tw.com.velrenia.data.FacebookPropertiesData\ngid: '7'\nfacebookID: fb1\nfacebookAccessToken: tok\n");
        // Insert answers with the same URI when the value's key matches it. The stored text is the
        // YAML re-emitted in flow style with its keys sorted, so the provider parses and dumps the
        // value rather than keeping the given string.
        assertEquals(ServiceUrls.FACEBOOK_PROPERTIES_URI, resolver.insert(ServiceUrls.FACEBOOK_PROPERTIES_URI, values));
        assertEquals("!!tw.com.velrenia.data.FacebookPropertiesData {facebookAccessToken: tok, facebookID: fb1,\n  gid: '7'}\n",
                accountManager.getUserData(account, "com.quaravel.account.options.facebook"));
        assertNull("a value under another option's key is refused", resolver.insert(ServiceUrls.WEIBO_PROPERTIES_URI, values));

        values = new ContentValues();
        values.put("com.quaravel.account.options.community", "!!tw.com.velrenia.data.CommunityLoginData {gid: [");
        try {
            // Broken YAML makes insert throw, and the check below shows nothing was written under
            // that key.
            resolver.insert(ServiceUrls.COMMUNITY_PROPERTIES_URI, values);
            fail("an unparsable option is stored");
        } catch (RuntimeException expected) {
        }
        assertNull(accountManager.getUserData(account, "com.quaravel.account.options.community"));

        values = new ContentValues();
        values.put("com.quaravel.account.properties", "new-props");
        // Update returns 1 when the values carry the key belonging to the URI and 0 when they do
        // not, as the second call with the same values shows.
        assertEquals(1, resolver.update(ServiceUrls.PROPERTIES_URI, values, null, null));
        assertEquals(0, resolver.update(ServiceUrls.ULTIMA_PROPERTIES_URI, values, null, null));
        assertEquals("new-props", accountManager.getUserData(account, "com.quaravel.account.properties"));
        values = new ContentValues();
        values.put("com.quaravel.account.features.ultima.properties", "ultima");
        assertEquals(1, resolver.update(ServiceUrls.ULTIMA_PROPERTIES_URI, values, null, null));
        values = new ContentValues();
        values.put("com.quaravel.account.options.weibo", "weibo");
        assertEquals(1, resolver.update(ServiceUrls.WEIBO_PROPERTIES_URI, values, null, null));
        assertEquals("weibo", accountManager.getUserData(account, "com.quaravel.account.options.weibo"));

        // Deleting through the option URIs removes their user data and reports 1 for each, while
        // deleting through PROPERTIES_URI reports 0.
        assertEquals(1, resolver.delete(ServiceUrls.FACEBOOK_PROPERTIES_URI, null, null));
        assertEquals(1, resolver.delete(ServiceUrls.WEIBO_PROPERTIES_URI, null, null));
        assertNull(accountManager.getUserData(account, "com.quaravel.account.options.facebook"));
        assertNull(accountManager.getUserData(account, "com.quaravel.account.options.weibo"));
        assertEquals(0, resolver.delete(ServiceUrls.PROPERTIES_URI, null, null));
    }

    /** The select-environment app, as another package on the device would answer. */
    public static class SelectEnvironmentProvider extends ContentProvider {
        /**
         * Static, so a test can change the answer after the provider is registered; every query
         * reads the current value.
         */
        static String answer;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection and selection and returns one row whose environment column holds
         * the current answer.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"environment"});
            cursor.addRow(new Object[] {answer});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers a package under the select-environment name in Robolectric's PackageManager and a
     * provider at the same authority, so the lookup finds both the package and its answer.
     */
    private void installSelectEnvironment(String answer) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.melridor.selectenvironment";
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        SelectEnvironmentProvider.answer = answer;
        Robolectric.setupContentProvider(SelectEnvironmentProvider.class, "com.melridor.selectenvironment");
    }

    @Test
    public void serviceUrlsFollowTheSelectedEnvironment() throws Exception {
        // With no select-environment package installed, the getters return the default hosts.
        assertEquals("https://wsfms.provider.example", ServiceUrls.getWsfmsUrl(context));
        assertEquals("http://res.provider.example", ServiceUrls.getResourceUrl(context));
        resetEnvironment();

        // A Developer answer selects the dev hosts for every getter.
        installSelectEnvironment("Developer");
        assertEquals("https://accounts.dev.provider.example", ServiceUrls.getAccountsUrl(context));
        assertEquals("https://apiapi.dev.provider.example", ServiceUrls.getApiUrl(context));
        resetEnvironment();
        // After the reset, the next getter asks again and gets Sandbox.
        SelectEnvironmentProvider.answer = "Sandbox";
        assertEquals("https://wsfms.sandbox.provider.example", ServiceUrls.getWsfmsUrl(context));
        // Changing the answer without a reset has no effect, because the first choice stays in the
        // static field until resetEnvironment clears it.
        SelectEnvironmentProvider.answer = "Developer";
        assertEquals("the first answer is kept", "https://wsfms.sandbox.provider.example", ServiceUrls.getWsfmsUrl(context));
    }
}
