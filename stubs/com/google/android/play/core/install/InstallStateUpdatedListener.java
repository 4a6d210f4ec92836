// Stand-in for Play Core's in-app update API (not served): only what UpdateChecker calls.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener
{
    void onStateUpdate(InstallState state);
}
