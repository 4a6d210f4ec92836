// Stand-in for Play Core's in-app update API (not served): only what UpdateChecker calls.
package com.google.android.play.core.install;

public class InstallState
{
    private final int _installStatus;

    public InstallState(int installStatus)
    {
        _installStatus = installStatus;
    }

    public int installStatus()
    {
        return _installStatus;
    }
}
