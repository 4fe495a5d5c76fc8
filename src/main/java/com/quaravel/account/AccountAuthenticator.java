/*
 * Authenticates accounts of type com.quaravel.wsfms for the platform account manager and performs
 * the HTTP login and trial-user calls behind it. The system-facing overrides do one of two things.
 * Most return a bundle holding an Intent for the authenticator activity. getAuthToken and
 * confirmCredentials can instead log in directly through gooseRegLogin, which posts JSON to an
 * endpoint chosen by LoginRequestType and collects the Set-Cookie values from the reply.
 * gooseRegLogin reports a failure by posting a ProfileResult to a Handler when one is given, and
 * otherwise by throwing AccountException. The static thread helpers run these requests off the
 * caller's thread and report only through the Handler. Every static network method reads the
 * static context field that the constructor sets, so an instance must exist before they are
 * called.
 */
package com.quaravel.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import account.config.base.AccountConfig;

import data.codec.base.ObjectDecoder;

import app.log.Logger;
import support.common.base.net.HttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.data.CommunityLoginData;
import tw.com.velrenia.data.FacebookPropertiesData;
import tw.com.velrenia.data.FacebookPropertiesDatav20141007;
import tw.com.velrenia.data.ProfileSummaryData;
import tw.com.velrenia.data.QQPropertiesData;
import tw.com.velrenia.data.StringMessageData;
import tw.com.velrenia.data.WeiboPropertiesData;

public class AccountAuthenticator extends AbstractAccountAuthenticator 
{
	/**
	 * Kinds of result message sent to a Handler; postResult uses a constant's ordinal as the
	 * message's what, so RESULT_IND arrives as 1.
	 */
	public enum ResultIndicator 
	{
	    INVALID,
		RESULT_IND,
		ULTIMA_SUBSCRIBE_RESULT_IND,
		ULTIMA_CREATE_TRIAL_USER_RESULT_IND;

	    /**
	     * Maps a Message.what back to a constant name by scanning values() in order; an ordinal
	     * with no matching constant, such as -1 or 4, yields null.
	     */
	    public static String nameOf( int ordinalNum ) 
	    {
	        String validEnumName = null;
	        for ( ResultIndicator result : ResultIndicator.values() ) 
	        {
	            if ( result.ordinal() == ordinalNum )
	            {
	                validEnumName = result.name();
	                break;
	            }
	        }
	        return validEnumName;
	    }
	};
	
	/**
	 * Selects which request gooseRegLogin builds; REGISTER, LOGIN and LOGIN_REGISTER send username
	 * and password, and the REG_LOGIN_VIA variants send one provider's gid, provider id, user id
	 * and access token.
	 */
	public enum LoginRequestType 
	{
		INVALID,
		REGISTER,
		LOGIN,
		LOGIN_REGISTER,
		REG_LOGIN_VIA_FACEBOOK,
		REG_LOGIN_VIA_FACEBOOK_V20141007,
		REG_LOGIN_VIA_MELRIDOR_HEALTH,
		REG_LOGIN_VIA_Weibo,
		REG_LOGIN_VIA_QQ,
		REG_LOGIN_VIA_Community,	
	}
	
	/**
	 * Outcome of gooseRegLogin as posted to a Handler. Depending on the status,
	 * profileSummaryData, stringMessageData or both may be null; httpStatusCode is -1 when the
	 * request threw.
	 */
	public static class ProfileResult 
	{
		public int httpStatusCode;
		public ProfileSummaryData profileSummaryData;
		public StringMessageData stringMessageData;
		
		public ProfileResult( int httpStatusCode, ProfileSummaryData profileSummaryData, StringMessageData stringMessageData )
		{
			this.httpStatusCode = httpStatusCode;
			this.profileSummaryData = profileSummaryData;
			this.stringMessageData = stringMessageData;
		}
		
		public String toString() 
		{
			String s;
			
			s = "httpStatusCode = "+this.httpStatusCode+", profileSummaryData = "+profileSummaryData+", stringMessageData = "+stringMessageData;
			
			return s;
		}
	};
	
	/**
	 * Outcome of a trial-user or subscribe request as posted to a Handler. respMsgBody is read
	 * only on an accepted status and is null otherwise; a status of -1 means the request threw.
	 */
	public static class HttpResponse 
	{
		public int httpStatusCode;
		public String respMsgBody;
		
		public HttpResponse( int httpStatusCode, String respMsgBody )
		{
			this.httpStatusCode = httpStatusCode;
			this.respMsgBody = respMsgBody;
		}
		
		public String toString() 
		{
			String s;
			
			s = "httpStatusCode = "+this.httpStatusCode+", respMsgBody = "+respMsgBody;
			
			return s;
		}
	};	
	
	/**
	 * Static so that the static request methods can build HttpClient and read AccountConfig
	 * credentials; the most recently constructed authenticator sets it.
	 */
	private static Context context;
	
