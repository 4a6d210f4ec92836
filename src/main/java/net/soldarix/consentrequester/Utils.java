/*
 * Sends debug and error messages to the Android log under one tag shared by the consent code.
 */
package net.soldarix.consentrequester;

import android.util.Log;

final class Utils {

    private static final String LOG_TAG = "ConsentRequester";

    static void DebugLog(String message)
    {
        Log.d(LOG_TAG, message);
    }

    static void ExceptionLog(String message, Exception exception)
    {
        Log.e(LOG_TAG, message, exception);
    }
}
