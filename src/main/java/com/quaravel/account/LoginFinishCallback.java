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
			Boolean success = future.getResult(); // AuthenticatorException,
													// OperationCanceledException
			assert success;
			activity.finishLogin2(info);
			if (activity.action == AccountFlowStep.ADD_ACCOUNT_SUBSCRIBE_ULTIMA) {
				// subscribe ultima here
				activity.showProgress();
				activity.pendingTask = MelriDorAccountAuthenticator.startUltimaSubscribe(info.authToken, MelriDorAccountAuthenticatorActivity.appId, activity.handler);
			}
		} catch (Exception e) {
			DebugLog.logDebug("MelriDorAccountAuthenticatorActivity", "finishLogin() - Exception e = " + e);
		}
	}

}
