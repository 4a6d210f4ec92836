/*
 * Connects a Unity game to the Play Core in-app update API for flexible updates, keeping all state
 * in static fields. initialize() must run first: it builds the AppUpdateManager from the current
 * Unity activity, stores the game's callback object and dialog texts, and registers a listener for
 * install state changes. checkForUpdate() and checkForPendingUpdate() fetch update info
 * asynchronously, keep a qualifying result in _appUpdateInfo and report back through the callback.
 * requestUpdateFromUser() starts the download from that stored info, and a later DOWNLOADED state
 * lets the game call showInstallUpdateDialog() or installUpdate(). deinitialize() unregisters the
 * listener and drops the manager and callback.
 */
package net.soldarix.updatechecker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

public final class UpdateChecker
{
	private static final String LOG_TAG = "UpdateChecker";

	/**
	 * Checked at the start of every public method and inside each async callback, so calls made
	 * before initialize() or after deinitialize() only log an error.
	 */
	private static boolean _initialized = false;
	private static AppUpdateManager _appUpdateManager = null;
	/**
	 * Set by either check only when an update is usable or already downloaded;
	 * requestUpdateFromUser() refuses to start without it.
	 */
	private static AppUpdateInfo _appUpdateInfo = null;

	private static UpdateCheckerCallbackInterface _unityCallbackCollection = null;
	private static InstallStateUpdatedListener _installStateUpdateListener = null;

	// Update dialog texts
	private static String _updateDialogTitle = null;
	private static String _updateDialogMessage = null;
	private static String _updateDialogInstallButton = null;
	private static String _updateDialogIgnoreButton = null;

