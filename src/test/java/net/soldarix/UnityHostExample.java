/*
 * Runs one pass through all three plugins in a Robolectric activity and prints the results to
 * standard output instead of asserting them. It first registers the activity as the launcher
 * activity, so notifications and badges find a launch activity, and makes it
 * UnityPlayer.currentActivity. It then accepts the consent dialog, schedules one immediate and one
 * hourly notification and cancels both. Finally it runs an update check whose callbacks only
 * print.
 */
package net.soldarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import net.soldarix.consentrequester.ConsentRequester;
import net.soldarix.localnotificationscheduler.LocalNotificationScheduler;
import net.soldarix.updatechecker.UpdateChecker;
import net.soldarix.updatechecker.UpdateCheckerCallbackInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the Unity game's part: it hosts the plugins in an Activity and calls them as the game
 * does, printing what comes back. Start it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void playGame()
    {
        // Routes Android log output, including the plugins' debug messages, to the console.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's manifest makes its activity the launcher activity.
        ComponentName component = new ComponentName(activity, Activity.class);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, launcher);
        // Set before the first plugin call, in the same order every test's setUp uses.
        UnityPlayer.currentActivity = activity;

        System.out.println("isLocatedInEU: " + ConsentRequester.isLocatedInEU());
        ConsentRequester.showConsentDialog("Consent", "We use data to run the game.", "Terms", "Accept", "ConsentHandler", "OnConsent");
        System.out.println("isShowingConsentDialog: " + ConsentRequester.isShowingConsentDialog());
        // The accept button is BUTTON_NEGATIVE. In the tests, the positive button opens the terms
        // and this one stores consent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs whatever the click queued on the main looper, so the printout sees the stored
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("hasConsent: " + ConsentRequester.hasConsent() + ", getConsentTimeStamp: " + ConsentRequester.getConsentTimeStamp());

        LocalNotificationScheduler.createNotificationChannel("rewards", "Rewards", "Daily rewards");
        // A delay of 0 shows the notification at once, with badge count 1 and the named background
        // drawable.
        LocalNotificationScheduler.scheduleNotification("rewards", 1, 0, "Now", Color.WHITE, "Shown at once", Color.LTGRAY, true, 1, "notification_background_image");
        SystemClock.sleep(1);
        // A delay of 3600 seconds sets an alarm one hour ahead and shows nothing, so the printout
        // reads one shown and one alarm.
        LocalNotificationScheduler.scheduleNotification("rewards", 2, 3600, "Later", Color.WHITE, "In an hour", Color.LTGRAY, false, 2, "");
        System.out.println("shown: " + shadowOf(activity.getSystemService(android.app.NotificationManager.class)).size()
                + ", alarms: " + shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
        // Cancelling removes both the alarm and the shown notification, so both counts then print
        // 0.
        LocalNotificationScheduler.cancelAllNotifications();
        System.out.println("after cancelAllNotifications, shown: " + shadowOf(activity.getSystemService(android.app.NotificationManager.class)).size()
                + ", alarms: " + shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

        // The anonymous callback only prints. Update results reach it once the main looper is
        // idled below.
        UpdateChecker.initialize(new UpdateCheckerCallbackInterface()
        {
            public void updateCheckerLatestVersionResolved(boolean updateAvailable, int availableVersionCode)
            {
                System.out.println("updateCheckerLatestVersionResolved(" + updateAvailable + ", " + availableVersionCode + ")");
            }

            public void stalledUpdateCheckCompleted(boolean hasStalledUpdate)
            {
                System.out.println("stalledUpdateCheckCompleted(" + hasStalledUpdate + ")");
            }

            public void updateReadyForInstall()
            {
                System.out.println("updateReadyForInstall()");
            }
        }, "Update", "An update is ready.", "Install", "Later");
        // After deinitialize, later results reach no callback, as UpdateCheckerTest shows.
        UpdateChecker.checkForUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        UpdateChecker.deinitialize();
    }
}
