// Stand-in for Play Core's in-app update API (not served): only what UpdateChecker calls.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory
{
    public static AppUpdateManager create(Context context)
    {
        return new AppUpdateManager();
    }
}
