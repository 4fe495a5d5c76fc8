/*
 * Static wrappers over android.util.Log that print error, debug and info messages only while the
 * shared enabled flag is true, which starts false.
 */
package tw.com.velrenia.log;

import android.util.Log;

public class DebugLog {
	
	public static boolean enabled = false;

	private DebugLog() {}

	public static final void logError(final String tag, final String message){
		if ( enabled ) {
			Log.e(tag, message);
		}
	}
	
	public static final void logDebug(final String tag, final String message){
		if ( enabled ) {
			Log.d(tag, message);
		}
	}
	
	public static final void logInfo(final String tag, final String message){
		if ( enabled ) {
			Log.i(tag, message);
		}
	}
}
