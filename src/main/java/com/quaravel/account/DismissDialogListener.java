/*
 * Closes a dialog on click and finishes the activity as canceled when it has no username field.
 */
package com.quaravel.account;

import android.content.DialogInterface;

import core.account.result.ResultCodes;

class DismissDialogListener implements DialogInterface.OnClickListener {

	final MelriDorAccountAuthenticatorActivity activity;

	DismissDialogListener(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// A non-null username field leaves the activity open after the dialog closes.
		if (activity.usernameField == null)
			activity.finishActivity(ResultCodes.CANCELED, -1, null);
	}

}
