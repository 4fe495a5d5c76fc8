/*
 * Android account authenticator for the account type "com.quaravel.wsfms", together with static
 * helpers that post login, registration and subscription requests to remote account and API
 * services. addAccount, and the fallback paths of getAuthToken and confirmCredentials, reply with
 * an intent that opens MelriDorAccountAuthenticatorActivity. getAuthToken and confirmCredentials
 * log in synchronously through regLogin. regLogin chooses an endpoint and a JSON body from the
 * AuthAction and uses the Set-Cookie header values as the token. With a Handler it reports the
 * outcome as a message; without one it throws AccountException. Every static helper passes the
 * static context, which is null until an instance has been constructed.
 */
package com.quaravel.account;

import org.yaml.snakeyaml.Yaml;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.quaravel.environment.ServiceUrls;

import tw.com.velrenia.data.CommunityLoginData;
import tw.com.velrenia.data.FacebookPropertiesData;
import tw.com.velrenia.data.FacebookPropertiesDatav20141007;
import tw.com.velrenia.data.ProfileSummaryData;
import tw.com.velrenia.data.QQPropertiesData;
import tw.com.velrenia.data.StringMessageData;
import tw.com.velrenia.data.WeiboPropertiesData;
import tw.com.velrenia.log.DebugLog;
import tw.com.velrenia.rest.RestClient;

public class MelriDorAccountAuthenticator extends AbstractAccountAuthenticator {
	
    /**
     * Static so that the static regLogin and subscription helpers can reach it. Each construction
     * overwrites it, so the helpers use the context of the most recently built authenticator.
     */
    private static Context context = null;
    private boolean enterTrialMode;

