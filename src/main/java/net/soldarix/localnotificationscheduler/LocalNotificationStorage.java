package net.soldarix.localnotificationscheduler;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps the intent IDs of scheduled alarms in a SharedPreferences file, read once when created,
 * so the alarms can still be cancelled after a restart.
 */
final class LocalNotificationStorage
{
    private static final String INTENT_IDS_KEY = "intentIDs";

    private final String _fileName;
    private final ArrayList<Integer> _intentIDs = new ArrayList<>();

    LocalNotificationStorage(String fileName, Context context)
    {
        _fileName = fileName;
        for (String intentID : context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getStringSet(INTENT_IDS_KEY, new HashSet<String>()))
        {
            _intentIDs.add(Integer.valueOf(intentID));
        }
    }

    void addIntentID(int intentID)
    {
        _intentIDs.add(intentID);
    }

    void removeIntentID(int intentID)
    {
        // Boxed, so the value is removed and not the element at that index.
        _intentIDs.remove(Integer.valueOf(intentID));
    }

    ArrayList<Integer> getIntentIDs()
    {
        return _intentIDs;
    }

    void clearIntentIDs()
    {
        _intentIDs.clear();
    }

    void save(Context context)
    {
        HashSet<String> intentIDs = new HashSet<>();
        for (Integer intentID : _intentIDs)
        {
            intentIDs.add(intentID.toString());
        }
        context.getSharedPreferences(_fileName, Context.MODE_PRIVATE).edit().putStringSet(INTENT_IDS_KEY, intentIDs).apply();
    }
}
