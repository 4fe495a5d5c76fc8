package app.log;

import android.util.Log;

public class Logger {
	// turns all logging on or off
	public static boolean enabled = true;
	/**
	 * Logs a debug message.
	 */
	public final static void debug(String sTag, String sMessage)
	{
		// The flag is read on every call, so changing it at runtime takes effect for the next
		// message.
		if ( enabled )
		{
			Log.d(sTag, sMessage);			
		}
		
	}
	/**
	 * Logs an error message.
	 */
	public final static void error(String sTag, String sMessage)
	{
		
		if ( enabled )
		{
			Log.e(sTag, sMessage);
		}
	}
	/**
	 * Logs an info message.
	 */
	public final static void info(String sTag, String sMessage)
	{
		
		if ( enabled )
		{
			Log.i(sTag, sMessage);
		}
	}
}
