package com.quaravel.account;

class FinishRunnable implements Runnable {

	final MelriDorAccountAuthenticatorActivity activity;

	FinishRunnable(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// A running request, or a result already shown, ends the activity through its handlers.
		if (activity.authThread != null || null == activity.progressDialog || !activity.progressDialog.isShowing()) {
			return;
		}
		// The dialog is dismissed before finishing so it is not left attached to a finishing
		// activity.
		activity.dismissProgress();
		activity.finish();
	}

}
