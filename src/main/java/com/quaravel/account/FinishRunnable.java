package com.quaravel.account;

class FinishRunnable implements Runnable {

	final MelriDorAccountAuthenticatorActivity activity;

	FinishRunnable(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dismissProgress();
		activity.finish();
	}

}
