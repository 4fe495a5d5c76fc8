/*
 * Runnable for a worker thread that performs a register or login call. It holds the credentials,
 * the handler for the reply, and up to five kinds of third-party login data. When run, it forwards
 * at most one of those data objects to regLogin and passes null for the rest, so the authenticator
 * sees a single login source.
 */
package com.quaravel.account;

import android.os.Handler;

import tw.com.velrenia.data.CommunityLoginData;
import tw.com.velrenia.data.FacebookPropertiesData;
import tw.com.velrenia.data.FacebookPropertiesDatav20141007;
import tw.com.velrenia.data.QQPropertiesData;
import tw.com.velrenia.data.WeiboPropertiesData;

class LoginTask implements Runnable {
	private final AuthAction action;
	private final FacebookPropertiesData facebookData;
	private final FacebookPropertiesDatav20141007 facebookV20141007Data;
	private final WeiboPropertiesData weiboData;
	private final QQPropertiesData qqData;
	private final CommunityLoginData communityData;
	private final String userName;
	private final String password;
	private final String fullname;
	private final Handler handler;

	/**
	 * The parameter order differs from the field order: the first data object comes first and the
	 * other four come after the handler, so check positions when adding a source.
	 */
	LoginTask(FacebookPropertiesData facebookData, AuthAction action, String userName, String password, String fullname,
		Handler handler, FacebookPropertiesDatav20141007 facebookV20141007Data, WeiboPropertiesData weiboData, QQPropertiesData qqData
			, CommunityLoginData communityData) {
		this.facebookData = facebookData;
		this.action = action;
		this.userName = userName;
		this.password = password;
		this.fullname = fullname;
		this.handler = handler;
		this.facebookV20141007Data = facebookV20141007Data;
		this.weiboData = weiboData;
		this.qqData = qqData;
		this.communityData = communityData;
	}

	@Override
	public void run() {
		try {
			// Sources are tried in a fixed priority order. If, say, both the first data object and
			// the weibo data are set, only the first data object is sent and the weibo data is
			// dropped.
			if (this.facebookData != null) {
				MelriDorAccountAuthenticator.regLogin(
					this.action, this.userName, this.password,
					this.fullname, this.handler, this.facebookData, null, null, null, null);
			} else if (this.facebookV20141007Data != null) {
				MelriDorAccountAuthenticator.regLogin(
						this.action, this.userName, this.password, this.fullname,
						this.handler, null, this.facebookV20141007Data, null, null, null);
			} else if (this.weiboData != null) {
				MelriDorAccountAuthenticator.regLogin(
						this.action, this.userName, this.password,
						this.fullname, this.handler, null, null, this.weiboData, null, null);
			} else if (this.qqData != null) {
				MelriDorAccountAuthenticator.regLogin(
						this.action, this.userName, this.password,
						this.fullname, this.handler, null, null, null, this.qqData, null);
			} else if (this.communityData != null) {
				MelriDorAccountAuthenticator.regLogin(
						this.action, this.userName, this.password,
						this.fullname, this.handler, null, null, null, null, this.communityData);
			}
			else {
				MelriDorAccountAuthenticator.regLogin(
					this.action, this.userName, this.password, this.fullname, this.handler, null, null, null, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
