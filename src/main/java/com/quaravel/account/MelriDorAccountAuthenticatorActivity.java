/*
 * Runs the add-account and confirm-credentials screens for the app's account type in the system
 * AccountManager. onCreate reads intent extras and validates any social sign-in options. It then
 * picks an AccountAction from the single existing account and the requested feature and
 * membership, and either shows the username/password form or starts a worker through
 * MelriDorAccountAuthenticator with the shared handler. The result handlers (handleProfileResult,
 * handleCreateTrialResult, handleUltimaSubscribeResult) write the account, its membership and
 * YAML-dumped profile data into AccountManager, and finishActivity returns the outcome. Dialogs
 * are built once per id in onCreateDialog and refilled in onPrepareDialog from errorMessageRes,
 * dialogMessage and emailboxMessage, so those fields must be set before each showDialog call.
 */
package com.quaravel.account;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger;

import org.yaml.snakeyaml.Yaml;

import com.quaravel.services.R;

import core.account.result.ResultCodes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.data.CommunityLoginData;
import tw.com.velrenia.data.FacebookPropertiesData;
import tw.com.velrenia.data.FacebookPropertiesDatav20141007;
import tw.com.velrenia.data.GooseSummaryData;
import tw.com.velrenia.data.ProfileSummaryData;
import tw.com.velrenia.data.QQPropertiesData;
import tw.com.velrenia.data.StringMessageData;
import tw.com.velrenia.data.WeiboPropertiesData;

/**
 * ==== AuthActivity ====
 *  [ prompt for username password fullname ]  (create) (update/create)
 *  		|															|
 *  	(cancel)																(done)
 */
public class MelriDorAccountAuthenticatorActivity extends AccountAuthenticatorActivity {

	/**
	 * Static, so one value is shared by all instances; each onCreate overwrites it from the
	 * intent, and it is later handed to startUserTask and startUltimaSubscribe.
	 */
	static String wsfmsAppId = null;
	/**
	 * Chosen once in onCreate, either CONFIRM_CREDENTIAL from the intent flag or the result of
	 * determineAction. It then steers which form fields are filled, which worker starts, and what
	 * handleLoginSuccess and finishLogin do. FINISH means determineAction has already called
	 * finishActivity.
	 */
	static enum AccountAction {
		INVALID,

		ADD_ACCOUNT,

		CONFIRM_CREDENTIAL,

		EXIST_ACCOUNT_SUBSCRIBE_ULTIMA,

		ADD_ACCOUNT_SUBSCRIBE_ULTIMA,

		CREATE_RESTRICTED_ACCOUNT_FOR_ULTIMA_TRIAL,

		FINISH,

			ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP,
	};

	/**
	 * Stays INVALID when determineAction finds no matching case; onCreate's switch then reaches
	 * default and starts nothing.
	 */
	AccountAction addAccountAction = AccountAction.INVALID;
	/**
	 * Set to true only when a result without a profile carries the message "success".
	 */
	boolean registrationSuccess;

	/**
	 * Stored as the account password by finishLogin and finishConfirmCredentials. It is never
	 * assigned on the social sign-in path, so it is still null there when the account is added.
	 */
	private String password;
	private String username;
	private String fullname;

	/**
	 * -1 means no resource: finishActivity shows a toast only for values above zero, and dialogs 3
	 * and 4 fall back to dialogMessage. Dialog 1 always reads this value, so it must hold a real
	 * string resource before showDialog(1).
	 */
	private int errorMessageRes = -1;
	private String dialogMessage = null;
	private String emailboxMessage = null;

	/**
	 * Assigned in onCreate before determineAction runs, because determineAction reads account user
	 * data through it.
	 */
	private AccountManager accountManager;

	/**
	 * Each dialog is created in onCreateDialog the first time its id is shown. Since that always
	 * comes before onPrepareDialog for the same id, onPrepareDialog can dereference these fields.
	 */
	ProgressDialog progressDialog = null;
	private AlertDialog errorDialog = null;
	private AlertDialog emailboxDialog = null;
	private AlertDialog failureDialog = null;

	/**
	 * Non-null only when the form layout was inflated. onCreateDialog tests it to decide whether
	 * the failure dialog offers retry or cancel.
	 */
	EditText usernameField = null;
	private EditText passwordField = null;
	private EditText fullnameField = null;

	private TextView forgetPasswordView = null;
	private TextView whatIsServiceView = null;

	/**
	 * In ADD_ACCOUNT_SUBSCRIBE_ULTIMA it holds the single restricted account, which is removed
	 * once the new login succeeds. In EXIST_ACCOUNT_SUBSCRIBE_ULTIMA it holds the full account. In
	 * add-and-subscribe flows finishLogin replaces it with the newly added account, so
	 * handleUltimaSubscribeResult upgrades the right one.
	 */
	private Account existingAccount = null;
	/**
	 * Pending result gets overwritten when {@link #emailboxDialog} is
	 * prompted up and gets consumed or fulfilled when user reads the prompt
	 * and presses OK.
	 */
	AccountInfo pendingResult = null;

	/**
	 * Holds Facebook ID and Facebook Access Token
	 */
	private FacebookPropertiesData facebookProps = null;
	/**
	 * Each option field is filled only by its validator (community data directly in onCreate).
	 * onCreate starts a login for the first non-null one, in the order Facebook, Facebook v2,
	 * Weibo, QQ, community, but finishLogin stores every non-null one.
	 */
	private FacebookPropertiesDatav20141007 facebookPropsV2 = null;
	private WeiboPropertiesData weiboProps = null;
	private QQPropertiesData qqProps = null;
	private CommunityLoginData communityLogin = null;

	/**
	 * Keeps the most recent worker thread returned by the start methods; each new start overwrites
	 * it.
	 */
	Thread authThread;
	/**
	 * Read from the "dropiPOI" extra. When true, adding a new account with no existing one first
	 * clears the cached preferences and POI tables.
	 */
	private boolean  dropiPoi = false;

