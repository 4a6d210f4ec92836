/*
 * Writes debug messages to the Android log under the scheduler's own tag.
 */
package net.soldarix.localnotificationscheduler;

import android.util.Log;

final class Utils
{
    private static final String LOG_TAG = "LocalNotificationScheduler";

    static void DebugLog(String message)
    {
        Log.d(LOG_TAG, message);
    }
}