	public AccountAuthenticator( Context context )
	{
		super( context );

		this.context = context;

		Logger.debug( "MelriDorAccountAuthenticator", "MelriDorAccountAuthenticator()" );
		
		// Accounts stored without a membership get the full membership.
		AccountManager accountManager = AccountManager.get( this.context );
		
		// Every stored account of this type is visited so that accounts saved before the
		// membership key existed get a value once an authenticator is created.
		Account[] accounts = accountManager.getAccountsByType( "com.quaravel.wsfms" );
		
		if( accounts != null ) 
		{
			for( int i = 0; i < accounts.length; i++ ) 
			{
				Account account = accounts[i];
				
				String membership = accountManager.getUserData( account, "com.quaravel.account.membership" );
				// Only a missing value is filled in; an account that already has any membership
				// string keeps it.
				if( membership == null ) 
				{
					accountManager.setUserData( account, "com.quaravel.account.membership", "com.quaravel.account.membership.full" );
					Logger.debug( "MelriDorAccountAuthenticator", "MelriDorAccountAuthenticator() - membership assigned." ); 
				}
			}
		}
	}
	
	/**
	 * Does nothing without a Handler, so callers may pass null when nobody listens; the
	 * ProfileResult or HttpResponse travels as the message's obj.
	 */
	private static void postResult( ResultIndicator resultIndicator, Object arg1, Handler handler )
	{
		if( handler == null ) 
		{
			return;
		}
		
		Message msg = handler.obtainMessage( resultIndicator.ordinal(), arg1 );
		
		handler.sendMessage( msg );
	}	
	
	/**
	 * Never adds an account itself. It returns KEY_INTENT so the account manager starts the
	 * authenticator activity, copying login hints from options into the Intent.
	 */
	@Override
	public Bundle addAccount( AccountAuthenticatorResponse accountAuthenticatorResponse,
			                     String accountType, 
			                     String authTokenType, 
			                     String[] requiredFeatures, 
			                     Bundle options )
	{
		Intent intent = new Intent(context, MelriDorAccountAuthenticatorActivity.class);

		intent.putExtra( "accountAuthenticatorResponse", accountAuthenticatorResponse );

		// LoginType defaults to 3 when options carries no such int.
		intent.putExtra("LoginType", options.getInt("LoginType", 3));
		
		// Only the first requested feature equal to the ultima feature is handled, because the
		// loop breaks after copying its extras; any other feature names are ignored.
		if( requiredFeatures != null ) 
		{
			for( String feature : requiredFeatures )
			{
				if( feature.equals( "com.quaravel.account.feature.ultima" ) )
				{
					intent.putExtra( "com.quaravel.account.feature", "com.quaravel.account.feature.ultima" );
					
					String membership = options.getString( "com.quaravel.account.membership" ); // may be null or otherwise
					boolean dropiPOI = options.getBoolean( "dropiPOI", false );
					
					intent.putExtra( "dropiPOI", dropiPOI );
					
					if( membership != null ) {
						intent.putExtra( "com.quaravel.account.membership", membership );
					}
					intent.putExtra( "com.quaravel.com.wsfms.appID", options.getString( "com.quaravel.com.wsfms.appID" ) );
					
					break;
				}
			}
		}
		
		// Provider payloads, email and password are copied only when non-empty. fullname is copied
		// whenever present, even when empty.
		if( options != null ) 
		{
			String string = options.getString( "com.quaravel.account.options.facebook" );
			if( string != null && string.length() > 0 ) {
				intent.putExtra( "com.quaravel.account.options.facebook", string );
			}
			
			string = options.getString( "com.quaravel.account.options.facebookv20141007" );
			if( string != null && string.length() > 0 ) {
				intent.putExtra( "com.quaravel.account.options.facebookv20141007", string );
			}
			
			string = options.getString("com.quaravel.account.options.weibo");
			if (string != null && string.length() > 0) {
				intent.putExtra("com.quaravel.account.options.weibo", string);
			}
			
			string = options.getString("com.quaravel.account.options.qq");
			if (string != null && string.length() > 0) {
				intent.putExtra("com.quaravel.account.options.qq", string);
			}
			
			string = options.getString("com.quaravel.account.options.community");
			if (string != null && string.length() > 0) {
				intent.putExtra("com.quaravel.account.options.community", string);
			}
			
			string = options.getString( "com.quaravel.account.field.email" );
			if( string != null && string.length() > 0 ) {
				intent.putExtra( "com.quaravel.account.field.email", string );
			}
			
			string = options.getString( "com.quaravel.account.field.password" );
			if( string != null && string.length() > 0 ) {
				intent.putExtra( "com.quaravel.account.field.password", string );
			}
			
			string = options.getString( "com.quaravel.account.field.fullname" );
			if( string != null ) {
				intent.putExtra( "com.quaravel.account.field.fullname", string );
			}
			
		}
		
		// The bundle carries only KEY_INTENT, which tells the account manager to launch the
		// activity rather than treat the call as finished.
		Bundle bundle = new Bundle(); 
		bundle.putParcelable(AccountManager.KEY_INTENT, intent); 
					            
		return bundle;
	}
	