	public static void checkForPendingUpdate()
	{
		if (!_initialized) {
			Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
			return;
		}

		// Held here, as deinitialize() on the game thread may null the field while the result is delivered.
		final UpdateCheckerCallbackInterface unityCallbackCollection = _unityCallbackCollection;
		_appUpdateManager.getAppUpdateInfo()
			.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
			{
				@Override
				public void onSuccess(AppUpdateInfo appUpdateInfo)
				{
					// Checked again because deinitialize() may run before this async result arrives.
					if (!_initialized) {
						Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
						return;
					}

					// DOWNLOADED here means an earlier flexible download finished but
					// completeUpdate() was never called.
					if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
						_appUpdateInfo = appUpdateInfo;
						Log.i(LOG_TAG, "User had downloaded an update which has not been installed. Notified game.");
					}
					else {
						Log.i(LOG_TAG, "No stalled update was found.");
					}

					// Reports true only for a DOWNLOADED status, whatever an earlier
					// checkForUpdate() left in _appUpdateInfo.
					unityCallbackCollection.stalledUpdateCheckCompleted(
						appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED);
				}
			});
	}

	public static void checkForUpdate()
	{
		if (!_initialized) {
			Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
			return;
		}

		// Held here, as deinitialize() on the game thread may null the field while the result is delivered.
		final UpdateCheckerCallbackInterface unityCallbackCollection = _unityCallbackCollection;
		_appUpdateManager.getAppUpdateInfo()
			.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
			{
				@Override
				public void onSuccess(AppUpdateInfo appUpdateInfo)
				{
					if (!_initialized) {
						Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
						return;
					}

					// Both conditions are needed because requestUpdateFromUser() always starts a
					// FLEXIBLE flow; an available update that allows only immediate updates is
					// reported as no update.
					if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
						&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
						_appUpdateInfo = appUpdateInfo;

						unityCallbackCollection.updateCheckerLatestVersionResolved(true, _appUpdateInfo.availableVersionCode());
						Log.i(LOG_TAG, "Resolved latest version, found an update!");
					}
					else {
						// -1 is passed in place of a version code when no usable update exists.
						unityCallbackCollection.updateCheckerLatestVersionResolved(false, -1);
						Log.i(LOG_TAG, "Resolved latest version, found no update.");
					}
				}
			});
	}

	public static void deinitialize()
	{
		if (_initialized) {
			_initialized = false;

			// Must come before the manager is nulled below, since afterwards there is no reference
			// left to unregister the listener from.
			_appUpdateManager.unregisterListener(_installStateUpdateListener);
			_installStateUpdateListener = null;

			_unityCallbackCollection = null;
			_appUpdateManager = null;

			Log.i(LOG_TAG, "Deinitialized UpdateChecker.");
		}
		else {
			Log.e(LOG_TAG, "UpdateChecker is not initialized, no need to deinitialize.");
		}
	}

	public static void initialize(UpdateCheckerCallbackInterface callbackCollection,
								  String updateDialogTitle, String updateDialogMessage, String updateDialogInstallButton,
								  String updateDialogIgnoreButton)
	{
		if (_initialized) {
			Log.e(LOG_TAG, "UpdateChecker is already been initialized!");
			return;
		}

		// Requires UnityPlayer.currentActivity to be set when initialize() is called.
		_appUpdateManager = AppUpdateManagerFactory.create(UnityPlayer.currentActivity.getApplicationContext());
		_unityCallbackCollection = callbackCollection;

		_updateDialogTitle = updateDialogTitle;
		_updateDialogMessage = updateDialogMessage;
		_updateDialogInstallButton = updateDialogInstallButton;
		_updateDialogIgnoreButton = updateDialogIgnoreButton;

		_installStateUpdateListener = new InstallStateUpdatedListener()
		{
			@Override
			public void onStateUpdate(InstallState state)
			{
				if (!_initialized) {
					Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
				}
				else {
					installStateUpdatedListener(state);
				}
			}
		};
		_appUpdateManager.registerListener(_installStateUpdateListener);

		// Set only after the listener is registered; a state update seen before this line is
		// logged and dropped by the listener's own check.
		_initialized = true;
		Log.i(LOG_TAG, "UpdateChecker initialized.");
	}

	/**
	 * Only DOWNLOADED reaches the game, through updateReadyForInstall(); FAILED is just logged and
	 * every other status, such as downloading, is ignored.
	 */
	private static void installStateUpdatedListener(InstallState state)
	{
		switch (state.installStatus()) {
			case InstallStatus.DOWNLOADED:
				Log.i(LOG_TAG, "Update downloaded, notifying game of availability.");
				_unityCallbackCollection.updateReadyForInstall();
				break;
			case InstallStatus.FAILED:
				Log.i(LOG_TAG, "Update installation failed.");
				break;
		}
	}

	public static void installUpdate()
	{
		if (!_initialized) {
			Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
			return;
		}

		// Has an effect only after a DOWNLOADED status has been reported, either by the listener
		// or by checkForPendingUpdate().
		_appUpdateManager.completeUpdate();

		Log.i(LOG_TAG, "Start installing update.");
	}

	public static void requestUpdateFromUser()
	{
		if (!_initialized) {
			Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
			return;
		}

		if (_appUpdateInfo == null) {
			Log.e(LOG_TAG, "UpdateChecker has no information about the app. Did you forget to run checkForUpdate()?");
			return;
		}

		try {
			Log.i(LOG_TAG, "Starting update flow.");
			// The request code is fixed at -1, so any result delivered to the activity carries
			// that code.
			_appUpdateManager.startUpdateFlowForResult(_appUpdateInfo, AppUpdateType.FLEXIBLE,
													   UnityPlayer.currentActivity, -1);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			// Dropping the stored info forces a new checkForUpdate() before the flow can be tried
			// again.
			_appUpdateInfo = null;
		}
	}

	public static void showInstallUpdateDialog()
	{
		if (!_initialized) {
			Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);

		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setTitle(_updateDialogTitle);
		builder.setMessage(_updateDialogMessage);
		builder.setPositiveButton(_updateDialogInstallButton, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				UpdateChecker.installUpdate();
			}
		});

		// Ignoring just closes the dialog; the downloaded update stays in place and
		// checkForPendingUpdate() will report it on a later run.
		builder.setNegativeButton(_updateDialogIgnoreButton, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		builder.show();
	}
}
