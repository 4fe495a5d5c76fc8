/*
 * Dialog button listener that only closes the dialog and leaves the authenticator activity open.
 */
package com.quaravel.account;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	final MelriDorAccountAuthenticatorActivity activity;

	DismissListener(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
	}
}
