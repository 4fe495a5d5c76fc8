package com.quaravel.account;

import android.os.Handler;

class CreateTrialUserTask implements Runnable {
	private final String email;
	private final Handler handler;

	CreateTrialUserTask(String email, Handler handler) {
		this.email = email;
		this.handler = handler;
	}

	@Override
	public void run() {
		MelriDorAccountAuthenticator.attemptUltimaSubscribeOrCreateTrialUser(ResultType.ULTIMA_CREATE_TRIAL_USER_RESULT_IND, null,
			this.email, this.handler);
	}
}