	/**
	 * Builds the flow in a fixed order: permissions, option validation, action choice, window
	 * icon, then the per-action setup. Any validation failure or a FINISH action returns before
	 * the window feature is requested or any layout is set.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		Logger.info("MelriDorAccountAuthenticatorActivity", "onCreate(" + icicle + ")");
		super.onCreate(icicle);

		//Request permission (Android 6.0)
		List<String> permissionRequests = new ArrayList<>();
		// Each missing permission is collected, and all of them are requested together with
		// request code 4. The request is asynchronous, so onCreate carries on without waiting for
		// the user's answer.
		if (getApplicationContext().checkSelfPermission(
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissionRequests.add (Manifest.permission.READ_PHONE_STATE);
		}
		if (getApplicationContext().checkSelfPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionRequests.add (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (getApplicationContext().checkSelfPermission(
				Manifest.permission.CHANGE_CONFIGURATION) != PackageManager.PERMISSION_GRANTED){
			permissionRequests.add(Manifest.permission.CHANGE_CONFIGURATION);
		}
		if (!permissionRequests.isEmpty()){
			ActivityCompat.requestPermissions(this,
					permissionRequests.toArray (new String [permissionRequests.size()]),
					4);
		}

		final Intent _intent = getIntent();
		String _feature = _intent.getStringExtra("com.quaravel.account.feature");
		dropiPoi = _intent.getBooleanExtra("dropiPOI", false);
		String _membership = _intent.getStringExtra("com.quaravel.account.membership");
		wsfmsAppId = _intent.getStringExtra("com.quaravel.com.wsfms.appID");

		/*
		 * Facebook Authentication
		 */
		String _facebookOptions = _intent.getStringExtra("com.quaravel.account.options.facebook");
		// Each present option string is validated independently and in this order. A validator
		// stores its parsed data in a field only on success, and the first failure cancels with a
		// toast and ends onCreate.
		if(null != _facebookOptions && !validateFacebook(_feature, _membership, wsfmsAppId, _facebookOptions)) {
			finishActivity(ResultCodes.CANCELED, R.string.melridor_goose_add_account_validate_param_failed, null);
			return;
		}

		String _facebookOptionsv2 = _intent.getStringExtra("com.quaravel.account.options.facebookv20141007");
		if(null != _facebookOptionsv2 && !validateFacebookV2(_feature, _membership, wsfmsAppId, _facebookOptionsv2)) {
			finishActivity(ResultCodes.CANCELED, R.string.melridor_goose_add_account_validate_param_failed, null);
			return;
		}
		//Weibo handling
		String _weiboOptions = _intent.getStringExtra("com.quaravel.account.options.weibo");
		if(null != _weiboOptions && !validateWeibo(_feature, _membership, wsfmsAppId, _weiboOptions)) {
			finishActivity(ResultCodes.CANCELED, R.string.melridor_goose_add_account_validate_param_failed, null);
			return;
		}

		//QQ handling
		String _qqOptions = _intent.getStringExtra("com.quaravel.account.options.qq");
		if(null != _qqOptions && !validateQq(_feature, _membership, wsfmsAppId, _qqOptions)) {
			finishActivity(ResultCodes.CANCELED, R.string.melridor_goose_add_account_validate_param_failed, null);
			return;
		}

		// Community data is YAML-loaded as is, without the feature, membership or field checks the
		// other options get.
		String _communityLoginData = _intent.getStringExtra("com.quaravel.account.options.community");
		if(_communityLoginData != null) {
			Yaml _builder = new Yaml();
			communityLogin = (CommunityLoginData) _builder.load(_communityLoginData);
		}
		/*
		 * Get username, fullname
		 */
		accountManager = AccountManager.get(this);
		username = _intent.getStringExtra("gooseUsername");
		fullname = _intent.getStringExtra("gooseFullname");

		Account _act = null;
		// The confirm flag bypasses determineAction entirely, so _act stays null and
		// existingAccount is never set for confirmation.
		if(_intent.getBooleanExtra("gooseConfirmCredentials", false)) {
			addAccountAction = AccountAction.CONFIRM_CREDENTIAL;
		} else {
			Account _acts[] = accountManager.getAccountsByType("com.quaravel.wsfms");
			// An account is used only when exactly one account of the type exists. With zero or
			// with two or more, _act is null and determineAction takes the no-account branch; for
			// example, two stored accounts lead to ADD_ACCOUNT when no feature is given.
			_act = (null != _acts && _acts.length != 0 && _acts.length == 1) ? _acts[0] : null;
			addAccountAction = determineAction(_feature, _membership, _act);
		}

		// determineAction has already called finishActivity for FINISH, so returning here avoids
		// building any window content.
		if(AccountAction.FINISH == addAccountAction) {
			/*
			 * Not creating a dialog
			 */
			return;
		} else if(AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA == addAccountAction || AccountAction.EXIST_ACCOUNT_SUBSCRIBE_ULTIMA == addAccountAction) {
		}

		// Window features must be requested before any content view is set, which is why this
		// comes ahead of the switch that may call setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_logo_small);