    public MelriDorAccountAuthenticator(Context context) {
        super(context);
        enterTrialMode = false;
        MelriDorAccountAuthenticator.context = context;

        DebugLog.logDebug("MelriDorAccountAuthenticator", "MelriDorAccountAuthenticator()");

       
        // Backfills membership: any existing account of this type with no membership user data is
        // set to full, and accounts that already have a value keep it. This runs on every
        // construction, so after the first pass it changes nothing.
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.quaravel.wsfms");
        if (accounts != null) {
             for (Account account : accounts) {
                 String membership = accountManager.getUserData(account, "com.quaravel.account.membership");

                 if (membership == null) {
                    accountManager.setUserData(account, "com.quaravel.account.membership", "com.quaravel.account.membership.full");
                    DebugLog.logDebug("MelriDorAccountAuthenticator", "MelriDorAccountAuthenticator() - membership assigned.");
                 }
              }
         }
              
     }
    /**
     * Creates no account itself. The reply holds only KEY_INTENT, so the activity does the work
     * and receives the response object to report back through. LoginType falls back to 3 when
     * options has no such key.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, MelriDorAccountAuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("LoginType", options.getInt("LoginType", 3));
        // Only the ultima feature copies the membership, dropiPOI and app-ID extras, and the break
        // stops the loop at the first match. If options omits dropiPOI, false is forwarded.
        if (requiredFeatures != null) {
            for (String feature : requiredFeatures) {
                if (feature.equals("com.quaravel.account.feature.ultima")) {
                    intent.putExtra("com.quaravel.account.feature", "com.quaravel.account.feature.ultima");
                    assert (options != null);
                    String membership = options.getString("com.quaravel.account.membership");
                    boolean dropiPOI = options.getBoolean("dropiPOI", false);
                    intent.putExtra("dropiPOI", dropiPOI);
                    if (membership != null) {
                        assert (membership.equals("com.quaravel.account.membership.restricted") || membership.equals("com.quaravel.account.membership.full"));
                        intent.putExtra("com.quaravel.account.membership", membership);
                    }
                    String gooseAppId = options.getString("com.quaravel.com.wsfms.appID");
                    assert (gooseAppId != null);
                    intent.putExtra("com.quaravel.com.wsfms.appID", gooseAppId);
                    break;
                }
                assert (false);
            }
        }
        // Each credential option is forwarded only when it is present and non-empty, except
        // fullname, which is forwarded even when it is empty. For example, email "a" with password
        // "" yields only the email extra.
        if (options != null) {
            String facebookPropertiesDataStr = options.getString("com.quaravel.account.options.facebook");
            if (facebookPropertiesDataStr != null && facebookPropertiesDataStr.length() > 0) {
                intent.putExtra("com.quaravel.account.options.facebook", facebookPropertiesDataStr);
            }
            String facebookPropertiesDataStr20141007 = options.getString("com.quaravel.account.options.facebookv20141007");
            if (facebookPropertiesDataStr20141007 != null && facebookPropertiesDataStr20141007.length() > 0) {
                intent.putExtra("com.quaravel.account.options.facebookv20141007", facebookPropertiesDataStr20141007);
            }
            String weiboPropertiesDataStr = options.getString("com.quaravel.account.options.weibo");
            if (weiboPropertiesDataStr != null && weiboPropertiesDataStr.length() > 0) {
                intent.putExtra("com.quaravel.account.options.weibo", weiboPropertiesDataStr);
            }
            String qqPropertiesDataStr = options.getString("com.quaravel.account.options.qq");
            if (qqPropertiesDataStr != null && qqPropertiesDataStr.length() > 0) {
                intent.putExtra("com.quaravel.account.options.qq", qqPropertiesDataStr);
            }
            String communityLoginDataStr = options.getString("com.quaravel.account.options.community");
            if (communityLoginDataStr != null && communityLoginDataStr.length() > 0) {
                intent.putExtra("com.quaravel.account.options.community", communityLoginDataStr);
            }
            String accountName = options.getString("com.quaravel.account.field.email");
            if (accountName != null && accountName.length() > 0) {
                intent.putExtra("com.quaravel.account.field.email", accountName);
            }
            String password = options.getString("com.quaravel.account.field.password");
            if (password != null && password.length() > 0) {
                intent.putExtra("com.quaravel.account.field.password", password);
            }
            String fullname = options.getString("com.quaravel.account.field.fullname");
            if (fullname != null) {
                intent.putExtra("com.quaravel.account.field.fullname", fullname);
            }
        }
            
        Bundle reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }
    /**
     * Answers false for every account and every feature list; neither argument is inspected.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle params = new Bundle();
        params.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return params;
    }
    /**
     * Returns the same label for every token type.
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return "www.examplenav.example";
    }
    
    /**
     * Chooses the stored credential source in a fixed order: password (only when there is no
     * legacy Facebook data), legacy Facebook, Facebook v20141007, Weibo, QQ, then community.
     * Social data is stored as YAML text and decoded back into its data class before it is passed
     * to regLogin. For example, an account holding both a password and Weibo data, with no legacy
     * Facebook data, logs in by password.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        List<String> list = null;
        Bundle result = null;
        AccountManager accountManager = AccountManager.get(context);
        String password = accountManager.getPassword(account);
        String facebookPropertiesAuthDataStr = accountManager.getUserData(account, "com.quaravel.account.options.facebook");
        String facebookPropertiesAuthDataStr20141007 = accountManager.getUserData(account, "com.quaravel.account.options.facebookv20141007");
        String weiboPropertiesAuthDataStr = accountManager.getUserData(account, "com.quaravel.account.options.weibo");
        String qqPropertiesAuthDataStr = accountManager.getUserData(account, "com.quaravel.account.options.qq");
        String communityDataStr = accountManager.getUserData(account, "com.quaravel.account.options.community");
        try {
            // A stored password always uses LOGIN_REGISTER, which regLogin posts to
            // "ultima/aaa/register" rather than to the plain login endpoint.
            if (password != null && facebookPropertiesAuthDataStr == null) {
                DebugLog.logDebug("MelriDorAccountAuthenticator", "getAuthToken - password");
                list = MelriDorAccountAuthenticator.regLogin(AuthAction.LOGIN_REGISTER, account.name, password, null, null, null, null, null, null, null);
            } else if (facebookPropertiesAuthDataStr != null) {
                DebugLog.logDebug("MelriDorAccountAuthenticator", "getAuthToken - Facebook");
                Yaml decoder = new Yaml();
                FacebookPropertiesData facebookPropertiesData = (FacebookPropertiesData) decoder.load(facebookPropertiesAuthDataStr);
                list = MelriDorAccountAuthenticator.regLogin(AuthAction.REG_LOGIN_VIA_FACEBOOK, null, null,  null, null, facebookPropertiesData, null, null, null, null);
            } else if (facebookPropertiesAuthDataStr20141007 != null) {
                DebugLog.logDebug("MelriDorAccountAuthenticator", "getAuthToken - Facebook New API");
                Yaml decoder = new Yaml();
                FacebookPropertiesDatav20141007 facebookPropertiesData = (FacebookPropertiesDatav20141007) decoder.load(facebookPropertiesAuthDataStr20141007);
                list = MelriDorAccountAuthenticator.regLogin(AuthAction.REG_LOGIN_VIA_FACEBOOK_V20141007, null, null,  null, null, null, facebookPropertiesData, null, null, null);
            } else if (weiboPropertiesAuthDataStr != null) {
                DebugLog.logDebug("MelriDorAccountAuthenticator", "getAuthToken - Weibo");
                Yaml decoder = new Yaml();
                WeiboPropertiesData weiboPropertiesData = (WeiboPropertiesData) decoder.load(weiboPropertiesAuthDataStr);
                list = MelriDorAccountAuthenticator.regLogin(AuthAction.REG_LOGIN_VIA_Weibo, null, null, null, null, null, null, weiboPropertiesData, null, null);
            } else if (qqPropertiesAuthDataStr != null) {
                DebugLog.logDebug("MelriDorAccountAuthenticator", "getAuthToken - QQ");
                Yaml decoder = new Yaml();
                QQPropertiesData qqPropertiesData = (QQPropertiesData) decoder.load(qqPropertiesAuthDataStr);
                list = MelriDorAccountAuthenticator.regLogin(AuthAction.REG_LOGIN_VIA_QQ, null, null, null, null, null, null, null, qqPropertiesData, null);
            } else if (communityDataStr != null) {
                DebugLog.logDebug("MelriDorAccountAuthenticator", "getAuthToken - Community");
                Yaml decoder = new Yaml();
                CommunityLoginData communityData = (CommunityLoginData) decoder.load(communityDataStr);
                list = MelriDorAccountAuthenticator.regLogin(AuthAction.REG_LOGIN_VIA_Community, null, null, null, null, null, null, null, null, communityData);
        	} else {
                assert (false);
            }
            // Without a handler, regLogin either returns a list or throws. So list stays null only
            // when the account has no password and no stored social data, and that case falls to
            // the prompt below. The token is the last Set-Cookie value: for ["a=1", "b=2"] it is
            // "b=2".
            if (list != null) {
                result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.quaravel.wsfms");
                result.putString(AccountManager.KEY_AUTHTOKEN, list.get(list.size() - 1));
            } else {
                DebugLog.logDebug("MelriDorAccountAuthenticator", "getAuthToken - enter password");
                Intent intent = new Intent(context, MelriDorAccountAuthenticatorActivity.class);
                intent.putExtra("gooseUsername", account.name);
                intent.putExtra("gooseConfirmCredentials", true);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                result = new Bundle();
                result.putParcelable(AccountManager.KEY_INTENT, intent);
                // The number stored in the status-code slot lies outside the HTTP status range,
                // which distinguishes this prompt reply from server results.
                result.putInt("com.quaravel.wsfms.auth.result.httpStatusCode", 15678792);
            }
         } catch (AccountException ex) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.quaravel.wsfms");
            List<String> errors = ex.getErrors();
            if (errors != null && errors.size() > 0) {
                result.putString(AccountManager.KEY_AUTHTOKEN, errors.get(errors.size() - 1));
            }
            result.putInt("com.quaravel.wsfms.auth.result.httpStatusCode", ex.getCode());
            result.putString("com.quaravel.wsfms.auth.result.detailMessage", ex.getMessage());
        }
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Unlike updateCredentials, this throws instead of returning an error bundle.
        throw new UnsupportedOperationException();
    }
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // Reports unsupported through the standard error-code and error-message keys rather than
        // by throwing.
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, "updateCredentials() - Operation not supported by MelriDorAccountAuthenticator");
        return result;
    }
 
    /**
     * When options carries a password, it is checked by a synchronous LOGIN_REGISTER call. Without
     * a handler, regLogin returns non-null or throws. So a bundle returned from this branch holds
     * true, and any rejection lands in the catch and falls through to the activity intent.
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Bundle result = null;
        try {
            if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
                final String password = options.getString(AccountManager.KEY_PASSWORD);
                boolean verified = MelriDorAccountAuthenticator.regLogin(AuthAction.LOGIN_REGISTER, account.name, password, null, null, null, null, null, null, null) != null;
                result = new Bundle();
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, verified);
                return result;
             } 
        } catch (Exception e) {
             e.printStackTrace();
        }
        // Reached when no password was supplied or the check threw. The activity is asked to
        // confirm credentials for this account name.
        final Intent intent = new Intent(context, MelriDorAccountAuthenticatorActivity.class);
        intent.putExtra("gooseUsername", account.name);
        intent.putExtra("gooseConfirmCredentials", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

	/**
	 * Posts data as the message object, with the message's what set to the ordinal of resultType;
	 * it does nothing when handler is null. Receivers compare what against the ordinals, so
	 * reordering the ResultType constants changes the values they see.
	 */
	private static void sendResult(ResultType resultType, Object data,
			Handler handler) {
		if (handler != null) {
			assert ((data instanceof AccountInfo) || (data instanceof ProfileResult));
			handler.sendMessage(handler.obtainMessage(resultType.ordinal(),
					data));
		}
	}

