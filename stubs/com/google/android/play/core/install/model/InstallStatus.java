// Stand-in for Play Core's in-app update API (not served): only what UpdateChecker calls.
package com.google.android.play.core.install.model;

public final class InstallStatus
{
    public static final int UNKNOWN = 0;
    public static final int FAILED = 5;
    public static final int DOWNLOADED = 11;
}
