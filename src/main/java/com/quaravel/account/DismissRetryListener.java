/*
 * Dialog button listener that closes the dialog and then ends the authenticator activity with a
 * CANCELED result, passing -1 and null as its other arguments.
 */
package com.quaravel.account;

import android.content.DialogInterface;

import core.account.result.ResultCodes;

class DismissRetryListener implements DialogInterface.OnClickListener {
	final MelriDorAccountAuthenticatorActivity activity;

	DismissRetryListener(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		this.activity.finishActivity(ResultCodes.CANCELED, -1, null);
	}
}
