// Stand-in for Play Core's in-app update API (not served): only what UpdateChecker calls.
package com.google.android.play.core.install.model;

public final class AppUpdateType
{
    public static final int FLEXIBLE = 0;
}