	/**
	 * Wraps the runnable in a TaskThread and starts it before returning, so the thread returned is
	 * already running.
	 */
	public static Thread startThread(Runnable runnable) {
		Thread thread = new TaskThread(runnable);
		thread.start();
		return thread;
	}

	/**
	 * Asynchronous form of regLogin: it runs a LoginTask on a new thread and returns at once, and
	 * results reach the caller only through handler. Note that LoginTask takes
	 * facebookPropertiesData first, unlike this method's own parameter order.
	 */
	public static Thread startLogin(AuthAction isRegOrLogin, String username,
			String password, String fullname, Handler handler,
			FacebookPropertiesData facebookPropertiesData,
			FacebookPropertiesDatav20141007 facebookPropertiesDatav20141007,
			WeiboPropertiesData weiboPropertiesData,
			QQPropertiesData qqPropertiesData,
			CommunityLoginData communityData
			) {
		return startThread(new LoginTask(facebookPropertiesData, isRegOrLogin, username,
				password, fullname, handler, facebookPropertiesDatav20141007,
				weiboPropertiesData, qqPropertiesData, communityData
				));
	}

	/**
	 * Sends one request, chosen by isRegOrLogin, to the accounts service. With a null handler it
	 * returns the cookie list on 200 and throws AccountException for every other outcome. With a
	 * handler it sends an AccountInfo message and returns the list only on 200, otherwise null.
	 * The client is disconnected in the finally block on every path.
	 */
	public static List<String> regLogin(AuthAction isRegOrLogin, String username,
			String password, String fullname, Handler handler,
			FacebookPropertiesData facebookPropertiesData,
			FacebookPropertiesDatav20141007 facebookPropertiesDatav20141007,
			WeiboPropertiesData weiboPropertiesData,
			QQPropertiesData qqPropertiesData,
			CommunityLoginData communityData
			) throws AccountException {
		RestClient restClient = null;
		try {
			restClient = new RestClient(context);
			restClient.setBaseUrl(ServiceUrls.getAccountsUrl(context));
            restClient.setTimeout(35);

			// The three password actions share one JSON body but use different endpoints: REGISTER
			// goes to v20151123 register, LOGIN to v20151123 login, and LOGIN_REGISTER to ultima
			// register.
			if (isRegOrLogin == AuthAction.REGISTER || isRegOrLogin == AuthAction.LOGIN || isRegOrLogin == AuthAction.LOGIN_REGISTER) {
				assert ((username != null) && (username.length() > 0));
				assert ((password != null) && (password.length() > 0));
				JSONObject json =  new JSONObject();
	            try{
	                json.put("username", username);
	                json.put("password", password);
	                // Android's JSONObject.put removes the key when the value is null, so login
	                // calls that pass a null fullname send no fullname field.
	                json.put("fullname", fullname);
	            }catch(JSONException jsonEx) {
	                jsonEx.printStackTrace();
	            }
				// Only the username is logged; the password stays out of the debug log.
				DebugLog.logDebug("MelriDorAccountAuthenticator",
						"gooseRegLogin() - isRegOrLogin = "
								+ isRegOrLogin
								+ ", gooseData.username = "
								+ json.optString("username"));
               if (isRegOrLogin == AuthAction.REGISTER) {
                restClient.postObject(
						"v20151123/aaa/register", json.toString());
               } else if (isRegOrLogin == AuthAction.LOGIN) {
                restClient.postObject(
						"v20151123/aaa/login", json.toString());
               } else {
                restClient.postObject(
						"ultima/aaa/register", json.toString());
               }
			} else if (isRegOrLogin == AuthAction.REG_LOGIN_VIA_FACEBOOK) {
				assert ((facebookPropertiesData.gid != null) && (facebookPropertiesData.facebookID.length() > 0));
				assert ((facebookPropertiesData.facebookID != null) && (facebookPropertiesData.facebookID.length() > 0));
				assert ((facebookPropertiesData.facebookAccessToken != null) && (facebookPropertiesData.facebookAccessToken.length() > 0));
				DebugLog.logDebug("MelriDorAccountAuthenticator",
						"gooseRegLogin() - isRegOrLogin = "
								+ isRegOrLogin
								+ ", facebookPropertiesData.gid = "
								+ facebookPropertiesData.gid
								+ ", facebookPropertiesData.facebookID = "
								+ facebookPropertiesData.facebookID);
				// Builds a fresh object holding only gid, facebookID and the access token, so no
				// other field of the caller's object reaches toJson.
				FacebookPropertiesData subFacebook = new FacebookPropertiesData();
				subFacebook.gid = facebookPropertiesData.gid;
				subFacebook.facebookID = facebookPropertiesData.facebookID;
				subFacebook.facebookAccessToken = facebookPropertiesData.facebookAccessToken;
				restClient.postObject("v20131201/ultima/aaa/loginViaFacebook",
						subFacebook.toJson());
			} else if (isRegOrLogin == AuthAction.REG_LOGIN_VIA_FACEBOOK_V20141007) {
				assert ((facebookPropertiesDatav20141007.gid != null) && (facebookPropertiesDatav20141007.facebookID.length() > 0));
				assert ((facebookPropertiesDatav20141007.facebookID != null) && (facebookPropertiesDatav20141007.facebookID.length() > 0));
				assert ((facebookPropertiesDatav20141007.facebookAccessToken != null) && (facebookPropertiesDatav20141007.facebookAccessToken.length() > 0));
				// The v20141007 Facebook, Weibo and QQ branches all send the same four-field body
				// to v20141007/aaa/loginViaSocialNetwork. Here facebookID is sent as serviceUID.
				JSONObject json =  new JSONObject();
	            try{
	                json.put("gid", facebookPropertiesDatav20141007.gid);
					json.put("serviceProviderID", facebookPropertiesDatav20141007.serviceProviderID);
					json.put("serviceUID", facebookPropertiesDatav20141007.facebookID);
					json.put("serviceAccessToken", facebookPropertiesDatav20141007.facebookAccessToken);
				} catch(JSONException jsonEx) {
					jsonEx.printStackTrace();
				}
				restClient.postObject("v20141007/aaa/loginViaSocialNetwork", json.toString());
			} else if (isRegOrLogin == AuthAction.REG_LOGIN_VIA_Weibo) {
				assert ((weiboPropertiesData.gid != null) && (weiboPropertiesData.serviceUID.length() > 0));
				assert ((weiboPropertiesData.serviceUID != null) && (weiboPropertiesData.serviceUID.length() > 0));
				assert ((weiboPropertiesData.serviceAccessToken != null) && (weiboPropertiesData.serviceAccessToken.length() > 0));
				DebugLog.logDebug("MelriDorAccountAuthenticator",
						"gooseRegLogin() - isRegOrLogin = "
								+ isRegOrLogin
								+ ", weiboPropertiesData.gid = "
								+ weiboPropertiesData.gid
								+ ", weiboPropertiesData.serviceUID = "
								+ weiboPropertiesData.serviceUID);
				JSONObject json =  new JSONObject();
	            try{
	                json.put("gid", weiboPropertiesData.gid);
	                json.put("serviceProviderID", weiboPropertiesData.serviceProviderID);
	                json.put("serviceUID", weiboPropertiesData.serviceUID);
	                json.put("serviceAccessToken", weiboPropertiesData.serviceAccessToken);
	            }catch(JSONException jsonEx){
	                jsonEx.printStackTrace();
	            }
				restClient.postObject("v20141007/aaa/loginViaSocialNetwork", json.toString());
			} else if (isRegOrLogin == AuthAction.REG_LOGIN_VIA_QQ) {
				assert ((qqPropertiesData.gid != null) && (qqPropertiesData.serviceUID.length() > 0));
				assert ((qqPropertiesData.serviceUID != null) && (qqPropertiesData.serviceUID.length() > 0));
				assert ((qqPropertiesData.serviceAccessToken != null) && (qqPropertiesData.serviceAccessToken.length() > 0));
				DebugLog.logDebug("MelriDorAccountAuthenticator",
						"gooseRegLogin() - isRegOrLogin = "
								+ isRegOrLogin
								+ ", qqPropertiesData.gid = " + qqPropertiesData.gid
								+ ", qqPropertiesData.serviceUID = " + qqPropertiesData.serviceUID);
				JSONObject json =  new JSONObject();
	            try{
	                json.put("gid", qqPropertiesData.gid);
	                json.put("serviceProviderID", qqPropertiesData.serviceProviderID);
	                json.put("serviceUID", qqPropertiesData.serviceUID);
	                json.put("serviceAccessToken", qqPropertiesData.serviceAccessToken);
	            }catch(JSONException jsonEx){
					jsonEx.printStackTrace();
				}
				restClient.postObject("v20141007/aaa/loginViaSocialNetwork", json.toString());
			} else if (isRegOrLogin == AuthAction.REG_LOGIN_VIA_Community) {
                assert ((communityData.gid != null) && (communityData.serviceUID.length() > 0));
                assert ((communityData.serviceUID != null) && (communityData.serviceUID.length() > 0));
                assert ((communityData.serviceAccessToken != null) && (communityData.serviceAccessToken.length() > 0));
                // The community branch uses the same four-field body but posts to the v20151123
                // endpoint.
                JSONObject json = new JSONObject();
                try {
                    json.put("gid", communityData.gid);
                    json.put("serviceProviderID", communityData.serviceProviderID);
                    json.put("serviceUID", communityData.serviceUID);
                    json.put("serviceAccessToken", communityData.serviceAccessToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                restClient.postObject("v20151123/aaa/loginViaSocialNetwork", json.toString());
           } else {
				assert (false);
			}
			int code = restClient.getResponseCode();
			DebugLog.logDebug("MelriDorAccountAuthenticator",
					"gooseRegLogin() - isRegOrLogin = "
							+ isRegOrLogin
							+ ", code = " + String.valueOf(code) + ", headers = "
							+ restClient.getHeaderFields().toString());
			Map<String, List<String>> map = restClient.getHeaderFields();
			// the session cookies serve as the auth token
			List<String> list = null;
			// Header names are compared case-insensitively, null keys are skipped, and only the
			// first matching key is used.
			for (String key : map.keySet()) {
				if ((key != null) && key.compareToIgnoreCase("Set-Cookie") == 0) {
					list = map.get(key);
					break;
				}
			}
			// A missing Set-Cookie header is reported as 501 before the status code is checked. So
			// even a 200 response without cookies counts as a failure, and no body is read.
			if (list == null) {
				if (handler == null) {
					throw new AccountException(
						501, null, null);
				}
				sendResult(ResultType.RESULT_IND, new AccountInfo(
					501, null, null), handler);
				return null;
			}
			// On success the body is parsed as StringMessageData for REGISTER and as
			// ProfileSummaryData for every other action. Either way the value returned is the
			// cookie list.
			if (code == 200) {
				ProfileSummaryData profileSummaryData = null;
				StringMessageData stringMessage = null;
				if (isRegOrLogin == AuthAction.REGISTER) {
                    stringMessage = (StringMessageData) restClient
							.readObject(StringMessageData.class);
				} else {
					profileSummaryData = 
						(ProfileSummaryData) restClient.readObject(ProfileSummaryData.class);
				}
				if (handler != null) {
					sendResult(ResultType.RESULT_IND, new AccountInfo(code,
						profileSummaryData, stringMessage), handler);
				}
				return list;
			} else if (code == 401) {
				// On 401 the body is read as a profile summary. Without a handler, the exception
				// carries the activation message and the cookie list, and getAuthToken puts the
				// last cookie in the token slot.
				ProfileSummaryData profileSummaryData = 
					(ProfileSummaryData) restClient.readObject(ProfileSummaryData.class);
				if (handler == null) {
					throw new AccountException(
						code,
						"kindly go to your emailbox and check email from ExampleNav so as to activate your account~~ (Kindly login http://examplenav.example and press the button to re-send validation email)",
						list);
				}
				sendResult(ResultType.RESULT_IND, new AccountInfo(code,
					profileSummaryData, null), handler);
				return null;
			} else if (code == 403) {
				// When the 403 body parses to a message, the server's text replaces the fixed
				// fallback.
				StringMessageData stringMessage = 
					(StringMessageData) restClient.readObject(StringMessageData.class);
				if (handler == null) {
					throw new AccountException(
						code,
						(stringMessage != null)?stringMessage.message:"Incorrect user name / password. Kindly check if they are correct, thanks a lot.",
						null);
				}
				sendResult(ResultType.RESULT_IND, new AccountInfo(code, null,
					stringMessage), handler);
				return null;
			} else if (code == 502) {
				// Same pattern as 403: a server message, when there is one, replaces the fixed
				// text.
				StringMessageData stringMessage = 
					(StringMessageData) restClient.readObject(StringMessageData.class);
				if (handler == null) {
					throw new AccountException(
						code,
						(stringMessage != null)?stringMessage.message:"We're really sorry that Facebook responds us that your authentication failed... Would you make sure you login'ed to Facebook successfully? And please grant email permission so that we can login your Facebook identity. Thanks a lot.",
						null);
				}
				sendResult(ResultType.RESULT_IND, new AccountInfo(code, null,
					stringMessage), handler);
				return null;
			} else if (code == 301 || code == 302) {
				// For 301 or 302 the exception text includes the redirect target found by
				// redirectMessage.
				if (handler == null) {
					throw new AccountException(code,
							redirectMessage(restClient), null);
				}
				sendResult(ResultType.RESULT_IND, new AccountInfo(code, null,
					null), handler);
				return null;
			} else {
				// Any other status throws with an empty message; the code itself tells callers
				// what happened.
				if (handler == null) {
					throw new AccountException(code, "", null);
				}
				sendResult(ResultType.RESULT_IND, new AccountInfo(code, null,
					null), handler);
				return null;
			}
		} catch (AccountException e) {
			// Rethrown unchanged so that the general catch below does not wrap it again and
			// replace its status code with the fixed one.
			throw e;
		} catch (Exception e) {
			// Network, parsing or other failures get a fixed number outside the HTTP status range
			// when thrown, but -1 in handler mode. The two modes therefore report different codes
			// for the same failure.
			DebugLog.logDebug("MelriDorAccountAuthenticator",
					"gooseRegLogin() - e = " + e.getMessage());
			if (handler == null) {
				throw new AccountException(
					87921567, e.toString(), null);
			}
			sendResult(ResultType.RESULT_IND, new AccountInfo(-1, null, null),
				handler);
			return null;
		} finally {
			// Runs after the body has been read, on both the return and the throw paths.
			if (restClient != null) {
				restClient.disconnect();
			}
		}
	}

	/**
	 * Builds a readable redirect note. It checks the status again, then appends the last Location
	 * value: for a Location of "/new" the result is "redirection occur, /new". An IOException text
	 * is appended instead when reading fails.
	 */
	private static String redirectMessage(RestClient restClient) {
		String msgRedirect = "redirection occur, ";
        try { 
            if (restClient.getResponseCode() == 301 ||
                    restClient.getResponseCode() == 302) { 
                Map<String, List<String>> map = restClient.getHeaderFields(); 
                List<String> list = null; 
                for (String key : map.keySet()) { 
                    if ((key != null) && key.compareToIgnoreCase("Location") == 0) { 
                        list = map.get(key); 
                        break; 
                    } 
                } 
                if (list != null) { 
                    msgRedirect += list.get(list.size() - 1); 
                } 
            } 
        } catch (IOException e) { 
                msgRedirect += "Exception : " + e.toString(); 
        } 
        return msgRedirect; 
	}

	/**
	 * Runs the subscription request on a background thread; the outcome arrives at handler as a
	 * ULTIMA_SUBSCRIBE_RESULT_IND message.
	 */
	public static Thread startUltimaSubscribe(
			ProfileSummaryData profileSummaryData, String appID, Handler handler) {
		return startThread(new ProfileSubscribeTask(profileSummaryData, appID, handler));
	}

	/**
	 * Runs the trial-user creation request on a background thread; the result arrives only through
	 * handler.
	 */
	public static Thread startUserTask(String appID,
			Handler handler) {
		return startThread(new CreateTrialUserTask(appID, handler));
	}

	/**
	 * Posts with no body to the API service, not the accounts service. A subscribe request puts
	 * the profile gid in the path; a trial request omits it. Both append appID as a query
	 * parameter. Nothing is returned, so a null handler means the result is dropped.
	 */
	static void attemptUltimaSubscribeOrCreateTrialUser(
			ResultType resultType, ProfileSummaryData profileSummaryData, String appID,
			Handler handler) {
		assert ((resultType == ResultType.ULTIMA_SUBSCRIBE_RESULT_IND) || (resultType == ResultType.ULTIMA_CREATE_TRIAL_USER_RESULT_IND));
		RestClient restClient = null;
		try {
			restClient = new RestClient(context);
			restClient.setBaseUrl(ServiceUrls.getApiUrl(context));
			if (resultType == ResultType.ULTIMA_SUBSCRIBE_RESULT_IND) {
				assert (profileSummaryData != null);
				restClient.postObject(
					"v20130719/pausers/" + profileSummaryData.gid + "?appid="
							+ appID, null);
			} else if (resultType == ResultType.ULTIMA_CREATE_TRIAL_USER_RESULT_IND) {
				restClient.postObject(
					"v20130719/pausers?appid="
							+ appID, null);
			}
			int code = restClient.getResponseCode();
			DebugLog.logDebug("MelriDorAccountAuthenticator",
					"_attemptUltimaSubscribeOrCreateTrialUser() - code = "
							+ String.valueOf(code) + ", headers = "
							+ restClient.getHeaderFields().toString());
			// Success is 200 for both actions, and also 302 for subscribe only. In those cases the
			// response body is passed on as the url. A trial request answered with 302 therefore
			// yields ProfileResult(302, null).
			if ((code == 200)
					|| ((resultType == ResultType.ULTIMA_SUBSCRIBE_RESULT_IND) && (code == 302))) {
				String url = restClient.getBody();
				if (handler != null) {
					sendResult(resultType, new ProfileResult(code, url), handler);
				}
			} else {
				if (handler != null) {
					sendResult(resultType, new ProfileResult(code, null), handler);
				}
			}
		} catch (KeyManagementException e) {
			// Each of the four caught exception types reports the same ProfileResult(-1, null) and
			// differs only in its log line.
			DebugLog.logDebug("MelriDorAccountAuthenticator",
					"_attemptUltimaSubscribeOrCreateTrialUser() - e = " + e);
			if (handler != null) {
				sendResult(resultType, new ProfileResult(-1, null), handler);
			}
		} catch (NoSuchAlgorithmException e) {
			DebugLog.logDebug("MelriDorAccountAuthenticator",
					"_attemptUltimaSubscribeOrCreateTrialUser()- e = " + e);
			if (handler != null) {
				sendResult(resultType, new ProfileResult(-1, null), handler);
			}
		} catch (MalformedURLException e) {
			DebugLog.logDebug("MelriDorAccountAuthenticator",
					"_attemptUltimaSubscribeOrCreateTrialUser()- e = " + e);
			if (handler != null) {
				sendResult(resultType, new ProfileResult(-1, null), handler);
			}
		} catch (IOException e) {
			DebugLog.logDebug("MelriDorAccountAuthenticator",
					"_attemptUltimaSubscribeOrCreateTrialUser()- e = "
							+ e.getMessage());
			if (handler != null) {
				sendResult(resultType, new ProfileResult(-1, null), handler);
			}
		} finally {
			if (restClient != null) {
				restClient.disconnect();
			}
		}
	}

}
