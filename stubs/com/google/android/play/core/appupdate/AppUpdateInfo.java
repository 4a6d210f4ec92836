// Stand-in for Play Core's in-app update API (not served): only what UpdateChecker calls.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/** What the store offers at the time of asking. A version code of 0 means no update. */
public class AppUpdateInfo
{
    private final int _availableVersionCode;
    private final boolean _flexibleAllowed;
    private final boolean _downloaded;

    AppUpdateInfo(int availableVersionCode, boolean flexibleAllowed, boolean downloaded)
    {
        _availableVersionCode = availableVersionCode;
        _flexibleAllowed = flexibleAllowed;
        _downloaded = downloaded;
    }

    public int updateAvailability()
    {
        return _availableVersionCode != 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    public int installStatus()
    {
        return _downloaded ? InstallStatus.DOWNLOADED : InstallStatus.UNKNOWN;
    }

    /** Any offered update may be immediate; a flexible one only where the store allows it. */
    public boolean isUpdateTypeAllowed(int appUpdateType)
    {
        return _availableVersionCode != 0 && (appUpdateType != AppUpdateType.FLEXIBLE || _flexibleAllowed);
    }

    public int availableVersionCode()
    {
        return _availableVersionCode;
    }
}