	/**
	 * Verifies directly only when the caller supplies KEY_PASSWORD. Without one, or if the login
	 * throws, it falls back to an Intent that reopens the activity in confirm mode for this
	 * username.
	 */
	@Override
	public Bundle confirmCredentials( AccountAuthenticatorResponse response, Account account, Bundle options )
	{
		try 
		{
			// containsKey is tested rather than a null value, so a KEY_PASSWORD entry that holds
			// null still attempts a login with a null password.
			if( options != null && options.containsKey( AccountManager.KEY_PASSWORD ) ) 
			{
				final String password = options.getString( AccountManager.KEY_PASSWORD );

				List<String> cookies =
						gooseRegLogin( AccountAuthenticator.LoginRequestType.LOGIN_REGISTER, 
								account.name, 
								password, 
								null, null, 
								null, null, null, 
								null, null );

				Bundle result = new Bundle();
				// gooseRegLogin returns cookies only for status 200, so true here means the server
				// accepted the credentials and set a cookie.
				result.putBoolean( AccountManager.KEY_BOOLEAN_RESULT,
                        cookies != null );

				return result;
			}
		} 
		catch( Exception ex )
		{
			// Any failure, including AccountException for a rejected password, is swallowed here
			// so control reaches the Intent fallback below.
			ex.printStackTrace();
		}
 
		// The confirm-credentials Intent also carries the response so the activity can report back
		// to the waiting caller.
		final Intent intent = new Intent( context, MelriDorAccountAuthenticatorActivity.class );
		intent.putExtra( "gooseUsername", account.name );
		intent.putExtra( "gooseConfirmCredentials", true );

		intent.putExtra( "accountAuthenticatorResponse", response );

		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}
	
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) 
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getAuthTokenLabel( String authTokenType )
	{		
		return "www.vantora.example";
	}
	
	
	/**
	 * Picks one login method from the account's stored data by priority. A password is used only
	 * when no Facebook payload is stored; after that come the Facebook payload, its v20141007
	 * variant, Weibo, QQ and Community. The last cookie returned becomes the auth token.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) 
	{
		AccountManager am = AccountManager.get(context);

		String password = am.getPassword(account);
		
		String sidUserData = am.getUserData(account, "com.quaravel.account.options.facebook");
		
		String sidForFacebookVer20141007UserData = am.getUserData(account, "com.quaravel.account.options.facebookv20141007");
		
		String sidForSinaWeibo = am.getUserData(account, "com.quaravel.account.options.weibo");
		
		String sidForQQ = am.getUserData(account, "com.quaravel.account.options.qq");
		
		String sidForCommunity = am.getUserData(account, "com.quaravel.account.options.community");
		
		List<String> cookies = null;
		
		try {
		// A password together with a stored Facebook payload takes the Facebook branch, since this
		// test requires sidUserData to be null.
		if( ( password != null ) && ( sidUserData == null ) ) 
		{
			Logger.debug( "MelriDorAccountAuthenticator", "getAuthToken - password" ); 
			cookies =
					gooseRegLogin(
							AccountAuthenticator.
							LoginRequestType.LOGIN_REGISTER, 
							account.name,
							password, 
							null, null,
							null, null, null,

							null, null );
		}
		else if( sidUserData != null ) 
		{
			Logger.debug( "MelriDorAccountAuthenticator", "getAuthToken - Facebook" ); 

			// The stored user data is a string that ObjectDecoder turns back into the provider's
			// data object; the cast assumes it was encoded from that class.
			FacebookPropertiesData facebookPropertiesData = (FacebookPropertiesData) new ObjectDecoder().decode(sidUserData);
			
			cookies =
					gooseRegLogin(
							LoginRequestType.REG_LOGIN_VIA_FACEBOOK, 
							null,
							null, 
								null, null,
								facebookPropertiesData, null, null,

								null, null );
		} 
		else if( sidForFacebookVer20141007UserData != null ) 
		{
			Logger.debug( "MelriDorAccountAuthenticator", "getAuthToken - Facebook New API" ); 

			FacebookPropertiesDatav20141007 facebookPropertiesDatav20141007 = (FacebookPropertiesDatav20141007) new ObjectDecoder().decode(sidForFacebookVer20141007UserData);
			
			cookies =
					gooseRegLogin(
							LoginRequestType.REG_LOGIN_VIA_FACEBOOK_V20141007, 
							null,
							null, 
								null, null,
								null, facebookPropertiesDatav20141007, null,

								null, null );
		} 
		else if( sidForSinaWeibo != null ) 
		{
			Logger.debug( "MelriDorAccountAuthenticator", "getAuthToken - Weibo" ); 
			
			WeiboPropertiesData weiboPropertiesData = (WeiboPropertiesData) new ObjectDecoder().decode(sidForSinaWeibo);
			
			cookies =
					gooseRegLogin(
							LoginRequestType.REG_LOGIN_VIA_Weibo, 
							null,
							null, 
								null, null,
								null, null, weiboPropertiesData,

								null, null );
		} 
		else if( sidForQQ != null ) 
		{
			Logger.debug( "MelriDorAccountAuthenticator", "getAuthToken - QQ" ); 
			
			QQPropertiesData qqPropertiesData = (QQPropertiesData) new ObjectDecoder().decode(sidForQQ);

			cookies =
					gooseRegLogin(
							LoginRequestType.REG_LOGIN_VIA_QQ, 
							null,
							null, 
								null, null,
								null, null, null,
								qqPropertiesData, null);
		}
		else if( sidForCommunity != null ) 
		{
			Logger.debug( "MelriDorAccountAuthenticator", "getAuthToken - Community" ); 

			CommunityLoginData communityLoginData = (CommunityLoginData) new ObjectDecoder().decode(sidForCommunity);
			
			cookies =
					gooseRegLogin(
							LoginRequestType.REG_LOGIN_VIA_Community, 
							null,
							null, 
								null, null,
								null, null, null,
								null, 
								communityLoginData
								);
		}

		// cookies is null when no branch matched, for example no password and no provider data, or
		// when gooseRegLogin returned without status 200.
		if( cookies != null ) 
		{
			final Bundle result = new Bundle();
			result.putString( AccountManager.KEY_ACCOUNT_NAME, account.name );
			result.putString( AccountManager.KEY_ACCOUNT_TYPE, "com.quaravel.wsfms" );
			
			int cookiesNum = cookies.size();
			// Uses the last Set-Cookie value as the token; with three values, index 2 is taken.
			result.putString( AccountManager.KEY_AUTHTOKEN, cookies.get( cookiesNum - 1 ) );				
			return result;
		} else {
			Logger.debug( "MelriDorAccountAuthenticator", "getAuthToken - enter password" ); 

			// if password != nil and sidUserData == nil, creds fail, we'll ask for new pwd.
			
			// if password == nil and sidUserData != nil, facebook fail, we'll ask for new pwd.
			final Intent intent = new Intent( context, MelriDorAccountAuthenticatorActivity.class );
			intent.putExtra( "gooseUsername", account.name );
			intent.putExtra( "gooseConfirmCredentials", true );

			intent.putExtra( "accountAuthenticatorResponse", response );
			
			Bundle result = new Bundle();
			result.putParcelable( AccountManager.KEY_INTENT, intent );
			
			// Marks this outcome with a fixed status code in a custom key so callers can tell it
			// apart from a server status.
			result.putInt("com.quaravel.wsfms.auth.result.httpStatusCode",
                    15678792);
			 
			return result;
		}
		} catch( AccountException ex ) {
			// A rejected login is returned as a normal bundle with account name, type, status code
			// and message rather than as an error bundle.
			Bundle result = new Bundle();
			result.putString( AccountManager.KEY_ACCOUNT_NAME, account.name );
			result.putString( AccountManager.KEY_ACCOUNT_TYPE, "com.quaravel.wsfms" );
			
			// For a 401, gooseRegLogin puts the response cookies into the exception, so the last
			// of them still becomes the auth token; exceptions without errors leave KEY_AUTHTOKEN
			// unset.
			List<String> accountExceptionErrors = ex.getErrors();
			if( accountExceptionErrors != null && accountExceptionErrors.size() > 0 ) {
				int cookiesNum = accountExceptionErrors.size();
				result.putString( AccountManager.KEY_AUTHTOKEN, accountExceptionErrors.get( cookiesNum - 1 ) );			
			}
			
			result.putInt("com.quaravel.wsfms.auth.result.httpStatusCode", ex.getCode());
			result.putString("com.quaravel.wsfms.auth.result.detailMessage", ex.getMessage());
			 
			return result;
		}
	}

	/**
	 * Reports every feature as unsupported regardless of the names requested or the account.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse,
			                  Account account,
			                  String[] features)
	{
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	/**
	 * Answers with the platform's unsupported-operation error instead of throwing, so the caller
	 * gets an error bundle.
	 */
	@Override
	public Bundle updateCredentials( AccountAuthenticatorResponse response,
			                         Account account, 
			                         String authTokenType,
			                         Bundle options )
	{
		final Bundle result = new Bundle();
		result.putInt( AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION );
		result.putString(AccountManager.KEY_ERROR_MESSAGE,
                "updateCredentials() - Operation not supported by MelriDorAccountAuthenticator");
		return result;
	}
	
	/**
	 * Wraps the runnable in a new Thread, starts it and returns it already running, so callers can
	 * join it but must not start it again.
	 */
	public static Thread startThread( final Runnable runnable )
	{
		Thread thread =
				new Thread() 
				{
		            @Override
					public void run() 
					{
		                    runnable.run();
		            }
		    };

		thread.start();
		
		return thread;
	}
	
	/**
	 * Sends one register or login request and returns the response's Set-Cookie values, but only
	 * for status 200. It runs on the calling thread and requires the static context. With a
	 * Handler, every outcome is posted and failures return null; without one, failures throw
	 * AccountException. Only the provider object matching isRegOrLogin is read, and it must be
	 * non-null for the REG_LOGIN_VIA types.
	 */
	public static List<String> gooseRegLogin( LoginRequestType isRegOrLogin,
	           String gooseUserName, 
	           String goosePassword,
	           String gooseFullName,
	           Handler handler,
	           FacebookPropertiesData facebookPropertiesData,
	           FacebookPropertiesDatav20141007 facebookPropertiesDatav20141007,
	           WeiboPropertiesData weiboPropertiesData,
	           QQPropertiesData qqPropertiesData,
	           CommunityLoginData communityLoginData
            ) throws AccountException
	{
		HttpClient client = null;

		try
		{
			// A new client is made per call and disconnected in the finally block, so no
			// connection outlives this method.
			client = new HttpClient( context );

			// Sends any stored login cookie with the request.
			String cookie = AccountConfig.getLoginCredentials( context );
			client.setCookie( cookie );
			client.setTimeout( 120 );

			// The three credential types share one JSON body; a JSONException while building it is
			// only printed, so a partial body may still be sent.
			if( ( isRegOrLogin == LoginRequestType.REGISTER )
					|| ( isRegOrLogin == LoginRequestType.LOGIN )
					|| ( isRegOrLogin == LoginRequestType.LOGIN_REGISTER ) )
			{
				JSONObject gooseData = new JSONObject();

				try
				{
					gooseData.put( "username", gooseUserName );
					gooseData.put( "password", goosePassword );
					gooseData.put( "fullname", gooseFullName );
				} catch( JSONException ex )
				{
					ex.printStackTrace();
				}

				Logger.debug( "MelriDorAccountAuthenticator",
						"gooseRegLogin() - isRegOrLogin = " +
								isRegOrLogin +
								", gooseData.username = " +
								gooseData.optString ( "username" ) );

				if( isRegOrLogin == LoginRequestType.REGISTER )
				{
					client.post( "v20151123/aaa/register", gooseData.toString() );
				} else if( isRegOrLogin == LoginRequestType.LOGIN )
				{
					client.post( "v20151123/aaa/login", gooseData.toString() );
				} else
				{
					// LOGIN_REGISTER uses the same login endpoint as LOGIN.
					client.post( "v20151123/aaa/login", gooseData.toString() );
				}
			} else if( isRegOrLogin == LoginRequestType.REG_LOGIN_VIA_FACEBOOK )
			{
				// gid, serviceProviderID, serviceUID, serviceAccessToken

				Logger.debug( "MelriDorAccountAuthenticator",
						"gooseRegLogin() - isRegOrLogin = " +
								isRegOrLogin +
								", facebookPropertiesData.gid = " + facebookPropertiesData.gid +
								", facebookPropertiesData.facebookID = " + facebookPropertiesData.facebookID );

				JSONObject facebookData = new JSONObject();

				try
				{
					facebookData.put( "gid", facebookPropertiesData.gid );
					// This older Facebook payload has no provider id field, so a fixed value is
					// sent; the v20141007 variant sends its own serviceProviderID.
					facebookData.put( "serviceProviderID", "2" );
					facebookData.put( "serviceUID", facebookPropertiesData.facebookID );
					facebookData.put( "serviceAccessToken", facebookPropertiesData.facebookAccessToken );
				} catch( JSONException ex )
				{
					ex.printStackTrace();
				}

				client.post( "v20141007/aaa/loginViaSocialNetwork", facebookData.toString() );
			}
			else if( isRegOrLogin == LoginRequestType.REG_LOGIN_VIA_FACEBOOK_V20141007 )
			{
				// gid, serviceProviderID, serviceUID, serviceAccessToken

				JSONObject facebookData = new JSONObject();

				try
				{
					facebookData.put( "gid", facebookPropertiesDatav20141007.gid );
					facebookData.put( "serviceProviderID", facebookPropertiesDatav20141007.serviceProviderID );
					facebookData.put( "serviceUID", facebookPropertiesDatav20141007.facebookID );
					facebookData.put( "serviceAccessToken", facebookPropertiesDatav20141007.facebookAccessToken );
				} catch( JSONException ex )
				{
					ex.printStackTrace();
				}

				client.post( "v20141007/aaa/loginViaSocialNetwork", facebookData.toString() );
			}
			else if( isRegOrLogin == LoginRequestType.REG_LOGIN_VIA_Weibo )
			{
				Logger.debug( "MelriDorAccountAuthenticator",
						"gooseRegLogin() - isRegOrLogin = " +
								isRegOrLogin +
								", weiboPropertiesData.gid = " + weiboPropertiesData.gid +
								", weiboPropertiesData.serviceUID = " + weiboPropertiesData.serviceUID );
				//gid, serviceProviderID, serviceUID, serviceAccessToken
				JSONObject weiboData = new JSONObject();

				try
				{
					weiboData.put( "gid", weiboPropertiesData.gid );
					weiboData.put( "serviceProviderID", weiboPropertiesData.serviceProviderID );
					weiboData.put( "serviceUID", weiboPropertiesData.serviceUID );
					weiboData.put( "serviceAccessToken", weiboPropertiesData.serviceAccessToken );
				} catch( JSONException ex )
				{
					ex.printStackTrace();
				}

				client.post( "v20141007/aaa/loginViaSocialNetwork", weiboData.toString() );
			}
			else if( isRegOrLogin == LoginRequestType.REG_LOGIN_VIA_QQ )
			{
				Logger.debug( "MelriDorAccountAuthenticator",
						"gooseRegLogin() - isRegOrLogin = " +
								isRegOrLogin +
								", qqPropertiesData.gid = " + qqPropertiesData.gid +
								", qqPropertiesData.serviceUID = " + qqPropertiesData.serviceUID );
				//gid, serviceProviderID, serviceUID, serviceAccessToken
				JSONObject qqData = new JSONObject();

				try
				{
					qqData.put( "gid", qqPropertiesData.gid );
					qqData.put( "serviceProviderID", qqPropertiesData.serviceProviderID );
					qqData.put( "serviceUID", qqPropertiesData.serviceUID );
					qqData.put( "serviceAccessToken", qqPropertiesData.serviceAccessToken );
				} catch( JSONException ex )
				{
					ex.printStackTrace();
				}

				client.post( "v20141007/aaa/loginViaSocialNetwork", qqData.toString() );
			}
			else if( isRegOrLogin == LoginRequestType.REG_LOGIN_VIA_Community )
			{
				//gid, serviceProviderID, serviceUID, serviceAccessToken
				JSONObject communityData = new JSONObject();

				try
				{
					communityData.put( "gid", communityLoginData.gid );
					communityData.put( "serviceProviderID", communityLoginData.serviceProviderID );
					communityData.put( "serviceUID", communityLoginData.serviceUID );
					communityData.put( "serviceAccessToken", communityLoginData.serviceAccessToken );
				} catch( JSONException ex )
				{
					ex.printStackTrace();
				}

				client.post( "v20151123/aaa/loginViaSocialNetwork", communityData.toString() );
			}

			// Reading the status here completes the request before the headers are examined.
			int code = client.getResponseCode();

			// Only the header names are logged; the values carry the session cookies.
			Logger.debug( "MelriDorAccountAuthenticator",
					"gooseRegLogin() - isRegOrLogin = " +
							isRegOrLogin +
							", code = " + String.valueOf( code ) +
							", headers = " +
							client.getHeaderFields().keySet().toString() );


			List<String> cookies = null;

			Map<String, List<String>> headers = client.getHeaderFields();
			
			// Header names are compared ignoring case, and the null key that HttpURLConnection
			// uses for the status line is skipped.
			for( String key : headers.keySet() )
			{
				if( ( key != null ) && ( key.compareToIgnoreCase( "Set-Cookie" ) == 0 ) )
				{ 
					cookies = headers.get( key );
					break;
				}
			}

			// A response without Set-Cookie is reported as 501 whatever the real status, and the
			// status-specific parsing below is skipped.
			if( cookies == null )
			{
				if( handler == null )
				{
					// With no Handler the exception carries only the code, with no message and no
					// errors.
					throw new AccountException( 501, null, null );					
				}

				postResult( ResultIndicator.RESULT_IND,

				new ProfileResult( 501, null, null ), handler );
			} else
			{
				// Status handling runs only when a cookie arrived. Every branch except 200 either
				// throws without a Handler or posts to it.
				if( code == 200 )
				{
					StringMessageData stringMessageData = null;					
					ProfileSummaryData profileSummaryData = null;
					
					// A successful registration is parsed as a message; every other successful
					// request is parsed as a profile summary.
					if( isRegOrLogin == LoginRequestType.REGISTER )
					{
						stringMessageData = client.<StringMessageData>parseResponse( StringMessageData.class );
					} else 
					{
						profileSummaryData = client.<ProfileSummaryData>parseResponse( ProfileSummaryData.class );
					}
					
					if( handler != null )
					{
						postResult( ResultIndicator.RESULT_IND,
				                new ProfileResult( code, profileSummaryData, stringMessageData ), 
				                handler );
					}															
				} else if( code == 401 )
				{
					// The profile is parsed even when no Handler waits for it. The exception
					// thrown instead carries the cookies, which getAuthToken turns into a token.
					ProfileSummaryData profileSummaryData = client.<ProfileSummaryData>parseResponse( ProfileSummaryData.class );

					if( handler == null )
					{
						throw new AccountException(
								code,
								"kindly go to your emailbox and check email from Vantora so as to activate your account~~ " +
										"(Kindly login http://vantora.example and press the button to re-send validation email)",
								cookies );
					}

					postResult( ResultIndicator.RESULT_IND,
			                new ProfileResult( code, profileSummaryData, null ), 
			                handler );
				} else if( code == 403 )
				{
					// Without a Handler, a server-supplied message replaces the default text.
					StringMessageData stringMessageData = 
							client.<StringMessageData>parseResponse( StringMessageData.class );

					if( handler == null )
					{
						String errMsg = "Incorrect user name / password. " +
						"Kindly check if they are correct, thanks a lot.";
						
						if( stringMessageData != null )
						{
							errMsg = stringMessageData.message;
						}
						
						throw new AccountException( code, errMsg, null );
					}							

					postResult( ResultIndicator.RESULT_IND,
			                new ProfileResult( code, null, stringMessageData ), 
			                handler );

				} else if( code == 502 )
				{
					StringMessageData stringMessageData = 
							client.<StringMessageData>parseResponse( StringMessageData.class );
					
					if( handler == null )
					{
						String errMsg = "We're really sorry that Facebook responds us that your authentication failed... " +
						"Would you make sure you login'ed to Facebook successfully? " +
						"And please grant email permission so that we can login your Facebook identity. " +
						"Thanks a lot.";
						
						if( stringMessageData != null )
						{
							errMsg = stringMessageData.message;
						}
						
						throw new AccountException( code, errMsg, null );
					}							

					postResult( ResultIndicator.RESULT_IND,
			                new ProfileResult( code, null, stringMessageData ), 
			                handler );
				} 
				else if( code == HttpURLConnection.HTTP_MOVED_PERM
						|| code == HttpURLConnection.HTTP_MOVED_TEMP )
				{ 
					// 301 and 302 are not followed; they are reported with their own code.
					if( handler == null )
					{
						throw new AccountException( code, "redirection occur", null );
					}

					postResult( ResultIndicator.RESULT_IND,
			                new ProfileResult( code, null, null ), 
			                handler );
				} else 
				{
					// Any other status becomes an exception with an empty message, or a
					// ProfileResult with no data.
					if( handler == null )
					{
						throw new AccountException( 
						code, 
						"",
						null );
					}

					postResult( ResultIndicator.RESULT_IND,
			                new ProfileResult( code, null, null ), 
			                handler );
				}
			}			

			// Only a successful login hands back the cookies.
			return ( code == 200 ) ? cookies : null;
		} catch( AccountException ex )
		{
			// Rethrown as is, so the generic handler below does not wrap the exceptions thrown
			// above.
			throw ex;
		} catch( Exception ex )
		{
			// Any other failure, such as an IO or parsing error, ends up here; only the
			// exception's message is logged.
			Logger.debug( "MelriDorAccountAuthenticator", "gooseRegLogin() - e = " + ex.getMessage() );

			if( handler == null )
			{
				// Without a Handler the failure becomes an AccountException with a fixed code and
				// the exception's text as its message.
				throw new AccountException(
						87921567,
						ex.toString(),
						null );
			}

			// With a Handler the failure is posted with status -1, and the method then returns
			// null after the finally block.
			postResult( ResultIndicator.RESULT_IND,
	                new ProfileResult( -1, null, null ), 
	                handler );
		}  finally
		{
			// client stays null if its constructor threw, so the null check keeps the finally
			// block from throwing.
			if( client != null )
			{
				client.disconnect();
			}
		}

		// Reached only when an exception was posted to a Handler.
		return null;
	}
		
	/**
	 * Runs gooseRegLogin on a new thread and returns that thread. Results reach the caller only
	 * through the Handler; without one, failures are printed and lost.
	 */
	public static Thread startRegLoginThread( 
			final LoginRequestType isRegOrLogin,
			final String gooseUserName, 
			final String goosePassword,
			final String gooseFullName,
			final Handler handler,
			final FacebookPropertiesData facebookPropertiesData,
			final FacebookPropertiesDatav20141007 facebookPropertiesDatav20141007,
			final WeiboPropertiesData weiboPropertiesData,
			final QQPropertiesData qqPropertiesData,
			final CommunityLoginData communityLoginData
		)
	{
		return startThread( new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// Only the first non-null provider object is forwarded, in the order Facebook,
					// v20141007, Weibo, QQ, Community; the request type must still agree with it.
					if( facebookPropertiesData != null )
					{
						gooseRegLogin(
								isRegOrLogin,
								gooseUserName,
								goosePassword,
								gooseFullName,
								handler,
								facebookPropertiesData,
								null,
								null,
								null,
								null
						);
					}
					else if( facebookPropertiesDatav20141007 != null )
					{
						gooseRegLogin(
								isRegOrLogin,
								gooseUserName,
								goosePassword,
								gooseFullName,
								handler,
								null,
								facebookPropertiesDatav20141007,
								null,
								null,
								null
						);
					}
					else if( weiboPropertiesData != null )
					{
						gooseRegLogin(
								isRegOrLogin,
								gooseUserName,
								goosePassword,
								gooseFullName,
								handler,
								null,
								null,
								weiboPropertiesData,
								null,
								null
						);
					} else if( qqPropertiesData != null )
					{
						gooseRegLogin(
								isRegOrLogin,
								gooseUserName,
								goosePassword,
								gooseFullName,
								handler,
								null,
								null,
								null,
								qqPropertiesData,
								null
						);
					} else if( communityLoginData != null )
					{
						gooseRegLogin(
								isRegOrLogin,
								gooseUserName,
								goosePassword,
								gooseFullName,
								handler,
								null,
								null,
								null,
								null,
								communityLoginData
						);
					}
					else
					{
						// No provider data forwards only the credential fields, which suits
						// REGISTER, LOGIN and LOGIN_REGISTER.
						gooseRegLogin(
								isRegOrLogin,
								gooseUserName,
								goosePassword,
								gooseFullName,
								handler,
								null,
								null,
								null,
								null,
								null
						);
					}
				} catch( Exception ex )
				{
					// Exceptions, including AccountException, are printed here because nothing on
					// this thread can receive them.
					ex.printStackTrace();
				}
			}
		});
	}
	
	  /**
	   * Starts a thread that asks the server to create a trial user for appId; the outcome arrives
	   * as an HttpResponse message tagged ULTIMA_CREATE_TRIAL_USER_RESULT_IND.
	   */
	  public static Thread startCreateTrialUserThread( final String appId,
              final Handler handler ) 
	  {
		
		return startThread( new Runnable() {
			@Override
			public void run()
			{
				// The trial path never reads the profile, so null is passed for it.
				attemptUltimaSubscribeOrCreateTrialUser(
			              ResultIndicator.ULTIMA_CREATE_TRIAL_USER_RESULT_IND,
			              null, //not used
			              appId,
			              handler
			        );

			}
		});		
	  }

	  /**
	   * Posts with no body to the pausers endpoint, either for an existing user's gid or to create
	   * a trial user. The outcome is reported only through the Handler, under the caller's result
	   * indicator.
	   */
	  private static void attemptUltimaSubscribeOrCreateTrialUser( 
			  ResultIndicator resultIndicator,
			  ProfileSummaryData profileSummaryData,
			  String appId,
	          Handler handler
			) 
	  {
		HttpClient client = null;
		
		try 
		{
			client = new HttpClient( context );
			
			// Uses the ultima credentials cookie rather than the login cookie used by
			// gooseRegLogin.
			String cookie = AccountConfig.getUltimaCredentials( context );
			client.setCookie( cookie );
			
			// The subscribe path needs profileSummaryData with its gid; the trial path adds only
			// appid to the URL.
			if( resultIndicator == ResultIndicator.ULTIMA_SUBSCRIBE_RESULT_IND ) 
			{
				client.post(
                        "v20130719/pausers/" + profileSummaryData.gid + "?appid=" + appId,
                        null);
			}
			else if( resultIndicator == ResultIndicator.ULTIMA_CREATE_TRIAL_USER_RESULT_IND ) 
			{
				client.post( "v20130719/pausers?appid=" + appId, null );
			}
			
			int code = client.getResponseCode();

			// Only the header names are logged; the values may carry session cookies.
			Logger.debug( "MelriDorAccountAuthenticator",
					"_attemptUltimaSubscribeOrCreateTrialUser() - code = " + String.valueOf( code ) 
											 + ", headers = " + client.getHeaderFields().keySet().toString() );
			
			// The request counts as accepted on 200, or on 302 for a subscribe; anything else is
			// posted with a null body.
			if( !( code == 200 || 
					( resultIndicator == ResultIndicator.ULTIMA_SUBSCRIBE_RESULT_IND
							&& code == 302 ) ) )
			{
				if( handler != null ) 
				{
					postResult( resultIndicator, new HttpResponse( code, null ), handler );
				}
			} else 
			{
				// The body is read only for accepted responses and is passed on without parsing.
				String respMsgBody = client.getResponseBody();
				
				if( handler != null ) 
				{
					postResult( resultIndicator, new HttpResponse( code, respMsgBody ), handler );
				}
			}
		} catch( KeyManagementException e ) 
		{
			// Each caught failure is logged and posted as status -1 with no body, so listeners see
			// one failure shape.
			Logger.debug( "MelriDorAccountAuthenticator", 
					      "_attemptUltimaSubscribeOrCreateTrialUser() - e = " + e );
			
			if( handler != null ) 
			{
				postResult( resultIndicator, 
						new HttpResponse( 
								-1,
								null ), 
								handler );
			}
		} catch (NoSuchAlgorithmException e) 
		{
			Logger.debug( "MelriDorAccountAuthenticator", 
					      "_attemptUltimaSubscribeOrCreateTrialUser()- e = " + e );
			
			if( handler != null ) 
			{
				postResult( resultIndicator, 
						new HttpResponse( 
								-1,
								null ), 
								handler );
			}
		} catch (MalformedURLException e) 
		{
			Logger.debug( "MelriDorAccountAuthenticator", 
					      "_attemptUltimaSubscribeOrCreateTrialUser()- e = " + e );
			
			if( handler != null ) 
			{
				postResult( resultIndicator, 
						new HttpResponse(
								-1,
								null ), 
								handler );
			}			
		} catch (IOException e) 
		{
			Logger.debug( "MelriDorAccountAuthenticator", 
					      "_attemptUltimaSubscribeOrCreateTrialUser()- e = " + e.getMessage() );
			
			if( handler != null ) 
			{
				postResult( resultIndicator, 
						new HttpResponse(
								-1,
								null ), 
								handler );
			}	
		} finally 
		{
			// Disconnects on every exit, including the exception paths above.
			if( client != null ) 
			{
				client.disconnect();
			}
		}
	}
}
