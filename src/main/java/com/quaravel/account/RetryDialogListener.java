/*
 * On click, replays the stored pending result through handleLoginSuccess and then clears it.
 */
package com.quaravel.account;

import android.content.DialogInterface;

class RetryDialogListener implements DialogInterface.OnClickListener {

	final MelriDorAccountAuthenticatorActivity activity;

	RetryDialogListener(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This listener must only be attached while a pending result is stored.
		assert activity.pendingResult != null;
		dialog.dismiss();
		activity.handleLoginSuccess(activity.pendingResult);
		activity.pendingResult = null;
	}

}
