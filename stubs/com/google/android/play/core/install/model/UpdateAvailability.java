// Stand-in for Play Core's in-app update API (not served): only what UpdateChecker calls.
package com.google.android.play.core.install.model;

public final class UpdateAvailability
{
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
}
