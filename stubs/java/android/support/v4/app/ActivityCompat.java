/*
 * Stand-in for the Android support library's ActivityCompat, which no registry here serves.
 * Only the call the app makes; it hands on to the platform's Activity.requestPermissions.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
