/*
 * Runnable that asks the authenticator to create a trial user for the app ID, with no profile
 * summary, and reports back through the handler.
 */
package com.quaravel.account;

import android.os.Handler;

class CreateTrialUserTask implements Runnable {
	private final String appID;
	private final Handler handler;

	CreateTrialUserTask(String appID, Handler handler) {
		this.appID = appID;
		this.handler = handler;
	}

	@Override
	public void run() {
		MelriDorAccountAuthenticator.attemptUltimaSubscribeOrCreateTrialUser(ResultType.ULTIMA_CREATE_TRIAL_USER_RESULT_IND, null,
			this.appID, this.handler);
	}
}
