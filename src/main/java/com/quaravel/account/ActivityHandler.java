package com.quaravel.account;

import android.os.Handler;
import android.os.Message;

import tw.com.velrenia.log.DebugLog;

class ActivityHandler extends Handler {
	final MelriDorAccountAuthenticatorActivity activity;

	ActivityHandler(MelriDorAccountAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		DebugLog.logDebug("MelriDorAccountAuthenticatorActivity",
			"handleMessage - message = " + ResultType.nameForOrdinal(message.what));
		Object msgbody = null;
		if (message.obj != null) {
			msgbody = message.obj;
			DebugLog.logDebug("MelriDorAccountAuthenticatorActivity", "              - message body = " + msgbody);
		}

		if (this.activity.pendingTask != null) {
			this.activity.pendingTask.interrupt();
			this.activity.pendingTask = null;
		}

		if (message.what == ResultType.RESULT_IND.ordinal()) {
			this.activity.handleResult((AccountInfo) msgbody);
		} else if (message.what == ResultType.ULTIMA_SUBSCRIBE_RESULT_IND.ordinal()) {
			this.activity.handleUltimaResult((ProfileResult) msgbody);
		} else if (message.what == ResultType.ULTIMA_CREATE_TRIAL_USER_RESULT_IND.ordinal()) {
			this.activity.handleRestrictedResult((ProfileResult) msgbody);
		} else {
			assert false; // Impossible condition
		}
	}
}
