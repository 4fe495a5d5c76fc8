package com.quaravel.account;

import android.content.DialogInterface;

import com.quaravel.environment.ServiceUrls;

class DismissDialogListener implements DialogInterface.OnClickListener {

	final MelriDorAccountAuthenticatorActivity activity;

	DismissDialogListener(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (activity.usernameField == null)
			activity.finishActivity(ServiceUrls.resultCount, -1, null);
	}

}
