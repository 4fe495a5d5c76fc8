/*
 * Receives the result messages posted by the background account tasks and passes each one to the
 * matching method on the authenticator activity. It reads the ResultType ordinal from Message.what
 * and casts Message.obj to the payload type for that kind of result.
 */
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

		// The worker has already posted its result, so interrupting it only ends any work it has
		// left. Clearing the field records that no task is running now.
		if (this.activity.authThread != null) {
			this.activity.authThread.interrupt();
			this.activity.authThread = null;
		}

		if (message.what == ResultType.RESULT_IND.ordinal()) {
			this.activity.handleProfileResult((AccountInfo) msgbody);
		} else if (message.what == ResultType.ULTIMA_SUBSCRIBE_RESULT_IND.ordinal()) {
			this.activity.handleUltimaSubscribeResult((ProfileResult) msgbody);
		} else if (message.what == ResultType.ULTIMA_CREATE_TRIAL_USER_RESULT_IND.ordinal()) {
			this.activity.handleCreateTrialResult((ProfileResult) msgbody);
		} else {
			assert false; // Impossible condition
		}
	}
}
