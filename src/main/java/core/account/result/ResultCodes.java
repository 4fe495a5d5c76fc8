package core.account.result;

import android.app.Activity;

/** The result codes the login activity finishes with. */
public final class ResultCodes
{
	/**
	 * These equal the platform codes, so they compare equal to either constant.
	 */
	public static final int OK = Activity.RESULT_OK;
	public static final int CANCELED = Activity.RESULT_CANCELED;

	private ResultCodes() {}
}
