/*
 * Closes the result dialog and ends the activity. The activity's registrationSuccess flag is
 * returned as the isSuccess extra.
 */
package com.quaravel.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class ResultDialogClickListener implements DialogInterface.OnClickListener {

	final MelriDorAccountAuthenticatorActivity activity;

	ResultDialogClickListener(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		// The result code is always RESULT_CANCELED, so callers must read isSuccess to learn the
		// outcome.
		activity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("isSuccess",
				activity.registrationSuccess));
		activity.finish();
	}
}
