/*
 * Tests ConsentRequester in Robolectric: the location check, the stored answer, the dialog's
 * buttons and the message sent to Unity on accept. setUp gives each test a fresh activity as
 * UnityPlayer.currentActivity and resets consent, so every test starts unrequested. tearDown
 * restores the default time zone and locale, which the location test changes. Buttons are tapped
 * through the latest shadow dialog, and the main looper is idled so queued work finishes before
 * the assertions.
 */
package net.soldarix.consentrequester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConsentRequesterTest
{
    /**
     * Captured when the test instance is built, before any test changes the JVM-wide defaults, so
     * tearDown can put them back for later tests.
     */
    private final TimeZone _timeZone = TimeZone.getDefault();
    private final Locale _locale = Locale.getDefault();
    private Activity _activity;

    @Before
    public void setUp()
    {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = _activity;
        // Clears any stored answer so each test starts with no consent and a time stamp of 0.
        ConsentRequester.resetConsent();
    }

    @After
    public void tearDown()
    {
        TimeZone.setDefault(_timeZone);
        Locale.setDefault(_locale);
    }

    /**
     * Each step moves one source while the others stay outside the EU, and any one EU source turns
     * the answer true. All US gives false, network fr gives true, CDMA hides the network again,
     * and SIM de gives true.
     */
    @Test
    public void isLocatedInEUChecksNetworkThenSimThenTimeZoneAndLocale()
    {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkCountryIso("us");
        telephony.setSimCountryIso("us");
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.US);
        assertFalse(ConsentRequester.isLocatedInEU());

        telephony.setNetworkCountryIso("fr");
        assertTrue(ConsentRequester.isLocatedInEU());
        // The network country is skipped on CDMA phones.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // With the network skipped, only US sources remain, so the answer drops back to false.
        assertFalse(ConsentRequester.isLocatedInEU());
        telephony.setSimCountryIso("de");
        assertTrue(ConsentRequester.isLocatedInEU());

        // From here the SIM is back in the US, so first the Paris time zone and then the German
        // locale carry the result alone.
        telephony.setSimCountryIso("us");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        assertTrue(ConsentRequester.isLocatedInEU());
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.GERMANY);
        assertTrue(ConsentRequester.isLocatedInEU());
    }

    @Test
    public void acceptedConsentIsStoredAndSurvivesRestartUntilReset()
    {
        assertFalse(ConsentRequester.hasRequestedConsent());
        assertFalse(ConsentRequester.hasConsent());
        assertEquals(0, ConsentRequester.getConsentTimeStamp());

        // Taken before the tap so the stored time stamp, in wall-clock milliseconds, can be
        // checked to be no earlier.
        long before = System.currentTimeMillis();
        showDialogAndTap(AlertDialog.BUTTON_NEGATIVE, "Consent");
        assertTrue(ConsentRequester.hasRequestedConsent());
        assertTrue(ConsentRequester.hasConsent());
        assertTrue(ConsentRequester.getConsentTimeStamp() >= before);

        // A new ConsentStorage over the same file reads SharedPreferences as a restarted game
        // would. The file name must match the one ConsentRequester writes, or every value reads as
        // its default.
        ConsentStorage restarted = new ConsentStorage(_activity.getApplicationContext(), "ConsentFile");
        assertTrue(restarted.getConsentRequested());
        assertTrue(restarted.getConsent());
        assertEquals(ConsentRequester.getConsentTimeStamp(), restarted.getConsentTimeStamp());

        ConsentRequester.resetConsent();
        assertFalse(ConsentRequester.hasConsent());
        // Rebuilt after the reset, because an instance loads its values only in its constructor.
        restarted = new ConsentStorage(_activity.getApplicationContext(), "ConsentFile");
        assertFalse(restarted.getConsentRequested());
        assertFalse(restarted.getConsent());
        assertEquals(0, restarted.getConsentTimeStamp());
    }

    /**
     * Follows the dialog's life: shown once even when requested twice, not cancelable, reopened by
     * the terms button and closed by accept.
     */
    @Test
    public void consentDialogShowsOnceReopensAfterTermsAndSendsMessageOnAccept()
    {
        ConsentRequester.showConsentDialog("Title", "Message", "Terms", "Accept", "Consent", "OnConsent");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ConsentRequester.isShowingConsentDialog());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // A second request while the dialog is showing keeps the same dialog instead of building
        // another.
        ConsentRequester.showConsentDialog("Title", "Message", "Terms", "Accept", "Consent", "OnConsent");
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // No browser: the terms are not opened, the dialog comes back.
        tap(AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(_activity).getNextStartedActivity());
        // The changed latest dialog shows it was rebuilt rather than left open.
        assertNotEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ConsentRequester.isShowingConsentDialog());

        // A browser is registered for exactly this URL. Comparing the started intent's data makes
        // the check fail if another address is opened.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/terms-of-service/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(view.getData(), shadowOf(_activity).getNextStartedActivity().getData());
        // Opening the terms neither ends the dialog flow nor counts as consent.
        assertTrue(ConsentRequester.isShowingConsentDialog());
        assertFalse(ConsentRequester.hasConsent());

        tap(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ConsentRequester.isShowingConsentDialog());
        assertTrue(ConsentRequester.hasConsent());
        // The accept message is found only because this test passes a non-empty callback object.
        assertTrue(unityMessageSent());
    }

    /**
     * Storing consent and sending the Unity message are independent: an empty object name skips
     * only the message.
     */
    @Test
    public void acceptWithoutCallbackNameStoresConsentAndSendsNoMessage()
    {
        showDialogAndTap(AlertDialog.BUTTON_NEGATIVE, "");
        assertTrue(ConsentRequester.hasConsent());
        assertFalse(unityMessageSent());
    }

    private void showDialogAndTap(int button, String callbackObject)
    {
        ConsentRequester.showConsentDialog("Title", "Message", "Terms", "Accept", callbackObject, "OnConsent");
        tap(button);
    }

    /**
     * Idling after the click lets work queued on the main looper run before the caller asserts.
     */
    private static void tap(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the log lines tagged Unity. A line ending in "OnConsent, true)" counts as the accept
     * message, whatever object it names.
     */
    private static boolean unityMessageSent()
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.endsWith("OnConsent, true)"))
                return true;
        return false;
    }
}
