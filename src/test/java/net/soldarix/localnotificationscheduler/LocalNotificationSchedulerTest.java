/*
 * Tests LocalNotificationScheduler through Robolectric's notification and alarm shadows. setUp
 * registers the activity as the launcher activity, so notifications get a content intent and
 * badges a class name. It also makes the activity UnityPlayer.currentActivity and creates the
 * "channel" channel that every test uses. tearDown cancels everything so no test sees another's
 * alarms or stored IDs. Stored IDs are read by building a fresh LocalNotificationStorage over the
 * same file.
 */
package net.soldarix.localnotificationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationSchedulerTest
{
    private Activity _activity;
    private ShadowNotificationManager _notifications;
    private ShadowAlarmManager _alarms;

    @Before
    public void setUp()
    {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without a launcher activity, Notifier sets no content intent and Badger sends no
        // broadcast, so the assertions on both need this filter.
        ComponentName component = new ComponentName(_activity, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(_activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(_activity.getPackageManager()).addIntentFilterForActivity(component, launcher);
        UnityPlayer.currentActivity = _activity;
        _notifications = shadowOf(_activity.getSystemService(NotificationManager.class));
        _alarms = shadowOf(_activity.getSystemService(AlarmManager.class));
        LocalNotificationScheduler.createNotificationChannel("channel", "Name", "Description");
    }

    @After
    public void tearDown()
    {
        // Also clears the saved intent IDs, which would otherwise stay in the storage file for the
        // next test.
        LocalNotificationScheduler.cancelAllNotifications();
    }

    /**
     * Creating a channel with an existing ID updates its name and description in place, and
     * deleting it makes the lookup return null.
     */
    @Test
    public void channelIsCreatedRenamedAndDeleted()
    {
        assertEquals("Name", channel("channel").getName());
        LocalNotificationScheduler.createNotificationChannel("channel", "Other", "Changed");
        assertEquals("Other", channel("channel").getName());
        assertEquals("Changed", channel("channel").getDescription());
        LocalNotificationScheduler.deleteNotificationChannel("channel");
        assertNull(channel("channel"));
    }

    /**
     * Identifier -7 and badge count -3 come out as notification 7, number 3 and badge_count 3, so
     * the negatives are turned positive before use.
     */
    @Test
    public void noDelayShowsNotificationAtOnce()
    {
        LocalNotificationScheduler.scheduleNotification("channel", -7, 0, "Title", Color.RED, "Body", Color.BLUE, true, -3, "notification_background_image");
        // A zero delay sets no alarm and stores no intent ID.
        assertTrue(_alarms.getScheduledAlarms().isEmpty());
        assertTrue(storedIntentIDs().isEmpty());
        Notification notification = _notifications.getNotification(7);
        assertEquals("channel", notification.getChannelId());
        assertEquals(3, notification.number);
        // Masking with DEFAULT_SOUND checks that flag alone, whatever other default bits are set.
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
        assertEquals(com.soldarix.localnotificationsicon.R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // The content intent wraps the launch intent, so tapping opens the registered launcher
        // activity.
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Inflating the RemoteViews into real views is how the test reads back the text, colour
        // and image they carry.
        FrameLayout content = (FrameLayout) notification.contentView.apply(_activity, new FrameLayout(_activity));
        TextView title = content.findViewById(R.id.title);
        assertEquals("Title", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) content.findViewById(R.id.body)).getCurrentTextColor());
        assertNotNull(((ImageView) content.findViewById(R.id.background_image)).getDrawable());
        // The first broadcast is the badge update Badger sends after posting, carrying the same
        // count of 3.
        Intent badge = shadowOf(_activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(Activity.class.getName(), badge.getStringExtra("badge_count_class_name"));

        // An unknown drawable name leaves the background image view empty instead of failing.
        LocalNotificationScheduler.scheduleNotification("channel", 8, 0, "Title", Color.RED, "Body", Color.BLUE, false, 0, "unknown_image");
        content = (FrameLayout) _notifications.getNotification(8).contentView.apply(_activity, new FrameLayout(_activity));
        assertNull(((ImageView) content.findViewById(R.id.background_image)).getDrawable());
    }

    /**
     * Shows that the delay is in seconds: 60 becomes an RTC_WAKEUP alarm at now + 60000 ms.
     */
    @Test
    @Config(instrumentedPackages = "net.soldarix.localnotificationscheduler") // so both calls read the same paused clock
    public void delayedNotificationIsShownWhenItsAlarmFires() throws Exception
    {
        // Baseline for the expected trigger time of the first alarm.
        long now = ShadowSystem.currentTimeMillis();
        LocalNotificationScheduler.scheduleNotification("channel", 1, 60, "First", Color.RED, "Body", Color.BLUE, false, 1, "");
        LocalNotificationScheduler.scheduleNotification("channel", 2, 120, "Second", Color.RED, "Body", Color.BLUE, false, 2, "");
        assertEquals(0, _notifications.size());
        // Two pending alarms mean two stored intent IDs, one per alarm, and nothing shown yet.
        assertEquals(2, storedIntentIDs().size());
        assertEquals(2, _alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm first = _alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        assertEquals(now + 60000, first.getTriggerAtMs());

        // Sending the PendingIntent plays the part of the alarm firing. Notifier runs once the
        // looper is idled.
        first.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, _notifications.size());
        assertEquals("First", _notifications.getNotification(1).contentView.apply(_activity, new FrameLayout(_activity)).<TextView>findViewById(R.id.title).getText().toString());
        // After the first alarm fires, only the second alarm's request code is left, so a stored
        // intent ID is its alarm's PendingIntent request code.
        assertEquals(Arrays.asList(shadowOf(_alarms.getScheduledAlarms().get(1).operation).getRequestCode()), storedIntentIDs());
    }

    /**
     * Mixes a shown notification with a pending alarm so one call must clear both.
     */
    @Test
    public void cancelAllCancelsAlarmsNotificationsAndBadge()
    {
        LocalNotificationScheduler.scheduleNotification("channel", 1, 0, "Now", Color.RED, "Body", Color.BLUE, false, 4, "");
        LocalNotificationScheduler.scheduleNotification("channel", 2, 60, "Later", Color.RED, "Body", Color.BLUE, false, 5, "");
        LocalNotificationScheduler.cancelAllNotifications();
        assertTrue(_alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, _notifications.size());
        assertTrue(storedIntentIDs().isEmpty());
        List<Intent> broadcasts = shadowOf(_activity.getApplication()).getBroadcastIntents();
        // The last broadcast carries badge count 0, so cancelling also clears the icon badge.
        assertEquals(0, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));
    }

    private NotificationChannel channel(String channelIdentifier)
    {
        return _activity.getSystemService(NotificationManager.class).getNotificationChannel(channelIdentifier);
    }

    /** The IDs as a restarted game would read them. */
    private List<Integer> storedIntentIDs()
    {
        // The file name must match the scheduler's own storage file for the IDs to be seen.
        return new LocalNotificationStorage("LocalNotificationFile", _activity).getIntentIDs();
    }
}
