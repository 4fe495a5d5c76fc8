/*
 * Lists the account kinds an authenticator may handle, with INVALID first.
 */
package com.quaravel.account;

enum AccountType {
	INVALID, // 0
	GENERAL, // 1
	ULTIMA, // 2
	FACEBOOK, // 3
	FACEBOOK_V20141007, // 4
	WEIBO, // 5
	QQ, // 6
	COMMUNITY; // 7
}
