package com.quaravel.account;

import android.content.DialogInterface;

import com.quaravel.environment.ServiceUrls;

class DismissRetryListener implements DialogInterface.OnClickListener {
	final MelriDorAccountAuthenticatorActivity activity;

	DismissRetryListener(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		this.activity.finishActivity(ServiceUrls.resultCount, -1, null);
	}
}
