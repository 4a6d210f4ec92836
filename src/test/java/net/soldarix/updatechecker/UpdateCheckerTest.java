/*
 * Tests UpdateChecker against an AppUpdateManager whose state each test sets with setStoreState.
 * The tests treat the first value as the version code reported, the second as whether a flexible
 * update is allowed and the third as whether a download is waiting. Callbacks records each call as
 * a string, so a whole sequence can be checked with one assertEquals. setUp resets the store and
 * initializes with the recorder. tearDown deinitializes so the next test can initialize again.
 */
package net.soldarix.updatechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest
{
    /** Records each call the game would get. */
    private static class Callbacks implements UpdateCheckerCallbackInterface
    {
        /**
         * Entries appear in the order the calls arrive.
         */
        final List<String> calls = new ArrayList<>();

        public void updateCheckerLatestVersionResolved(boolean updateAvailable, int availableVersionCode)
        {
            calls.add("resolved " + updateAvailable + " " + availableVersionCode);
        }

        public void stalledUpdateCheckCompleted(boolean hasStalledUpdate)
        {
            calls.add("stalled " + hasStalledUpdate);
        }

        public void updateReadyForInstall()
        {
            calls.add("ready");
        }
    }

    private final Callbacks _callbacks = new Callbacks();

    @Before
    public void setUp()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Version 0 with neither flag set, so a check reports no update unless a test changes the
        // state.
        AppUpdateManager.setStoreState(0, false, false);
        UpdateChecker.initialize(_callbacks, "Title", "Message", "Install", "Ignore");
    }

    @After
    public void tearDown()
    {
        UpdateChecker.deinitialize();
    }

    /**
     * A second initialize while already initialized is ignored: the first recorder gets the result
     * and the second gets nothing.
     */
    @Test
    public void callsOutsideInitializeDoNothing()
    {
        Callbacks second = new Callbacks();
        UpdateChecker.initialize(second, "Title", "Message", "Install", "Ignore");
        UpdateChecker.checkForUpdate();
        idle();
        // With no update, the version code is reported as -1.
        assertEquals(Arrays.asList("resolved false -1"), _callbacks.calls);
        assertTrue(second.calls.isEmpty());

        // A result that arrives after deinitialize reaches no callback.
        UpdateChecker.checkForPendingUpdate();
        // Calling deinitialize twice in a row must be harmless.
        UpdateChecker.deinitialize();
        UpdateChecker.deinitialize();
        // A check made after deinitialize adds nothing either, so the count stays at 1.
        UpdateChecker.checkForUpdate();
        idle();
        assertEquals(1, _callbacks.calls.size());
    }

    @Test
    public void checkForUpdateReportsOnlyFlexibleUpdates()
    {
        // Version 42 with a flexible update allowed resolves true. Version 43 without it resolves
        // false with -1.
        AppUpdateManager.setStoreState(42, true, false);
        UpdateChecker.checkForUpdate();
        idle();
        AppUpdateManager.setStoreState(43, false, false);
        UpdateChecker.checkForUpdate();
        idle();
        assertEquals(Arrays.asList("resolved true 42", "resolved false -1"), _callbacks.calls);
    }

    @Test
    public void checkForPendingUpdateReportsDownloadedUpdate()
    {
        UpdateChecker.checkForPendingUpdate();
        idle();
        AppUpdateManager.setStoreState(42, true, true);
        UpdateChecker.checkForPendingUpdate();
        idle();
        assertEquals(Arrays.asList("stalled false", "stalled true"), _callbacks.calls);
    }

    @Test
    public void requestUpdateFromUserDownloadsAfterACheck()
    {
        // An immediate-only download found by the pending check cannot start the flexible flow,
        // which clears the found update; the next request has nothing to start.
        AppUpdateManager.setStoreState(41, false, true);
        UpdateChecker.checkForPendingUpdate();
        idle();
        UpdateChecker.requestUpdateFromUser();
        UpdateChecker.requestUpdateFromUser();
        assertEquals(Arrays.asList("stalled true"), _callbacks.calls);

        // A check that resolves a flexible update arms the request, which then reports ready at
        // once, with no looper idle in between.
        AppUpdateManager.setStoreState(42, true, false);
        UpdateChecker.checkForUpdate();
        idle();
        UpdateChecker.requestUpdateFromUser();
        assertEquals(Arrays.asList("stalled true", "resolved true 42", "ready"), _callbacks.calls);
    }

    /**
     * Ignore only closes the dialog, so the download is still pending. Install completes it, so
     * the next pending check reports false.
     */
    @Test
    public void installDialogInstallsOrIgnoresTheDownload()
    {
        // A download is waiting, as the first pending check's "stalled true" confirms.
        AppUpdateManager.setStoreState(42, true, true);
        UpdateChecker.showInstallUpdateDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Ignore", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        UpdateChecker.checkForPendingUpdate();
        idle();

        UpdateChecker.showInstallUpdateDialog();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        UpdateChecker.checkForPendingUpdate();
        idle();
        assertEquals(Arrays.asList("stalled true", "stalled false"), _callbacks.calls);
    }

    /**
     * Runs the work queued on the main looper, where these tests receive the store results.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