		switch(addAccountAction) {
		case ADD_ACCOUNT:
		case CONFIRM_CREDENTIAL:
		case ADD_ACCOUNT_SUBSCRIBE_ULTIMA:
		case ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP:
			// Only the restricted-account upgrade keeps the found account, so that
			// handleLoginSuccess can remove it after the new login.
			existingAccount = (AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA == addAccountAction) ? _act : null;

			Logger.debug("MelriDorAccountAuthenticatorActivity", "onCreate() - _addAccountAction = " + addAccountAction);
			// A social option skips the form entirely. Only one login starts, chosen by the
			// priority order of this if-else chain.
			if(null != facebookProps || null != weiboProps || null != qqProps || null != facebookPropsV2 || null != communityLogin) {
				/*
				 * Start social network Reg/login Thread
				 */
				showProgressAndFinishLater();

				if (null != facebookProps) {
					authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.REG_LOGIN_VIA_FACEBOOK, null, null, null, handler, facebookProps, null, null , null, null);
				} else if (null != facebookPropsV2) {
					authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.REG_LOGIN_VIA_FACEBOOK_V20141007, null, null, null, handler, null, facebookPropsV2, null , null, null);
				} else if(null != weiboProps) {
					authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.REG_LOGIN_VIA_Weibo, null, null, null, handler, null, null, weiboProps , null, null);
				} else if(null != qqProps) {
					authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.REG_LOGIN_VIA_QQ, null, null, null, handler, null, null, null , qqProps, null);
				} else if(null!=communityLogin){
					authThread =MelriDorAccountAuthenticator.startLogin(AuthAction.REG_LOGIN_VIA_Community, null, null, null, handler, null, null, null , null, communityLogin);
				}
				// Leaves the switch so the email/password handling below is not reached.
				break;
			}


			/*
			 * No social network options
			 */
			String _wsfmsUsername = _intent.getStringExtra("com.quaravel.account.field.email");
			// The form is shown unless both the email and password extras are present; with both,
			// login starts at once with no view.
			if(_wsfmsUsername == null || _intent.getStringExtra("com.quaravel.account.field.password") == null) {
				setContentView(R.layout.melridor_goose_reg_layout);
				usernameField = (EditText) findViewById(R.id.melridor_goose_username);
				passwordField = (EditText) findViewById(R.id.melridor_goose_password);
				fullnameField = (EditText) findViewById(R.id.melridor_goose_fullname);
				if (addAccountAction == AccountAction.ADD_ACCOUNT ||
						addAccountAction == AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA ||
						addAccountAction == AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP ) {
									// pick a default username from the system accounts
									Account account[] = AccountManager.get(this).getAccounts();
									String accountName = null;
									String emailName = null;
									for(Account tempAccount: account) {
										if(tempAccount.name.contains("@") && !(tempAccount.name.endsWith("cloudservice.example"))) {
											emailName = tempAccount.name;
										}else{
											accountName = tempAccount.name;
										}
										Logger.debug("MelriDorAccountAuthenticatorActivity","account.name = "+tempAccount.name+", account = "+tempAccount);
									}
									if(emailName != null){// email account only
										username = emailName;
									} else {// goose only
										username = accountName;
									}

									if (username != null) {
										usernameField.setText(username);
									}
				} else if(addAccountAction == AccountAction.CONFIRM_CREDENTIAL) {
					// Confirmation keeps the username from the intent and locks both fields, and
					// onSaveClick does not re-read the username for this action.
					usernameField.setText(username);
					usernameField.setEnabled(false);
					fullnameField.setEnabled(false);
				}

				/*
				 * Forget password
				 */
				forgetPasswordView = (TextView) findViewById(R.id.melridor_goose_forget_password);
				// Both links open a plain ACTION_VIEW intent, so the system chooses the app that
				// shows the page.
				forgetPasswordView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.cloudservice.example/welcome/forget"));
						startActivity(intent);
					}});
				whatIsServiceView = (TextView) findViewById(R.id.melridor_what_is_melridor_cloud_services);
				whatIsServiceView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.cloudservice.example/about/service"));
						startActivity(intent);
					}});
			} else {
				if (addAccountAction == AccountAction.ADD_ACCOUNT ||
						addAccountAction == AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA ||
						addAccountAction == AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP) {
					// Only add actions take the username from the email extra; confirmation keeps
					// the gooseUsername extra.
					username = _wsfmsUsername.trim().replace("\n", "");
				}
				password = _intent.getStringExtra("com.quaravel.account.field.password").trim().replace("\n", "");
				// A missing fullname extra is taken as an empty full name.
				fullname = _intent.getExtras().getString("com.quaravel.account.field.fullname", "").trim().replace("\n", "");
				// Inputs longer than 64 characters are cut with substring(0,63). For example, a
				// 70-character password keeps its first 63 characters; one of exactly 64 is kept
				// whole.
				if(password.length() > 64)
					password = password.substring(0,63);
				if(fullname.length() > 64)
					fullname = fullname.substring(0,63);
				showProgressAndFinishLater();
				// LoginType 1 starts LOGIN and 0 starts REGISTER. Any other value, including the
				// default 3 when the extra is absent, starts LOGIN_REGISTER.
				int logintype = _intent.getIntExtra("LoginType", 3);
				if(logintype == 1){
					authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.LOGIN, username, password, fullname, handler, null, null, null, null, null);
				}else if(logintype == 0){
					authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.REGISTER, username, password, fullname, handler, null, null, null, null, null);
				}else{
					authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.LOGIN_REGISTER, username, password, fullname, handler, null, null, null, null, null);
				}
				/*
				 *  No view creation
				 */
			}

			break;
		// Re-logs in the existing account with its stored password, with an empty full name, when
		// the account has no subscription properties stored. The progress dialog is shown either
		// way.
		case EXIST_ACCOUNT_SUBSCRIBE_ULTIMA:
			showProgressAndFinishLater();
			existingAccount = _act;
			if(!hasUltimaProperties(_act)) {
				String _password = accountManager.getPassword(existingAccount);
				authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.LOGIN_REGISTER, existingAccount.name, _password, "", handler, null, null, null, null, null);
			}
			break;
		// The trial path needs no form; the worker creates the account from wsfmsAppId alone.
		case CREATE_RESTRICTED_ACCOUNT_FOR_ULTIMA_TRIAL:
			startCreateTrialUser();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs once per id; later showDialog calls reuse the cached dialog. Ids 1 to 4 get a
	 * placeholder message so the alert has a message area that onPrepareDialog can fill on each
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0: // progress dialog
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getText(R.string.melridor_goose_authenticating));
			progressDialog.setIndeterminate(true);
			// Not cancelable by the user, so the cancel listener runs only if the dialog is
			// cancelled in code.
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(new CancelDialogListener(this));
			return progressDialog;
		case 1: // error dialog
			AlertDialog.Builder _builder = new AlertDialog.Builder(this);
			_builder
			.setIcon(R.drawable.icon_logo_small)
			.setTitle(R.string.melridor_account_authenticator_app_name)
			.setMessage("(Prompt)")
			.setCancelable(false)
			.setPositiveButton(R.string.alert_dialog_ok, new DismissDialogListener(this));
			errorDialog = _builder.create();
			return errorDialog;
		case 2: // emailbox validation prompt
			_builder = new AlertDialog.Builder(this);
			_builder
			.setIcon(R.drawable.icon_logo_small)
			.setTitle(R.string.melridor_account_authenticator_app_name)
			.setMessage("(Prompt)")
			.setCancelable(false)
			.setNegativeButton(R.string.alert_dialog_ok, new RetryDialogListener(this));
			emailboxDialog = _builder.create();
			return emailboxDialog;
		case 3: // forget password
		case 4: // facebook validation failed
			_builder = new AlertDialog.Builder(this);
			_builder
			.setIcon(R.drawable.icon_logo_small)
			.setTitle(R.string.melridor_account_authenticator_app_name)
			.setMessage("(Prompt)")
			.setCancelable(false)
			.setPositiveButton(R.string.melridor_goose_forget_password, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.cloudservice.example/welcome/forget"));
					startActivity(intent);
				}
			});
			// Which negative button is attached depends on whether the form exists when the dialog
			// is first built: retry with the form, cancel without it. Because the dialog is
			// cached, that choice stays fixed for later shows.
			if(null != usernameField) {
				_builder.setNegativeButton(R.string.alert_dialog_retry, new DismissListener(this));
			} else {
				_builder.setNegativeButton(R.string.alert_dialog_cancel, new DismissRetryListener(this));
			}
			failureDialog = _builder.create();
			return failureDialog;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show of a dialog id, so messages set in fields just before showDialog
		// are applied here.
		switch (id) {
		case 0:
			break;
		case 1:
			errorDialog.setMessage(getText(errorMessageRes));
			break;
		case 2:
			// A null emailboxMessage leaves whatever text the dialog already had, which is the
			// placeholder on first show.
			if(null != emailboxMessage) {
				emailboxDialog.setMessage(emailboxMessage);
			}
			break;
		case 3:
		case 4:
			// -1 selects the free-text dialogMessage, for example the server message on 403; a
			// resource id takes precedence whenever one is set.
			if(-1 == errorMessageRes) {
				if(null != dialogMessage) {
					failureDialog.setMessage(dialogMessage);
				}
			} else {
				failureDialog.setMessage(getText(errorMessageRes));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the results posted back by the worker threads
	 */
	final Handler handler = new ActivityHandler(this);

	/**
	 * Called when "Cancel" button is clicked, disregarding {Add, Confirm} account actions.
	 */
	public void onCancelClick(View view) {
		// Passes -1 so no toast appears, and a null intent, so the authenticator result is
		// cleared.
		Logger.debug("MelriDorAccountAuthenticatorActivity", "onCancelClick()");
		finishActivity(ResultCodes.CANCELED, -1, null);
	}

	/**
	 * Called when "Save" button is clicked
	 *
	 * @param view The Save button which is clicked
	 */
	public void onSaveClick(View view) {
		// Reads the form, enforces length limits, and starts a combined login/register. Nothing
		// starts when a check fails; the offending field is tinted and error dialog 1 is shown.
		Logger.debug("MelriDorAccountAuthenticatorActivity", "onSaveClick()");

		// Resets any tint left from an earlier failed attempt before the fields are checked again.
		usernameField.setBackgroundColor(Color.WHITE);
		passwordField.setBackgroundColor(Color.WHITE);

			// In confirmation mode the username is not taken from the field, since that field is
			// locked to the intent's value.
			if(addAccountAction == AccountAction.ADD_ACCOUNT ||
					addAccountAction == AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA ||
					addAccountAction == AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP) {
				username = usernameField.getText().toString().trim().replace("\n", "");
			}
			password = passwordField.getText().toString().trim().replace("\n", "");
			fullname = fullnameField.getText().toString().trim().replace("\n", "");

		// Both username and password need at least 8 characters: "abc1234" (7) is rejected and
		// "abc12345" (8) passes. Anything over 64 is cut to its first 63 characters.
		if (username.length() < 8) {
			usernameField.setBackgroundColor(Color.MAGENTA);
			errorMessageRes = R.string.melridor_goose_reg_error_message_goose_username_too_short;
			showDialog(1);
			return;
		} else if(username.length() > 64){
			username = username.substring(0,63);
		}
		if(password.length() < 8) {
			passwordField.setBackgroundColor(Color.MAGENTA);
			errorMessageRes = R.string.melridor_goose_reg_error_message_goose_password_too_short;
			showDialog(1);
			return;
		} else if(password.length() > 64){
			password = password.substring(0,63);
		}
		if(fullname.length() > 64)
			fullname = fullname.substring(0,63);
		showProgressAndFinishLater();
		// Confirm and add both start LOGIN_REGISTER; handleLoginSuccess later tells them apart
		// through addAccountAction.
		if(addAccountAction == AccountAction.CONFIRM_CREDENTIAL) {
			authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.LOGIN_REGISTER, username, password, fullname, handler, null, null, null, null, null);
		} else {
			authThread = MelriDorAccountAuthenticator.startLogin(AuthAction.LOGIN_REGISTER, username, password, fullname, handler, null, null, null, null, null);
		}
	}

	/**
	 * Switches the action before starting, so the trial result is handled as a restricted-account
	 * creation.
	 */
	public void onButtonCreateRestrictedAccountForUltimaTrialClick(View view) {
		addAccountAction = AccountAction.CREATE_RESTRICTED_ACCOUNT_FOR_ULTIMA_TRIAL;
		startCreateTrialUser();
	}

	/**
	 * The progress dialog is shown before the worker starts, so handleCreateTrialResult always has
	 * a dialog to dismiss.
	 */
	private void startCreateTrialUser() {
		showProgressAndFinishLater();
		authThread = MelriDorAccountAuthenticator.startUserTask(wsfmsAppId, handler);
	}

	/**
	 * Accepts only when the feature is null or the subscription feature and the membership is null
	 * or one of restricted, full or premium. It then YAML-loads the data and requires the four
	 * fields gid, service UID, access token and provider id to be non-empty. weiboProps is set
	 * only when every check passes.
	 */
	private boolean validateWeibo(String feature, String membership, String wsfmsAppId, String weibo) {
		if(null != feature && !feature.equals("com.quaravel.account.feature.ultima")) {
			return false;
		}
		if(null != membership && !(membership.equals("com.quaravel.account.membership.restricted") || membership
				.equals("com.quaravel.account.membership.full") || membership
				.equals("com.quaravel.account.membership.premium"))) {
			return false;
		}
		if(null != weibo) {
			Yaml _builder = new Yaml();
			WeiboPropertiesData _weiboProps = (WeiboPropertiesData) _builder.load(weibo);
			if(_weiboProps.gid.length() <= 0 || _weiboProps.serviceUID.length() <= 0 || _weiboProps.serviceAccessToken.length() <= 0 || _weiboProps.serviceProviderID.length() <= 0) {
				return false;
			}
			weiboProps = _weiboProps;
		}
		return true;
	}

	/**
	 * Applies the same feature and membership rules as validateWeibo, then requires the same four
	 * non-empty fields before qqProps is set.
	 */
	private boolean validateQq(String feature, String membership, String wsfmsAppId, String qq) {
		if(null != feature && !feature.equals("com.quaravel.account.feature.ultima")) {
			return false;
		}
		if(null != membership && !(membership.equals("com.quaravel.account.membership.restricted") || membership
				.equals("com.quaravel.account.membership.full") || membership
				.equals("com.quaravel.account.membership.premium"))) {
			return false;
		}
		if(null != qq) {
			Yaml _builder = new Yaml();
			QQPropertiesData _qqProps = (QQPropertiesData) _builder.load(qq);
			if(_qqProps.gid.length() <= 0 || _qqProps.serviceUID.length() <= 0 || _qqProps.serviceAccessToken.length() <= 0 || _qqProps.serviceProviderID.length() <= 0) {
				return false;
			}
			qqProps = _qqProps;
		}
		return true;
	}

	/**
	 * Applies the same feature and membership rules, but needs only gid, Facebook ID and access
	 * token to be non-empty before facebookPropsV2 is set.
	 */
	private boolean validateFacebookV2(String feature, String membership, String wsfmsAppId, String facebook) {
		if(null != feature && !feature.equals("com.quaravel.account.feature.ultima")) {
			return false;
		}
		if(null != membership && !(membership.equals("com.quaravel.account.membership.restricted") || membership
				.equals("com.quaravel.account.membership.full") || membership
				.equals("com.quaravel.account.membership.premium"))) {
			return false;
		}
		if(null != facebook) {
			Yaml _builder = new Yaml();
			FacebookPropertiesDatav20141007 _facebookProps = (FacebookPropertiesDatav20141007) _builder.load(facebook);

			if(_facebookProps.gid.length() <= 0 || _facebookProps.facebookID.length() <= 0 || _facebookProps.facebookAccessToken.length() <= 0) {
				return false;
			}
			facebookPropsV2 = _facebookProps;
		}
		return true;
	}


	/**
	 * Identical in its checks to validateFacebookV2, but loads the older data class and sets
	 * facebookProps.
	 */
	private boolean validateFacebook(String feature, String membership, String wsfmsAppId, String facebook) {
		if(null != feature && !feature.equals("com.quaravel.account.feature.ultima")) {
			return false;
		}
		if(null != membership && !(membership.equals("com.quaravel.account.membership.restricted") || membership
				.equals("com.quaravel.account.membership.full") || membership
				.equals("com.quaravel.account.membership.premium"))) {
			return false;
		}
		if(null != facebook) {
			Yaml _builder = new Yaml();
			FacebookPropertiesData _facebookProps = (FacebookPropertiesData) _builder.load(facebook);

			if(_facebookProps.gid.length() <= 0 || _facebookProps.facebookID.length() <= 0 || _facebookProps.facebookAccessToken.length() <= 0) {
				return false;
			}
			facebookProps = _facebookProps;
		}
		return true;
	}

	/**
	 * Shows a toast only for a positive resource id, so -1 suppresses it. A null intent passes
	 * null to setAccountAuthenticatorResult, which makes AccountAuthenticatorActivity report a
	 * cancellation to the waiting caller on finish; otherwise the intent's extras become the
	 * result bundle.
	 */
	void finishActivity(int resultCode, int warnResourceId, Intent intent) {
		if(0 < warnResourceId) {
			Toast.makeText(getApplicationContext(), warnResourceId, Toast.LENGTH_LONG).show();
		}
		if (intent == null) {
			setAccountAuthenticatorResult(null);
			setResult(resultCode);
		} else {
			setAccountAuthenticatorResult(intent.getExtras());
			setResult(resultCode, intent);
		}
		finish();
	}

	/**
	 * Maps a login result to UI. Only 200 and 401 continue past the status check; -1 and all other
	 * codes end in a dialog. With no profile, a server message is shown in its own dialog; with a
	 * profile, 200 completes the login and 401 asks for mailbox validation.
	 */
	void handleProfileResult(AccountInfo resultInd) {
		/*
		 * Dismiss Dialog even if already dismissed
		 */
		dismissProgress();

		// -1 is the status that triggers the network-error message; it is checked before any other
		// code.
		if(-1 == resultInd.httpStatusCode) {
			Logger.debug("MelriDorAccountAuthenticatorActivity", "[FATAL] resultInd.httpStatusCode == -1");
			errorMessageRes = R.string.network_error_exception;
			showDialog(1);
			return;
		} else if(200 != resultInd.httpStatusCode && 401 != resultInd.httpStatusCode) {
			if(403 == resultInd.httpStatusCode) {
				errorMessageRes = -1;
				dialogMessage = resultInd.messageData.message;
				showDialog(3);
			} else if(502 == resultInd.httpStatusCode) {
				errorMessageRes = -1;
				dialogMessage = getText(R.string.melridor_goose_login_failure_facebook_validation_error) + "\n\n" + resultInd.messageData.message;
				showDialog(4);
			} else {
				errorMessageRes = R.string.melridor_goose_login_failure;
				showDialog(1);
			}
			return;
		}

		// A missing profile with status 200 or 401 means the server sent only a message, or
		// nothing usable.
		ProfileSummaryData _data = resultInd.profileSummaryData;
		if(null == _data) {
			StringMessageData _messageData = resultInd.messageData;
			if(null != _messageData) {
				String _message = _messageData.message;
				// The literal "success" is replaced by the localized registration text; any other
				// message is shown unchanged.
				if("success".equals(_message)) {
					_message = getString(R.string.reg_success);
					registrationSuccess = true;
				}
				AlertDialog.Builder _builder = new AlertDialog.Builder(this);
				_builder
				.setIcon(R.drawable.icon_logo_small)
				.setTitle(R.string.melridor_account_authenticator_app_name)
				.setMessage(_message)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_ok, new ResultDialogClickListener(this));
				// Built and shown directly rather than through showDialog, so a new dialog is made
				// each time and nothing is cached by id.
				_builder.create().show();
				return;
			}
			Logger.debug("MelriDorAccountAuthenticatorActivity", "[FATAL] resultInd.profileSummaryData == null");
			pendingResult = resultInd;
			errorMessageRes = R.string.melridor_goose_emailbox_need_validation;
			// With no profile there is no login to finish: the mailbox message goes to the toast
			// and to the error dialog, not to the prompt whose OK finishes the login.
			emailboxMessage = null;
			Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_LONG).show();
			showDialog(1);
			return;
		}

		/*
		 * Correct Authentication
		 */
		String _fullname = _data.goose.fullname;
		// Only 200 and 401 can reach this point, so these two branches cover every case left.
		if(200 == resultInd.httpStatusCode) {
			String _hello = getText(R.string.melridor_goose_hello_head) + _fullname + getText(R.string.melridor_goose_hello_tail);
			Toast.makeText(getApplicationContext(), _hello, Toast.LENGTH_LONG).show();
			handleLoginSuccess(resultInd);
		} else if(401 == resultInd.httpStatusCode) {
			// The message is assembled before showDialog(2) so onPrepareDialog places it in the
			// mailbox prompt; the prompt text wraps the returned full name.
			pendingResult = resultInd;
			errorMessageRes = R.string.melridor_goose_emailbox_need_validation;
			emailboxMessage = getText(R.string.melridor_goose_prompt_validate_emailbox_head) + _fullname + getText(R.string.melridor_goose_prompt_validate_emailbox_tail);
			showDialog(2);
		}
	}

	/**
	 * Accepts only status 200, then requires the full trial response shape. The new account is
	 * created with the server-issued password and restricted membership, and the profile built
	 * from gid, username and name is stored as YAML.
	 */
	void handleCreateTrialResult(ProfileResult resultInd) {
		/*
		 * Dismiss Dialog even if already dismissed
		 */
		dismissProgress();

		if(-1 == resultInd.httpStatusCode) {
			errorMessageRes = R.string.network_error_exception;
			showDialog(1);
			return;
		} else if(200 != resultInd.httpStatusCode) {
			errorMessageRes = R.string.melridor_goose_login_failure;
			showDialog(1);
			return;
		}

		JSONObject _jsonObj = parseCreateTrialResponse(resultInd.respMsgBody);
		if(null != _jsonObj) {
			String _wsfmsPassword = null;
			try {
				ProfileSummaryData _psd = new ProfileSummaryData();
				_psd.gid = _jsonObj.getString("gid");
				_psd.gotoUserActionUrl = null;
				_psd.showPhotoUrl = null;
				_psd.photoUrl = null;
				GooseSummaryData _gsd = new GooseSummaryData();
				_gsd.username = _jsonObj.getString("username");
				_gsd.fullname = _jsonObj.getString("name");
				_psd.goose = _gsd;
				_psd.lang = null;
				_psd.requestCnt = 0;

				// The username and password are read from the JSON before they are removed from it
				// below, so the removal cannot affect the account creation.
				Account _addingAct = new Account(_psd.goose.username,
						"com.quaravel.wsfms");
				_wsfmsPassword = _jsonObj.getString("password");
				accountManager.addAccountExplicitly(_addingAct, _wsfmsPassword, null);
				accountManager.setUserData(_addingAct, "com.quaravel.account.membership", "com.quaravel.account.membership.restricted");

				Yaml _builder = new Yaml();
				accountManager.setUserData(_addingAct, "com.quaravel.account.properties", _builder.dump(_psd));

				/*
				 * Remove sensitive information
				 */
				_jsonObj.remove("username");
				_jsonObj.remove("password");
				accountManager.setUserData(_addingAct, "com.quaravel.account.features.ultima.properties", _jsonObj.toString());

				Intent intent = new Intent();
				intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, _addingAct.name);
				intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.quaravel.wsfms");
				intent.putExtra("com.quaravel.wsfms.auth.result.httpStatusCode", resultInd.httpStatusCode);

				/*
				 * Account Name and Account Type are embedded into Intent object now
				 */
				finishActivity(ResultCodes.OK, -1, intent);
				return;
			} catch (JSONException e) {
				/*
				 * Well, this is impossible case
				 */
				Logger.error("MelriDorAccountAuthenticatorActivity", "Well, this is not possbible because Server response has been validated - [FATAL] JSON object decoded error");
			}
		} else {
			// A parse or shape failure cancels with a validation toast, and no account is added.
			finishActivity(ResultCodes.CANCELED, R.string.melridor_toast_server_resp_data_validation_failed, null);
			return;
		}
	}

	/**
	 * Accepts 200 or 302, then requires the full subscription response. existingAccount is
	 * upgraded to full membership and the raw response body is stored as its properties.
	 * existingAccount must already point at the right account, set either in onCreate or by
	 * finishLogin.
	 */
	void handleUltimaSubscribeResult(ProfileResult resultIndFromUltima) {
		/*
		 * Dismiss Dialog even if already dismissed
		 */
		dismissProgress();

		if(-1 == resultIndFromUltima.httpStatusCode) {
			Logger.debug("MelriDorAccountAuthenticatorActivity", "[FATAL] resultIndFromUltima.httpStatusCode == -1");
			errorMessageRes = R.string.network_error_exception;
			showDialog(1);
			return;
		} else if(200 != resultIndFromUltima.httpStatusCode && 302 != resultIndFromUltima.httpStatusCode) {
			errorMessageRes = R.string.melridor_goose_login_failure;
			showDialog(1);
			return;
		}

		/*
		 * Validate Ultima server response
		 */
		JSONObject jsonObject = parseSubscribeResponse(resultIndFromUltima.respMsgBody);
		if(null == jsonObject) {
			finishActivity(ResultCodes.CANCELED, R.string.melridor_toast_server_resp_data_validation_failed, null);
			return;
		}

		accountManager.setUserData(existingAccount, "com.quaravel.account.membership", "com.quaravel.account.membership.full");
		accountManager.setUserData(existingAccount, "com.quaravel.account.features.ultima.properties", resultIndFromUltima.respMsgBody);

		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, existingAccount.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, existingAccount.type);
		intent.putExtra("com.quaravel.wsfms.auth.result.httpStatusCode", resultIndFromUltima.httpStatusCode);

		/*
		 * Account Name and Account Type are embedded into Intent object now
		 */
		finishActivity(ResultCodes.OK, -1, intent);
	}

	/**
	 * Completes a successful login according to addAccountAction. Add flows either replace the
	 * found restricted account or add a new one; the subscription flows then start the subscribe
	 * request; confirmation only updates the stored credentials.
	 */
	void handleLoginSuccess(AccountInfo pendingResult) {

		switch(addAccountAction) {
		case ADD_ACCOUNT:
		case ADD_ACCOUNT_SUBSCRIBE_ULTIMA:
		case ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP:
			// existingAccount is non-null here only in ADD_ACCOUNT_SUBSCRIBE_ULTIMA. A different
			// username clears cached data first, and the old account is then removed
			// asynchronously with the pending result passed to the callback.
			if(null != existingAccount) {
				if(!pendingResult.profileSummaryData.goose.username.equals(existingAccount.name)) {
					// this is different account

					// remove previous account data
					clearCachedData();
				}
				accountManager.removeAccount(existingAccount, new LoginFinishCallback(this, pendingResult), null);
			} else {
				// drop cached POI data when requested
				if(dropiPoi){
					clearCachedData();
				}

				// For ADD_ACCOUNT this finishes the activity. For the subscription actions it
				// points existingAccount at the new account, which must happen before the
				// subscribe request so its result updates that account.
				this.finishLogin(pendingResult);
				if(AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA == addAccountAction || AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP == addAccountAction) {
					showProgressAndFinishLater();
					authThread = MelriDorAccountAuthenticator.startUltimaSubscribe(pendingResult.profileSummaryData, wsfmsAppId, handler);
				}
			}
			break;
		case EXIST_ACCOUNT_SUBSCRIBE_ULTIMA:
		case CONFIRM_CREDENTIAL:
			if(addAccountAction == AccountAction.EXIST_ACCOUNT_SUBSCRIBE_ULTIMA ||
					addAccountAction == AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP){
				// finishLogin neither finishes nor replaces existingAccount for
				// EXIST_ACCOUNT_SUBSCRIBE_ULTIMA, so the subscription is applied to the account
				// found in onCreate.
				this.finishLogin(pendingResult);
				showProgressAndFinishLater();
				authThread = MelriDorAccountAuthenticator.startUltimaSubscribe(pendingResult.profileSummaryData, wsfmsAppId, handler);
			}else if(addAccountAction == AccountAction.CONFIRM_CREDENTIAL){
				finishConfirmCredentials(pendingResult);
			}

			break;
		default:
			break;
		}
	}
	/**
	 * Subscription properties count as present whenever the user-data key has any non-null value,
	 * empty text included.
	 */
	private boolean hasUltimaProperties(Account account) {
		return (null != accountManager.getUserData(account, "com.quaravel.account.features.ultima.properties")) ? true : false;
	}

	/**
	 * Decides the flow from the lone existing account, if any, and the requested feature and
	 * membership. A full account continues only for the subscription feature with full membership
	 * and no properties stored; a restricted account continues only for the same request. With no
	 * account, the membership picks the add flow. Every refusal calls finishActivity and returns
	 * FINISH.
	 */
	private AccountAction determineAction(String feature, String membership, Account act) {
		AccountAction _action = AccountAction.INVALID;
		if(null != act) {
			String _accountMembership = accountManager.getUserData(act, "com.quaravel.account.membership");
			if(_accountMembership.equals("com.quaravel.account.membership.full")) {
				if(hasUltimaProperties(act)) {
					finishActivity(ResultCodes.CANCELED, R.string.melridor_toast_only_one_goose_account_supported, null);
					return AccountAction.FINISH;
				} else if(null == feature) {

					finishActivity(ResultCodes.CANCELED, R.string.melridor_toast_only_one_goose_account_supported, null);
					return AccountAction.FINISH;
				} else if(feature.equals("com.quaravel.account.feature.ultima")) {
					if("com.quaravel.account.membership.full".equals(membership)) {
						_action = AccountAction.EXIST_ACCOUNT_SUBSCRIBE_ULTIMA;
						Logger.debug("MelriDorAccountAuthenticatorActivity", "Case (3-1) Existing MelriDor account, subscribe Ultima service - existing account : name = " + act.name);
					} else {

						finishActivity(ResultCodes.CANCELED, R.string.melridor_toast_only_one_goose_account_supported, null);
						return AccountAction.FINISH;
					}
				} else {

					finishActivity(ResultCodes.CANCELED, R.string.melridor_toast_only_one_goose_account_supported, null);
					return AccountAction.FINISH;
				}
			} else if(_accountMembership.equals("com.quaravel.account.membership.restricted")) {
				if(!"com.quaravel.account.feature.ultima".equals(feature) || !"com.quaravel.account.membership.full".equals(membership)) {

					finishActivity(ResultCodes.CANCELED, R.string.melridor_toast_only_one_goose_account_supported, null);
					return AccountAction.FINISH;
				} else {
					_action = AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA;
					Logger.debug("MelriDorAccountAuthenticatorActivity", "Case (3-2-1) there is restricted account exists, of (3-2) Register a full membership MelriDor account - existing restricted account : name = " + act.name);
				}
			} else {
				// An existing account whose stored membership is neither full nor restricted gives
				// INVALID, and onCreate starts nothing.
				_action = AccountAction.INVALID;

			}
		} else {
			/*
			 * Account does not exist
			 */
			if(null == feature) {
				// case (1) "Add a account" from system
				// case (2) "Register / Login" from iMap or iPOI
				Logger.debug("MelriDorAccountAuthenticatorActivity", "Case (1) or (2) : (1) Create account from system or (2) Register / login from iMap or iPOI");
				// No feature means a plain add, whatever the membership extra holds.
				_action = AccountAction.ADD_ACCOUNT;
			} else if(null == membership) {
				/*
				 * Need to make second level sign up menu for MelriDor account to select {Restricted, Full} membership
				 */
				Logger.debug("MelriDorAccountAuthenticatorActivity", "Case (3-4) Ultima v2.1 encapsulates creation of restricted account into second level (must be no MelriDor account exists)");
				_action = AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP;
			} else if(membership.equals("com.quaravel.account.membership.full")) {
				Logger.debug("MelriDorAccountAuthenticatorActivity", "Case (3-2-2) even no MelriDor account exists at all, of (3-2) Register a full membership MelriDor account");
				_action = AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA;
			} else if(membership.equals("com.quaravel.account.membership.restricted")) {
				Logger.debug("MelriDorAccountAuthenticatorActivity", "Case (3-3) Register for Ultima trial (must be no MelriDor account exists)");
				// Any other membership string with the feature set matches no branch and leaves
				// INVALID; for example, "premium" with no account starts nothing.
				_action = AccountAction.CREATE_RESTRICTED_ACCOUNT_FOR_ULTIMA_TRIAL;
			}
		}
		return _action;
	}

	/**
	 * Adds the account under the returned username with the current password field, which is null
	 * on social sign-in, marks it full, and stores the profile as YAML. Each social option held is
	 * stamped with the profile gid and stored under its own key.
	 */
	protected void finishLogin(AccountInfo resultInd) {
		Logger.debug("MelriDorAccountAuthenticatorActivity", "finishLogin()");

		ProfileSummaryData profileSummaryData = resultInd.profileSummaryData;

		Account _addingAct = new Account(profileSummaryData.goose.username, "com.quaravel.wsfms");
		accountManager.addAccountExplicitly(_addingAct, password, null);
		accountManager.setUserData(_addingAct, "com.quaravel.account.membership", "com.quaravel.account.membership.full");

		Yaml _builder = new Yaml();
		accountManager.setUserData(_addingAct, "com.quaravel.account.properties", _builder.dump(profileSummaryData));

		// The gid from the profile is copied in so the stored option record matches the account it
		// is saved under.
		if (null != facebookProps) {
			facebookProps.gid = profileSummaryData.gid;
			accountManager.setUserData(_addingAct, "com.quaravel.account.options.facebook", new Yaml().dump(facebookProps));
		}

		if(null != facebookPropsV2) {
			facebookPropsV2.gid = profileSummaryData.gid;
			accountManager.setUserData(_addingAct, "com.quaravel.account.options.facebookv20141007", new Yaml().dump(facebookPropsV2));
		}

		if(null != weiboProps) {
			weiboProps.gid = profileSummaryData.gid;
			accountManager.setUserData(_addingAct, "com.quaravel.account.options.weibo", new Yaml().dump(weiboProps));
		}
		if(null != qqProps) {
			qqProps.gid = profileSummaryData.gid;
			accountManager.setUserData(_addingAct, "com.quaravel.account.options.qq", new Yaml().dump(qqProps));
		}
		if(null != communityLogin) {
			communityLogin.gid = profileSummaryData.gid;
			accountManager.setUserData(_addingAct, "com.quaravel.account.options.community", new Yaml().dump(communityLogin));

		}
		// Only a plain add returns a result here. Subscription flows keep the new account in
		// existingAccount for the later subscribe result, which ends the activity.
		if(addAccountAction == AccountAction.ADD_ACCOUNT) {
			  Intent intent = new Intent();
			  intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, _addingAct.name);
			  intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, _addingAct.type);
			  intent.putExtra("com.quaravel.wsfms.auth.result.httpStatusCode", resultInd.httpStatusCode);

			  finishActivity(ResultCodes.OK, -1, intent);
		} else if(addAccountAction == AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA || addAccountAction == AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA_CHOOSE_MEMBERSHIP){
			existingAccount = _addingAct;
		}
	}

	/**
	 * Updates the password, membership and profile of the account named by the returned username,
	 * and returns a boolean success result instead of an account name.
	 */
	protected void finishConfirmCredentials(AccountInfo resultInd) {
		Logger.info("MelriDorAccountAuthenticatorActivity", "finishConfirmCredentials()");

		ProfileSummaryData profileSummaryData = resultInd.profileSummaryData;

		Account _addingAct = new Account(profileSummaryData.goose.username, "com.quaravel.wsfms");
		accountManager.setPassword(_addingAct, password);
		accountManager.setUserData(_addingAct, "com.quaravel.account.membership", "com.quaravel.account.membership.full");

		Yaml _builder = new Yaml();
		accountManager.setUserData(_addingAct, "com.quaravel.account.properties", _builder.dump(profileSummaryData));

		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
		intent.putExtra("com.quaravel.wsfms.auth.result.httpStatusCode", resultInd.httpStatusCode);
		finishActivity(ResultCodes.OK, -1, intent);
	}

	/**
	 * Requires all twelve keys to be present. It returns null if any is missing or the body is not
	 * a JSON object, and the caller treats null as a validation failure.
	 */
	private JSONObject parseSubscribeResponse(String serverResponse) {
		try {
			JSONObject _jsonObj = new JSONObject(serverResponse);
			if(_jsonObj.has("gid") &&
					_jsonObj.has("name") &&
					_jsonObj.has("profile_icon_id") &&
					_jsonObj.has("thankscount") &&
					_jsonObj.has("getthankscount") &&
					_jsonObj.has("speed") &&
					_jsonObj.has("visible") &&
					_jsonObj.has("motd") &&
					_jsonObj.has("ly") &&
					_jsonObj.has("lx") &&
					_jsonObj.has("snaply") &&
					_jsonObj.has("snaplx")) {
				/*
				 * Parsed successfully
				 */
				return _jsonObj;
			} else {
				Logger.error("MelriDorAccountAuthenticatorActivity", "[FATAL] JSON object carried in Server response validation failure - response = " + serverResponse);
				/*
				 * Server response JSON object missing fields
				 */
			}
		} catch (JSONException e) {
			Logger.error("MelriDorAccountAuthenticatorActivity", "[FATAL] JSON object decoded error - response = " + serverResponse);
		}
		return null;
	}

	/**
	 * Needs fourteen keys: the twelve that parseSubscribeResponse checks plus username and
	 * password. It returns null on any miss or parse error.
	 */
	private JSONObject parseCreateTrialResponse(String serverResponse) {
		try {
			JSONObject _jsonObj = new JSONObject(serverResponse);
			if(_jsonObj.has("gid") &&
					_jsonObj.has("username") &&
					_jsonObj.has("password") &&
					_jsonObj.has("name") &&
					_jsonObj.has("profile_icon_id") &&
					_jsonObj.has("thankscount") &&
					_jsonObj.has("getthankscount") &&
					_jsonObj.has("speed") &&
					_jsonObj.has("visible") &&
					_jsonObj.has("motd") &&
					_jsonObj.has("ly") &&
					_jsonObj.has("lx") &&
					_jsonObj.has("snaply") &&
					_jsonObj.has("snaplx")) {
				/*
				 * Parsed successfully
				 */
				return _jsonObj;
			} else {
				// the response may carry the password, so it is not logged
				Logger.error("MelriDorAccountAuthenticatorActivity", "[FATAL] JSON object carried in Server response validation failure");
				/*
				 * Server response JSON object missing fields
				 */
			}
		} catch (JSONException e) {
			Logger.error("MelriDorAccountAuthenticatorActivity", "[FATAL] JSON object decoded error");
		}
		return null;
	}

	/**
	 * Shows the progress dialog and finishes the activity three seconds later, unless a request is
	 * still running or its result has already taken the progress down.
	 */
	protected void showProgressAndFinishLater() {
		// The progress dialog is shown before the delayed runnable is posted on the main thread.
		// Each call posts its own runnable, so a login followed by a subscription leaves two
		// pending.
		showDialog(0);
		new Handler().postDelayed(new FinishRunnable(this), 3000);
	}

	/**
	 * Activity.dismissDialog throws for an id that was never shown, so it is called only when the
	 * progress dialog exists and is showing.
	 */
	protected void dismissProgress() {
		if(null != progressDialog && progressDialog.isShowing()) {
			dismissDialog(0);
		}
	}

	/**
	 * Resets the stored timestamp to "0" and issues deletes on two provider paths for the POI
	 * tables. commit writes the preference synchronously before the deletes run.
	 */
	public void clearCachedData(){
		// clear from SharePreference
		SharedPreferences mPrefs = this.getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("FP_TIMESTAMP", "0").commit();

		// clear POI database
		getContentResolver().delete(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/DROP_TABLE")
				, null,	null);
		getContentResolver().delete(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/DROP_UPPHOTO_TABLE")
				, null,	null);
	}



}
