/*
 * Decides whether the device is probably in the EU and shows a consent dialog on Unity's current
 * activity, saving the user's acceptance in a consent store. The store is created on first use and
 * shared by every static method, so status queries, reset and the accept button all read and write
 * the same store. The dialog cannot be cancelled: its terms button opens the terms page and then
 * shows the dialog again, and its accept button saves consent and can notify a Unity object. One
 * static field tracks the dialog on screen, so only one is shown at a time.
 */
package net.soldarix.consentrequester;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class ConsentRequester {

    private static final String CONSENT_TOS_URL = "https://www.studio.example/terms-of-service/";
    private static final String CONSENT_RETURN_TRUE = "true";
    private static final String CONSENT_FILE_NAME = "ConsentFile";

    /**
     * Codes are kept in upper case because every lookup upper-cases its input first, so a SIM
     * country of "de" becomes "DE" and matches.
     */
    private static final List<String> EU_ISO_COUNTRY_CODES = Arrays.asList(
            "BE","BG","CZ","DK","DE","EE","IE","GR","ES","FR","HR","IT","CY","LV","LT","LU","HU","MT","NL","AT","PL","PT","RO","SI","SK","FI","SE","GB");

    /**
     * Stored in upper case to match the upper-cased default time zone ID, so "Europe/Berlin" is
     * looked up as "EUROPE/BERLIN".
     */
    private static final List<String> EU_TIMEZONES = Arrays.asList(
            "EUROPE/BRUSSELS","EUROPE/SOFIA","EUROPE/PRAGUE","EUROPE/COPENHAGEN","EUROPE/BERLIN","EUROPE/BUSINGEN","EUROPE/TALLINN","EUROPE/DUBLIN","EUROPE/ATHENS","EUROPE/MADRID","AFRICA/CEUTA","ATLANTIC/CANARY","EUROPE/PARIS","EUROPE/ZAGREB","EUROPE/ROME","ASIA/NICOSIA","ASIA/FAMAGUSTA","EUROPE/RIGA","EUROPE/VILNIUS","EUROPE/LUXEMBOURG","EUROPE/BUDAPEST","EUROPE/MALTA","EUROPE/AMSTERDAM","EUROPE/VIENNA","EUROPE/WARSAW","EUROPE/LISBON","ATLANTIC/MADEIRA","ATLANTIC/AZORES","EUROPE/BUCHAREST","EUROPE/LJUBLJANA","EUROPE/BRATISLAVA","EUROPE/HELSINKI","EUROPE/STOCKHOLM","EUROPE/LONDON");

    //region Public Static Methods

    static public boolean isLocatedInEU()
    {
        // Checks run in order and the first match returns true: network country (skipped on CDMA),
        // then SIM country, then the default time zone or locale country; if the service is null
        // only the last check runs.
        TelephonyManager telephonyManager = ((TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null)
        {
            Utils.DebugLog(String.format(Locale.ENGLISH, "Network ISO: %s", telephonyManager.getNetworkCountryIso().toUpperCase(Locale.ENGLISH)));
            Utils.DebugLog(String.format(Locale.ENGLISH, "Sim ISO: %s", telephonyManager.getSimCountryIso().toUpperCase(Locale.ENGLISH)));
            Utils.DebugLog(String.format(Locale.ENGLISH, "Timezone ID: %s", TimeZone.getDefault().getID().toUpperCase(Locale.ENGLISH)));
            Utils.DebugLog(String.format(Locale.ENGLISH, "Locale Country: %s", Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH)));
            // The network country is unreliable on CDMA networks
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                // For example, a network country of "fr" becomes "FR" and returns true before the
                // SIM is checked.
                if (EU_ISO_COUNTRY_CODES.contains(telephonyManager.getNetworkCountryIso().toUpperCase(Locale.ENGLISH)))
                    return true;
            }

            if (EU_ISO_COUNTRY_CODES.contains(telephonyManager.getSimCountryIso().toUpperCase(Locale.ENGLISH)))
                return true;
        }
        else
        {
            Utils.DebugLog(String.format(Locale.ENGLISH, "Timezone ID: %s", TimeZone.getDefault().getID().toUpperCase(Locale.ENGLISH)));
            Utils.DebugLog(String.format(Locale.ENGLISH, "Locale Country: %s", Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH)));
        }

        // Reached when no telephony code matched, so a device with a US SIM but time zone
        // Europe/Paris still counts as in the EU.
        if (EU_TIMEZONES.contains(TimeZone.getDefault().getID().toUpperCase(Locale.ENGLISH)) || EU_ISO_COUNTRY_CODES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH)))
            return true;

        return false;
    }

    static public boolean hasRequestedConsent()
    {
        // Status reads go through the shared store, which is created on the first call of any of
        // these methods.
        return getConsentStorage().getConsentRequested();
    }

    static public boolean hasConsent()
    {
        return getConsentStorage().getConsent();
    }

    static public long getConsentTimeStamp()
    {
        return getConsentStorage().getConsentTimeStamp();
    }

    static public void resetConsent()
    {
        getConsentStorage().resetConsent(getApplicationContext());
    }

    static public boolean isShowingConsentDialog()
    {
        // True only while the tracked dialog is visible; each button handler sets the field back
        // to null.
        return (_currentDialog != null && _currentDialog.isShowing());
    }


    static public void showConsentDialog(final String title, final String message, final String tosButtonLabel, final String acceptButtonLabel, final String callbackGameObjectName, final String callbackMethodName)
    {
        // Stops a second dialog being stacked on top of one that is already visible.
        if (_currentDialog != null && _currentDialog.isShowing())
        {
            Utils.DebugLog("Consent Dialog is already showing!");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        // Not cancellable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(
                tosButtonLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is cleared before the recursive call so the guard at the top
                        // does not reject it; the dialog is rebuilt with the same arguments and is
                        // waiting when the user comes back from the page.
                        openWebPage(CONSENT_TOS_URL, UnityPlayer.currentActivity);
                        dialog.dismiss();
                        _currentDialog = null;
                        showConsentDialog(title, message, tosButtonLabel, acceptButtonLabel, callbackGameObjectName, callbackMethodName);
                    }
                });
        builder.setNegativeButton(
                acceptButtonLabel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Consent is saved before the callback, which fires only when both names
                        // are non-empty and always sends the string "true".
                        getConsentStorage().setConsent(getApplicationContext(), true);
                        dialog.dismiss();
                        _currentDialog = null;
                        if (!callbackGameObjectName.isEmpty() && !callbackMethodName.isEmpty())
                            UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, CONSENT_RETURN_TRUE);
                    }
                });

        // Stored before showing so isShowingConsentDialog and the re-show guard can see it.
        _currentDialog = builder.create();
        _currentDialog.show();

        Utils.DebugLog("Showing Consent Dialog.");
    }



    //endregion
    //region Private Methods
    private static void openWebPage(String url, Context context) {
        try {
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            // If no app can handle the link, nothing opens and nothing is logged; any exception is
            // logged and swallowed so the dialog flow continues.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                Utils.DebugLog(String.format(Locale.ENGLISH, "Opening Web Page: %s", url));
            }
        } catch (Exception e) {
            Utils.ExceptionLog(String.format(Locale.ENGLISH, "Failed to open Web Page: %s", url), e);
        }
    }

    static private Context getApplicationContext(){
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    static private ConsentStorage getConsentStorage(){
        // Built once, on the first call, with the fixed file name, then reused for every later
        // call.
        if (_consentStorage == null) {
            _consentStorage = new ConsentStorage(getApplicationContext(), CONSENT_FILE_NAME);
            Utils.DebugLog("Creating ConsentStorage instance");
        }

        return _consentStorage;
    }

    //endregion
    //region Private Variables
    static private ConsentStorage _consentStorage = null;
    /**
     * The single dialog reference shared by showConsentDialog, its button handlers and
     * isShowingConsentDialog.
     */
    static private AlertDialog _currentDialog = null;
    //endregion

} // End of Class
