/*
 * Receives the account manager's outcome for a login and hands the account info to the activity's
 * finishLogin. For the Ultima-subscribe add action, it also shows progress and starts a
 * subscription request. That request's thread is stored in authThread, where cancel handling can
 * interrupt it.
 */
package com.quaravel.account;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;

import tw.com.velrenia.log.DebugLog;

class LoginFinishCallback implements AccountManagerCallback<Boolean> {

	final MelriDorAccountAuthenticatorActivity activity;
	private final AccountInfo info;

	LoginFinishCallback(MelriDorAccountAuthenticatorActivity activity, AccountInfo info) {
		this.activity = activity;
		this.info = info;
	}

	@Override
	public void run(AccountManagerFuture<Boolean> future) {
		try {
			// getResult throws if the request failed or was cancelled. The catch below then only
			// logs, so neither finishLogin nor the subscription runs.
			Boolean success = future.getResult(); // AuthenticatorException,
													// OperationCanceledException
			assert success;
			activity.finishLogin(info);
			if (activity.addAccountAction == MelriDorAccountAuthenticatorActivity.AccountAction.ADD_ACCOUNT_SUBSCRIBE_ULTIMA) {
				// subscribe ultima here
				activity.showProgressAndFinishLater();
				activity.authThread = MelriDorAccountAuthenticator.startUltimaSubscribe(info.profileSummaryData, MelriDorAccountAuthenticatorActivity.wsfmsAppId, activity.handler);
			}
		} catch (Exception e) {
			DebugLog.logDebug("MelriDorAccountAuthenticatorActivity", "finishLogin() - Exception e = " + e);
		}
	}

}
