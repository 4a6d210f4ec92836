/*
 * Builds and posts a notification from values carried in an alarm broadcast. onReceive unpacks the
 * extras and passes them to Notify. Notify fills a custom RemoteViews layout and picks the
 * channel-aware builder on Android O and later. It then attaches a launch PendingIntent, posts
 * under identifier and sets the icon badge. Last, it asks LocalNotificationScheduler to forget the
 * alarm's intent ID. Notify is public and static, so it can also be called without a broadcast.
 */
package net.soldarix.localnotificationscheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

/**
 * Receives the alarms that scheduleNotification sets and shows their notifications.
 */
public final class Notifier extends BroadcastReceiver
{
    /**
     * Missing extras fall back to 0, false or null. An intentIdentifier of 0 makes Notify skip
     * removing a stored alarm ID.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The keys are the ones scheduleNotification puts.
        Notify(context, intent.getStringExtra("channelIdentifier"), intent.getIntExtra("identifier", 0), intent.getIntExtra("intentIdentifier", 0),
                intent.getStringExtra("title"), intent.getIntExtra("titleColor", 0), intent.getStringExtra("bodyText"), intent.getIntExtra("bodyTextColor", 0),
                intent.getBooleanExtra("sound", false), intent.getIntExtra("badgeCount", 0), intent.getStringExtra("backgroundImageName"));
    }

    public static void Notify(Context context, String channelIdentifier, int identifier, int intentIdentifier, String title, int titleColor, String body, int bodyColor, boolean sound, int badgeCount, String backgroundImageName)
    {
        // The title and body views take their text and colour from the arguments. The colours are
        // packed ARGB ints such as Color.RED.
        RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.notification);
        content.setTextViewText(R.id.title, title);
        content.setTextColor(R.id.title, titleColor);
        content.setTextViewText(R.id.body, body);
        content.setTextColor(R.id.body, bodyColor);

        // The background is a drawable of the app named by the game; an unknown name shows none.
        int backgroundImage = TextUtils.isEmpty(backgroundImageName) ? 0 : context.getResources().getIdentifier(backgroundImageName, "drawable", context.getPackageName());
        if (backgroundImage != 0)
        {
            content.setImageViewResource(R.id.background_image, backgroundImage);
        }

        // Only API 26 (O) and later get a builder with a channel. On older versions
        // channelIdentifier goes unused.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(context, channelIdentifier) : new Notification.Builder(context);
        builder.setSmallIcon(com.soldarix.localnotificationsicon.R.drawable.notification_icon)
                .setContent(content)
                .setNumber(badgeCount);
        // Without sound, no defaults are set here.
        if (sound)
        {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        // Tapping the notification opens the app, where it has a launch activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null)
        {
            // The request code is the notification identifier, so notifications with different
            // identifiers keep separate PendingIntents instead of sharing one.
            builder.setContentIntent(PendingIntent.getActivity(context, identifier, launchIntent, LocalNotificationScheduler.getPendingIntentFlags()));
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(identifier, builder.build());
        // The badge takes the same count as setNumber, so the notification posted last decides the
        // icon count.
        Badger.applyCount(context, badgeCount);

        // A fired alarm is no longer scheduled.
        if (intentIdentifier != 0)
        {
            LocalNotificationScheduler.removeScheduledNotification(intentIdentifier, context);
        }
    }
}
