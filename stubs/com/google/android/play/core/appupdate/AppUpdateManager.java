// Stand-in for Play Core's in-app update API (not served): only what UpdateChecker calls.
// The Play Store behind it is played by whoever calls setStoreState, a test in this project.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager
{
    // The store's state, shared by every manager as the one store on a device is.
    private static int _availableVersionCode = 0;
    private static boolean _flexibleAllowed = false;
    private static boolean _downloaded = false;

    private final List<InstallStateUpdatedListener> _listeners = new ArrayList<>();

    /** Called by whoever plays the store: the update it offers (0 for none) and whether it is downloaded. */
    public static void setStoreState(int availableVersionCode, boolean flexibleAllowed, boolean downloaded)
    {
        _availableVersionCode = availableVersionCode;
        _flexibleAllowed = flexibleAllowed;
        _downloaded = downloaded;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo()
    {
        return new Task<>(new AppUpdateInfo(_availableVersionCode, _flexibleAllowed, _downloaded));
    }

    public void registerListener(InstallStateUpdatedListener listener)
    {
        _listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener)
    {
        _listeners.remove(listener);
    }

    /** The download finishes at once and DOWNLOADED reaches every registered listener. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
        throws IntentSender.SendIntentException
    {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType))
            throw new IntentSender.SendIntentException("Update type " + appUpdateType + " is not allowed");

        _downloaded = true;
        for (InstallStateUpdatedListener listener : new ArrayList<>(_listeners))
            listener.onStateUpdate(new InstallState(InstallStatus.DOWNLOADED));
        return true;
    }

    /** Installs the downloaded update: nothing is pending or offered afterwards. */
    public void completeUpdate()
    {
        if (_downloaded)
            setStoreState(0, false, false);
    }
}
