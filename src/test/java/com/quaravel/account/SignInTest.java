/*
 * Robolectric tests of the sign-in flows against the server that AppHost.server() starts once per
 * JVM. Each test binds a new authenticator through its service, builds
 * MelriDorAccountAuthenticatorActivity from the intent that addAccount or confirmCredentials
 * returns, and lets the request thread finish. It then checks dialogs, toasts, the activity result
 * and the account data in AccountManager. The server keeps its users across tests, so names come
 * from a shared counter, and each test that changes a server switch or stops the server restores
 * it in a finally block.
 */
package com.quaravel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravel.services.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;
import tw.com.velrenia.data.ProfileSummaryData;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Shared across tests so every generated name is new to the server, which keeps users from
     * earlier tests.
     */
    private static final AtomicInteger names = new AtomicInteger();
    private static final String TYPE = "com.quaravel.wsfms";
    private static final String ULTIMA = "com.quaravel.account.feature.ultima";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accountManager = AccountManager.get(context);
    private StandInServer server;
    private MelriDorAccountAuthenticator authenticator;

    /**
     * Robolectric gives each test a new application but static fields survive, so before every
     * test the authenticator is bound again and the POI provider's static database helper is
     * reset.
     */
    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        authenticator = AppHost.bindAuthenticator();
        AppHost.setUpPoiStorage(context);
    }

    private static String newName(String kind) {
        return kind + names.incrementAndGet() + "@test.example";
    }

    /**
     * Registers the name on the server with password1, the full name Full plus the kind, and the
     * validated flag, so a login succeeds at once; for kind form, the hello toast later shows Full
     * form.
     */
    private String validatedUser(String kind) {
        String name = newName(kind);
        server.signIn.addUser(name, "password1", "Full " + kind, true);
        return name;
    }

    /**
     * An empty features array is passed as null, so the intent carries a feature extra only when a
     * test names one.
     */
    private Intent addAccountIntent(Bundle options, String... features) {
        return authenticator.addAccount(null, TYPE, null, features.length == 0 ? null : features, options).getParcelable(AccountManager.KEY_INTENT);
    }

    private static Bundle credentials(String email, String password, String fullname) {
        Bundle options = new Bundle();
        options.putString("com.quaravel.account.field.email", email);
        options.putString("com.quaravel.account.field.password", password);
        options.putString("com.quaravel.account.field.fullname", fullname);
        return options;
    }

    /**
     * Adds the membership the ultima flow checks and a fixed app ID; a null membership is put as a
     * null string extra.
     */
    private static Bundle ultima(Bundle options, String membership) {
        options.putString("com.quaravel.account.membership", membership);
        options.putString("com.quaravel.com.wsfms.appID", "app-7");
        return options;
    }

    /**
     * setup drives the activity through create, start and resume, which may start a request
     * thread; awaitRequests waits for that thread and delivers what it posted.
     */
    private MelriDorAccountAuthenticatorActivity run(Intent intent) throws Exception {
        MelriDorAccountAuthenticatorActivity activity = Robolectric.buildActivity(MelriDorAccountAuthenticatorActivity.class, intent).setup().get();
        AppHost.awaitRequests(activity);
        return activity;
    }

    /**
     * Fills the form and presses save as the button would, then waits for the request and its
     * result.
     */
    private void submit(MelriDorAccountAuthenticatorActivity activity, String username, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.melridor_goose_username)).setText(username);
        ((EditText) activity.findViewById(R.id.melridor_goose_password)).setText(password);
        activity.onSaveClick(null);
        AppHost.awaitRequests(activity);
    }

    /**
     * Reads the body text of the most recent dialog.
     */
    private static String latestDialogMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling after the click runs whatever the handler posted, such as finishing the activity or
     * starting another request.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String data(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    @Test
    public void formSignsInAndAddsTheAccount() throws Exception {
        String name = validatedUser("form");
        MelriDorAccountAuthenticatorActivity activity = run(addAccountIntent(new Bundle()));
        submit(activity, name, "short");
        // The short password is rejected with the message from its string resource.
        assertEquals(context.getString(R.string.melridor_goose_reg_error_message_goose_password_too_short), latestDialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse("the form stays for another try", activity.isFinishing());
        // Robolectric prepares a managed dialog only when it first makes it: a second form shows the other message.
        submit(run(addAccountIntent(new Bundle())), "short", "password1");
        assertEquals(context.getString(R.string.melridor_goose_reg_error_message_goose_username_too_short), latestDialogMessage());

        // Valid credentials on the first form sign in and add the account with its password, full
        // membership and the profile stored as YAML.
        submit(activity, name, "password1");
        Account account = new Account(name, TYPE);
        assertEquals("password1", accountManager.getPassword(account));
        assertEquals("com.quaravel.account.membership.full", data(account, "com.quaravel.account.membership"));
        // The properties load back as ProfileSummaryData through the type tag in the YAML.
        ProfileSummaryData profile = (ProfileSummaryData) new Yaml().load(data(account, "com.quaravel.account.properties"));
        assertEquals(name, profile.goose.username);
        // The greeting joins the head string, the server's full name Full form and the tail
        // string.
        assertEquals(context.getString(R.string.melridor_goose_hello_head) + "Full form" + context.getString(R.string.melridor_goose_hello_tail), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(name, shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void formShowsTheServersRefusals() throws Exception {
        String name = validatedUser("refused");
        MelriDorAccountAuthenticatorActivity activity = run(addAccountIntent(new Bundle()));
        // A wrong password shows the server's refusal text verbatim.
        submit(activity, name, "wrong-password");
        assertEquals("Incorrect user name or password.", latestDialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse("Retry keeps the form", activity.isFinishing());

        String newcomer = newName("newcomer");
        ((EditText) activity.findViewById(R.id.melridor_goose_fullname)).setText("New Comer");
        // An unknown name with a full name registers a new user, and the server's answer asks for
        // mailbox validation, with the full name inside the prompt.
        submit(activity, newcomer, "password2");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.melridor_goose_prompt_validate_emailbox_head) + "New Comer"
                + context.getString(R.string.melridor_goose_prompt_validate_emailbox_tail), latestDialogMessage());
        // No account exists while the prompt is open; it is added with the entered password only
        // once the prompt is dismissed.
        assertEquals(0, accountManager.getAccountsByType(TYPE).length);
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("password2", accountManager.getPassword(new Account(newcomer, TYPE)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Opens a confirm-credentials form for the validated user; stopping the server before
        // submitting makes the request fail.
        activity = run(new Intent(context, MelriDorAccountAuthenticatorActivity.class).putExtra("gooseConfirmCredentials", true).putExtra("gooseUsername", name));
        server.stop();
        try {
            submit(activity, name, "password1");
        } finally {
            // Restarted in finally because every later test in the JVM shares this server.
            server.start("stubs/standin.p12");
        }
        // A failed connection shows the network error resource rather than a server message.
        assertEquals(context.getString(R.string.network_error_exception), latestDialogMessage());
    }

    @Test
    public void formCancelAndLinks() throws Exception {
        MelriDorAccountAuthenticatorActivity activity = run(addAccountIntent(new Bundle()));
        // The forgot-password link opens a VIEW intent on a fixed URL.
        activity.findViewById(R.id.melridor_goose_forget_password).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.cloudservice.example/welcome/forget", started.getDataString());
        activity.findViewById(R.id.melridor_what_is_melridor_cloud_services).performClick();
        assertEquals("http://www.cloudservice.example/about/service", shadowOf(activity).getNextStartedActivity().getDataString());
        // Cancel finishes the activity with RESULT_CANCELED.
        activity.onCancelClick(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void loginTypesWithoutTheForm() throws Exception {
        String name = validatedUser("typed");
        Bundle options = credentials(name, "password1", "");
        // LoginType 1 signs in straight from the options without inflating the form, so
        // usernameField stays null.
        options.putInt("LoginType", 1);
        MelriDorAccountAuthenticatorActivity activity = run(addAccountIntent(options));
        assertNull("no form", activity.usernameField);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Removed between runs because a second account of the type is refused, as
        // secondAccountIsRefused shows.
        accountManager.removeAccountExplicitly(new Account(name, TYPE));
        options.remove("com.quaravel.account.field.fullname");
        activity = run(addAccountIntent(options));
        assertEquals("the full name may be left out", Activity.RESULT_OK, shadowOf(activity).getResultCode());
        accountManager.removeAccountExplicitly(new Account(name, TYPE));

        // When login answers come without a body, the activity gets no profile, shows the
        // mailbox-validation message as both a dialog and a toast, and adds no account.
        server.signIn.loginsWithoutBody = true;
        try {
            activity = run(addAccountIntent(options));
        } finally {
            server.signIn.loginsWithoutBody = false;
        }
        assertEquals("an answer without a profile", context.getString(R.string.melridor_goose_emailbox_need_validation), latestDialogMessage());
        assertEquals(context.getString(R.string.melridor_goose_emailbox_need_validation), ShadowToast.getTextOfLatestToast());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, accountManager.getAccountsByType(TYPE).length);

        // A name the server does not know gets the refusal text.
        options = credentials(newName("unknown"), "password1", "");
        options.putInt("LoginType", 1);
        activity = run(addAccountIntent(options));
        assertEquals("Incorrect user name or password.", latestDialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue("without the form, Cancel ends the activity", activity.isFinishing());

        String registered = newName("registered");
        options = credentials(registered, "password1", "Registered");
        // LoginType 0 registers the user: a success dialog appears and the result intent carries
        // isSuccess, but no account is added.
        options.putInt("LoginType", 0);
        activity = run(addAccountIntent(options));
        assertEquals(context.getString(R.string.reg_success), latestDialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isSuccess", false));
        assertEquals(0, accountManager.getAccountsByType(TYPE).length);

        server.signIn.addUser(registered.replace("registered", "default"), "password1", "Default", true);
        activity = run(addAccountIntent(credentials(registered.replace("registered", "default"), "password1", "")));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, accountManager.getAccountsByType(TYPE).length);
    }

    @Test
    public void slowAnswersAndOpenPromptsKeepTheActivity() throws Exception {
        String name = validatedUser("slow");
        Bundle options = credentials(name, "password1", "");
        options.putInt("LoginType", 1);
        MelriDorAccountAuthenticatorActivity activity;
        // While this thread holds server.signIn's monitor, the login answer is held back, so three
        // seconds of main-looper time pass without the activity finishing; once the monitor is
        // released, awaitRequests collects the OK result.
        synchronized (server.signIn) {
            activity = Robolectric.buildActivity(MelriDorAccountAuthenticatorActivity.class, addAccountIntent(options)).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse("the answer is still awaited", activity.isFinishing());
        }
        AppHost.awaitRequests(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Removed so the next addAccount is not refused as a second account.
        accountManager.removeAccountExplicitly(new Account(name, TYPE));

        // A non-ASCII full name, which must come back unchanged in the mailbox prompt.
        String fullname = "\u738b\u5c0f\u660e";
        activity = run(addAccountIntent(credentials(newName("newcomer"), "password1", fullname)));
        // Three seconds pass without a click, and the prompt still holds the activity open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("the mailbox prompt waits for its OK", activity.isFinishing());
        assertEquals("the full name goes out as UTF-8", context.getString(R.string.melridor_goose_prompt_validate_emailbox_head) + fullname
                + context.getString(R.string.melridor_goose_prompt_validate_emailbox_tail), latestDialogMessage());
        // Only the negative click ends the prompt, after which the activity finishes with
        // RESULT_OK.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void socialOptionsSignInAndAreStored() throws Exception {
        String uid = "uid" + names.incrementAndGet();
        // Each row holds an option key, its tagged YAML with gid 0 and the run's uid, and the
        // prefix of the account name that results.
        String[][] kinds = {
            {"com.quaravel.account.options.facebook", "!!tw.com.velrenia.data.FacebookPropertiesData {gid: '0', facebookID: " + uid + ", facebookAccessToken: tok}", "facebook"},
            {"com.quaravel.account.options.facebookv20141007", "!!tw.com.velrenia.data.FacebookPropertiesDatav20141007 {gid: '0', facebookID: " + uid + ", facebookAccessToken: tok, serviceProviderID: facebook2}", "facebook2"},
            {"com.quaravel.account.options.weibo", "!!tw.com.velrenia.data.WeiboPropertiesData {gid: '0', serviceUID: " + uid + ", serviceAccessToken: tok, serviceProviderID: weibo}", "weibo"},
            {"com.quaravel.account.options.qq", "!!tw.com.velrenia.data.QQPropertiesData {gid: '0', serviceUID: " + uid + ", serviceAccessToken: tok, serviceProviderID: qq}", "qq"},
            {"com.quaravel.account.options.community", "!!tw.com.velrenia.data.CommunityLoginData {gid: '0', serviceUID: " + uid + ", serviceAccessToken: tok, serviceProviderID: community}", "community"},
        };
        for (String[] kind : kinds) {
            Bundle options = new Bundle();
            options.putString(kind[0], kind[1]);
            MelriDorAccountAuthenticatorActivity activity = run(addAccountIntent(options));
            assertEquals(kind[2], Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Account account = new Account(kind[2] + "." + uid + "@social.provider.example", TYPE);
            ProfileSummaryData profile = (ProfileSummaryData) new Yaml().load(data(account, "com.quaravel.account.properties"));
            String stored = data(account, kind[0]);
            // The stored option has its gid replaced with the one from the returned profile.
            assertTrue(kind[2] + ": " + stored, stored.contains("gid: '" + profile.gid + "'"));
            // Social accounts keep no password, yet getAuthToken still returns a token for them.
            assertNull(accountManager.getPassword(account));
            assertNotNull(authenticator.getAuthToken(null, account, "", null).getString(AccountManager.KEY_AUTHTOKEN));
            // Removed so the next kind is not refused as a second account.
            accountManager.removeAccountExplicitly(account);
        }

        Bundle options = new Bundle();
        // An empty service UID fails the parameter check, which shows a toast and finishes the
        // activity.
        options.putString("com.quaravel.account.options.qq", "!!tw.com.velrenia.data.QQPropertiesData {gid: '0', serviceUID: '', serviceAccessToken: tok, serviceProviderID: qq}");
        MelriDorAccountAuthenticatorActivity activity = run(addAccountIntent(options));
        assertEquals(context.getString(R.string.melridor_goose_add_account_validate_param_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The membership value gold, given with the ultima feature, ends in RESULT_CANCELED and no
        // account.
        options = ultima(new Bundle(), "com.quaravel.account.membership.gold");
        options.putString("com.quaravel.account.options.weibo", kinds[2][1]);
        activity = run(addAccountIntent(options, ULTIMA));
        assertTrue("a wrong membership is refused", activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, accountManager.getAccountsByType(TYPE).length);
    }

    @Test
    public void confirmCredentialsThroughTheActivity() throws Exception {
        String name = validatedUser("confirm");
        Account account = new Account(name, TYPE);
        accountManager.addAccountExplicitly(account, "old-password", null);
        // The prompt intent from confirmCredentials opens the form with the username field
        // disabled, so only the password is entered.
        MelriDorAccountAuthenticatorActivity activity = run(authenticator.confirmCredentials(null, account, null).getParcelable(AccountManager.KEY_INTENT));
        assertFalse(activity.usernameField.isEnabled());
        ((EditText) activity.findViewById(R.id.melridor_goose_password)).setText("password1");
        activity.onSaveClick(null);
        AppHost.awaitRequests(activity);
        // The correct password replaces the stored old one, and the result says true.
        assertEquals("password1", accountManager.getPassword(account));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(AccountManager.KEY_BOOLEAN_RESULT, false));
    }

    @Test
    public void ultimaTrialCreatesARestrictedAccount() throws Exception {
        // Restricted membership with the ultima feature and no credentials creates a trial account
        // by itself, with no form input.
        MelriDorAccountAuthenticatorActivity activity = run(addAccountIntent(ultima(new Bundle(), "com.quaravel.account.membership.restricted"), ULTIMA));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Account account = accountManager.getAccountsByType(TYPE)[0];
        assertEquals("com.quaravel.account.membership.restricted", data(account, "com.quaravel.account.membership"));
        String ultimaProperties = data(account, "com.quaravel.account.features.ultima.properties");
        // The ultima properties hold the server's JSON, including the snaplx key and no password.
        assertTrue(ultimaProperties.contains("\"snaplx\""));
        assertFalse(ultimaProperties.contains("password"));
        assertTrue("the trial user can sign in", authenticator.getAuthToken(null, account, "", null).getString(AccountManager.KEY_AUTHTOKEN).startsWith("session="));
        accountManager.removeAccountExplicitly(account);

        // Makes the server leave snaplx out of its answer; the set is cleared in finally so later
        // trials get the key again.
        server.signIn.omittedUltimaKeys.add("snaplx");
        try {
            activity = run(addAccountIntent(ultima(new Bundle(), null), ULTIMA));
            // With a null membership, the test starts the trial by pressing the
            // create-restricted-account button handler directly.
            activity.onButtonCreateRestrictedAccountForUltimaTrialClick(null);
            AppHost.awaitRequests(activity);
        } finally {
            server.signIn.omittedUltimaKeys.clear();
        }
        // The answer missing snaplx fails validation, giving a toast, RESULT_CANCELED and no
        // account.
        assertEquals(context.getString(R.string.melridor_toast_server_resp_data_validation_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, accountManager.getAccountsByType(TYPE).length);
    }

    /**
     * Checks the outcome of a successful ultima subscription: RESULT_OK with the account name,
     * full membership, and ultima properties holding the motd key.
     */
    private void assertUltimaMember(Account account, MelriDorAccountAuthenticatorActivity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(account.name, shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.quaravel.account.membership.full", data(account, "com.quaravel.account.membership"));
        assertTrue(data(account, "com.quaravel.account.features.ultima.properties").contains("\"motd\""));
    }

    @Test
    public void ultimaSubscriptionForExistingAndNewFullAccounts() throws Exception {
        String existing = validatedUser("existing");
        Account account = new Account(existing, TYPE);
        accountManager.addAccountExplicitly(account, "password1", null);
        accountManager.setUserData(account, "com.quaravel.account.membership", "com.quaravel.account.membership.full");
        // An existing full account without ultima properties is subscribed with no credentials in
        // the options.
        assertUltimaMember(account, run(addAccountIntent(ultima(new Bundle(), "com.quaravel.account.membership.full"), ULTIMA)));

        // The same request again finds that account now holding ultima properties and is refused
        // with the one-account toast.
        MelriDorAccountAuthenticatorActivity activity = run(addAccountIntent(ultima(new Bundle(), "com.quaravel.account.membership.full"), ULTIMA));
        assertEquals("a full account that has ultima properties is refused",
                context.getString(R.string.melridor_toast_only_one_goose_account_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        accountManager.removeAccountExplicitly(account);

        String fresh = validatedUser("fresh");
        // With no account present, credentials in the options sign a new full user in and
        // subscribe it.
        assertUltimaMember(new Account(fresh, TYPE),
                run(addAccountIntent(ultima(credentials(fresh, "password1", ""), "com.quaravel.account.membership.full"), ULTIMA)));
    }

    @Test
    public void ultimaSubscriptionReplacesARestrictedAccount() throws Exception {
        Account restricted = new Account(validatedUser("restricted"), TYPE);
        accountManager.addAccountExplicitly(restricted, "password1", null);
        accountManager.setUserData(restricted, "com.quaravel.account.membership", "com.quaravel.account.membership.restricted");
        // Sets a non-zero FP_TIMESTAMP, which is checked below to be reset to 0 once the account
        // is replaced.
        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("FP_TIMESTAMP", "9").commit();

        String full = validatedUser("upgraded");
        assertUltimaMember(new Account(full, TYPE),
                run(addAccountIntent(ultima(credentials(full, "password1", ""), "com.quaravel.account.membership.full"), ULTIMA)));
        // The restricted account is replaced rather than kept beside the new one.
        assertEquals(1, accountManager.getAccountsByType(TYPE).length);
        assertEquals("another user's cached POI data is dropped", "0",
                context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getString("FP_TIMESTAMP", null));
    }

    @Test
    public void secondAccountIsRefused() throws Exception {
        Account account = new Account(validatedUser("first"), TYPE);
        accountManager.addAccountExplicitly(account, "password1", null);
        accountManager.setUserData(account, "com.quaravel.account.membership", "com.quaravel.account.membership.full");
        // An existing account makes the addAccount activity refuse at once, with a toast and
        // RESULT_CANCELED, before any form is built.
        MelriDorAccountAuthenticatorActivity activity = run(addAccountIntent(new Bundle()));
        assertEquals(context.getString(R.string.melridor_toast_only_one_goose_account_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(activity.usernameField);
    }

    @Test
    public void authTokenAndCredentialChecks() throws Exception {
        Account account = new Account(validatedUser("token"), TYPE);
        accountManager.addAccountExplicitly(account, "password1", null);
        // getAuthToken signs in with the stored password and returns a token starting with
        // session=, together with the account type.
        Bundle result = authenticator.getAuthToken(null, account, "", null);
        assertTrue(result.getString(AccountManager.KEY_AUTHTOKEN).startsWith("session="));
        assertEquals(TYPE, result.getString(AccountManager.KEY_ACCOUNT_TYPE));

        Bundle password = new Bundle();
        password.putString(AccountManager.KEY_PASSWORD, "password1");
        // A correct password in the options confirms at once, returning a boolean result instead
        // of a prompt.
        assertTrue(authenticator.confirmCredentials(null, account, password).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

        accountManager.setPassword(account, "wrong-password");
        // A wrong stored password yields no token; instead the result holds the server's status
        // 403 and its message under the authenticator's result keys.
        result = authenticator.getAuthToken(null, account, "", null);
        assertNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(403, result.getInt("com.quaravel.wsfms.auth.result.httpStatusCode"));
        assertEquals("Incorrect user name or password.", result.getString("com.quaravel.wsfms.auth.result.detailMessage"));
        password.putString(AccountManager.KEY_PASSWORD, "wrong-password");
        assertNotNull("a refused password falls through to the prompt",
                authenticator.confirmCredentials(null, account, password).getParcelable(AccountManager.KEY_INTENT));
    }
}
