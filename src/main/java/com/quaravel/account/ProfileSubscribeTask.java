/*
 * Runnable that asks the authenticator to subscribe the given profile summary under the app ID. It
 * reports back through the handler, tagged with ULTIMA_SUBSCRIBE_RESULT_IND.
 */
package com.quaravel.account;

import android.os.Handler;

import tw.com.velrenia.data.ProfileSummaryData;

class ProfileSubscribeTask implements Runnable {
	private final ProfileSummaryData profileSummary;
	private final String appID;
	private final Handler handler;

	ProfileSubscribeTask(ProfileSummaryData profileSummary, String appID, Handler handler) {
		this.profileSummary = profileSummary;
		this.appID = appID;
		this.handler = handler;
	}

	@Override
	public void run() {
		MelriDorAccountAuthenticator.attemptUltimaSubscribeOrCreateTrialUser(ResultType.ULTIMA_SUBSCRIBE_RESULT_IND, this.profileSummary,
			this.appID, this.handler);
	}
}
