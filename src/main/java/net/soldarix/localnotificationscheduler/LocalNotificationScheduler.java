/*
 * Shows or schedules local notifications for a Unity game on Android. A zero or negative delay
 * shows the notification at once through Notifier. A positive delay packs every field into Intent
 * extras, wraps them in a broadcast PendingIntent aimed at Notifier and sets an RTC_WAKEUP alarm.
 * Each alarm's request code is recorded in a shared LocalNotificationStorage, which
 * cancelAllNotifications reads back to rebuild and cancel the matching PendingIntents before
 * clearing the list. Every public entry point except removeScheduledNotification reads
 * UnityPlayer.currentActivity, so it needs a live Unity activity, and the channel methods act only
 * on API 26 and above.
 */
package net.soldarix.localnotificationscheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public final class LocalNotificationScheduler
{
    /**
     * Built lazily by getLocalNotificationStorage and then reused for every later call, whatever
     * context that call passes in.
     */
    private static LocalNotificationStorage _localNotificationStorage;
    /**
     * Holds the request code createID last returned; it starts at 0 each time the class is loaded.
     */
    private static int _lastID = 0;

    private static final String LOCAL_NOTIFICATION_FILE_NAME = "LocalNotificationFile";


    // CHANNEL FUNCTIONS

    public static void createNotificationChannel(String channelIdentifier, String channelName, String channelDescription)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Get the notification manager
            NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

            // Get or create a new channel
            NotificationChannel channel = notificationManager.getNotificationChannel(channelIdentifier);
            // Reusing an existing channel lets a later call update its name and description, while
            // its importance stays as first created.
            if (channel == null)
            {
                channel = new NotificationChannel(channelIdentifier, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            }

            channel.setDescription(channelDescription);
            channel.setName(channelName);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void deleteNotificationChannel(String channelIdentifier)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Get the notification manager and delete the channel
            ((NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(channelIdentifier);
        }
    }


    // NOTIFICATION FUNCTIONS

    public static void scheduleNotification(String channelIdentifier, int notificationIdentifier, int delayInSeconds, String title, int titleColor, String body, int bodyColor, boolean withSound, int badgeNumber, String backgroundImage)
    {
        // Make sure notification identifier and badge number are positive
        notificationIdentifier = Math.abs(notificationIdentifier);
        badgeNumber = Math.abs(badgeNumber);

        Activity activity = UnityPlayer.currentActivity;
        Context appContext = getApplicationContext();

        // Immediate notifications get no request code and no stored entry; only
        // NotificationManager.cancelAll in cancelAllNotifications clears them once shown.
        if (delayInSeconds <= 0)
        {
            Notifier.Notify(appContext, channelIdentifier, notificationIdentifier, 0, title, titleColor, body, bodyColor, withSound, badgeNumber, backgroundImage);
        }
        else
        {
            // The long literal keeps the multiplication from overflowing int; for example, 3600
            // seconds adds 3,600,000 ms to the current wall-clock time.
            long triggerTime = System.currentTimeMillis() + (delayInSeconds * 1000L);

            AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

            // The request code, not the notification identifier, keeps each PendingIntent
            // distinct, so two schedules with the same notification identifier still get separate
            // alarms.
            int intentIdentifier = createID();

            Intent intent = new Intent(activity, Notifier.class);
            intent.putExtra("channelIdentifier", channelIdentifier);
            intent.putExtra("identifier", notificationIdentifier);
            intent.putExtra("intentIdentifier", intentIdentifier);
            intent.putExtra("title", title);
            intent.putExtra("titleColor", titleColor);
            intent.putExtra("bodyText", body);
            intent.putExtra("bodyTextColor", bodyColor);
            intent.putExtra("sound", withSound);
            intent.putExtra("badgeCount", badgeNumber);
            intent.putExtra("backgroundImageName", backgroundImage);

            // Android matches PendingIntents by request code and intent data, not extras, so this
            // one can later be found again from the request code alone.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, intentIdentifier, intent, getPendingIntentFlags());
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);

            // The request code is saved straight after the alarm is set so that the persisted list
            // covers every pending alarm.
            LocalNotificationStorage storage = getLocalNotificationStorage(appContext);
            storage.addIntentID(intentIdentifier);
            storage.save(appContext);

            String logMessage = String.format(Locale.ENGLISH, "Scheduled Notification (IntentID: %d, ID: %d, Title: %s (Color: %d), Body: %s (Color: %d), BG Image: %s) in %d seconds with%s sound.",
                    intentIdentifier, notificationIdentifier, title, titleColor, body, bodyColor, backgroundImage, delayInSeconds, (withSound ? "" : "out"));
            Utils.DebugLog(logMessage);
        }
    }

    public static void cancelAllNotifications()
    {
        Activity activity = UnityPlayer.currentActivity;
        Context appContext = getApplicationContext();

        // Get all the stored intent identifiers and cancel the scheduled alarms
        LocalNotificationStorage storage = getLocalNotificationStorage(appContext);
        ArrayList<Integer> intentIDs = storage.getIntentIDs();

        Utils.DebugLog("Amount of Scheduled Notifications to cancel: " + intentIDs.size());

        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        for (Integer intentID : intentIDs)
        {
            // Rebuilding an intent for the same Notifier component with the same request code
            // yields a PendingIntent that matches the stored alarm even without the extras; both
            // the PendingIntent and the alarm are then cancelled.
            PendingIntent pendingIntent = getPendingIntent(intentID);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        }

        // Clear out all the stored intent identifiers
        storage.clearIntentIDs();
        storage.save(activity.getApplicationContext());

        // Cancel all notifications and badges
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        Badger.removeBadge(appContext);

        Utils.DebugLog("Cancelled All Notifications.");
    }

    /**
     * Only drops one request code from the stored list and persists it; it does not cancel any
     * alarm. It takes a context rather than reading the Unity activity.
     */
    public static void removeScheduledNotification(int intentID, Context context)
    {
        LocalNotificationStorage storage = getLocalNotificationStorage(context);
        storage.removeIntentID(intentID);
        storage.save(context);
    }


    /**
     * From API 23 the PendingIntents are marked immutable, which newer Android versions require;
     * older versions get no flags.
     */
    public static int getPendingIntentFlags()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return PendingIntent.FLAG_IMMUTABLE;
        }
        else
        {
            return 0;
        }
    }


    /**
     * For example, if the truncated time is 1,000 and _lastID is already 1,000, the result is
     * 1,001; otherwise the truncated time itself is returned.
     */
    private static synchronized int createID()
    {
        long now = System.currentTimeMillis();
        // Truncating milliseconds to int wraps about every 49.7 days. A call in the same
        // millisecond as the last one takes the next ID, so request codes don't collide.
        _lastID = Math.max(Math.abs((int)now), _lastID + 1);
        return _lastID;
    }

    /**
     * Synchronized so that concurrent first calls build only one storage; the first caller's
     * context is the one passed to the constructor.
     */
    private static synchronized LocalNotificationStorage getLocalNotificationStorage(Context context)
    {
        if (_localNotificationStorage == null)
        {
            _localNotificationStorage = new LocalNotificationStorage(LOCAL_NOTIFICATION_FILE_NAME, context);
            Utils.DebugLog("Creating LocalNotificationStorage instance");
        }

        return _localNotificationStorage;
    }

    private static PendingIntent getPendingIntent(int intentID)
    {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, Notifier.class);
        return PendingIntent.getBroadcast(activity, intentID, intent, getPendingIntentFlags());
    }

    private static Context getApplicationContext()
    {
        return UnityPlayer.currentActivity.getApplicationContext();
    }
}
