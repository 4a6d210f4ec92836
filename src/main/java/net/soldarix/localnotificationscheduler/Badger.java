package net.soldarix.localnotificationscheduler;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the count on the app icon, for launchers that show one, through the badge-count broadcast.
 */
final class Badger
{
    static void applyCount(Context context, int badgeCount)
    {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The badge belongs to the launch activity; without one there is no icon to badge.
        if (launchIntent == null)
        {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    static void removeBadge(Context context)
    {
        applyCount(context, 0);
    }
}
