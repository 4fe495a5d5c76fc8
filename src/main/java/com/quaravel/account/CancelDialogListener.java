/*
 * Handles cancelling the authenticator's dialog by interrupting any running request thread and
 * then finishing the activity with a CANCELED result.
 */
package com.quaravel.account;

import android.content.DialogInterface;

import core.account.result.ResultCodes;

import tw.com.velrenia.log.DebugLog;

class CancelDialogListener implements DialogInterface.OnCancelListener {

	final MelriDorAccountAuthenticatorActivity activity;

	CancelDialogListener(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		DebugLog.logInfo("MelriDorAccountAuthenticatorActivity", "dialog cancel has been invoked");
		// With no request thread, cancelling only logs, and the activity stays open.
		if (activity.authThread != null) {
			activity.authThread.interrupt();
			activity.finishActivity(ResultCodes.CANCELED, -1, null);
		}
	}

}
