/*
 * Holds the three consent values in fields that the constructor loads from a private
 * SharedPreferences file, and writes all three back together on each change. The getters read only
 * the fields and never re-read the file, so another instance over the same file sees a change only
 * if it is built after that change.
 */
package net.soldarix.consentrequester;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the consent answer in a SharedPreferences file, read once when created, so it survives
 * a restart of the game.
 */
final class ConsentStorage {

    private static final String CONSENT_REQUESTED_KEY = "consentRequested";
    private static final String CONSENT_KEY = "consent";
    private static final String CONSENT_TIME_STAMP_KEY = "consentTimeStamp";

    /**
     * Missing keys default to not requested, no consent and a time stamp of 0, the same values
     * resetConsent writes.
     */
    ConsentStorage(Context context, String fileName)
    {
        _fileName = fileName;
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        _consentRequested = preferences.getBoolean(CONSENT_REQUESTED_KEY, false);
        _consent = preferences.getBoolean(CONSENT_KEY, false);
        _consentTimeStamp = preferences.getLong(CONSENT_TIME_STAMP_KEY, 0);
    }

    boolean getConsentRequested()
    {
        return _consentRequested;
    }

    boolean getConsent()
    {
        return _consent;
    }

    long getConsentTimeStamp()
    {
        return _consentTimeStamp;
    }

    void setConsent(Context context, boolean consent)
    {
        // Any answer given marks consent as requested and stamps it with the wall-clock time in
        // milliseconds.
        store(context, true, consent, System.currentTimeMillis());
    }

    void resetConsent(Context context)
    {
        store(context, false, false, 0);
    }

    private void store(Context context, boolean consentRequested, boolean consent, long consentTimeStamp)
    {
        // The fields change before the write, so the getters return the new values at once even
        // though apply() commits to disk in the background.
        _consentRequested = consentRequested;
        _consent = consent;
        _consentTimeStamp = consentTimeStamp;
        context.getSharedPreferences(_fileName, Context.MODE_PRIVATE).edit()
                .putBoolean(CONSENT_REQUESTED_KEY, consentRequested)
                .putBoolean(CONSENT_KEY, consent)
                .putLong(CONSENT_TIME_STAMP_KEY, consentTimeStamp)
                .apply();
    }

    private final String _fileName;
    private boolean _consentRequested;
    private boolean _consent;
    private long _consentTimeStamp;
}
