/*
 * Exposes one static call that an activity makes. It builds a Play Core AppUpdateManager for that
 * activity, fetches the update info asynchronously and, on success, passes the same manager and
 * activity to startUpdateFlow.
 */
package com.mimebex.guardpatrol;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Asks the Play Store for a newer version and starts its immediate update flow when there is one.
 * When the store can't be reached the check fails quietly.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";

    public static void checkAndTriggerUpdate(Activity activity) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
        manager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    // Both conditions must hold: an update is available, and the store allows the
                    // immediate, blocking type. Otherwise nothing happens.
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        manager.startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
                    }
                })
                .addOnFailureListener(e -> Log.w(TAG, "Update check failed: " + e.getMessage()));
    }
}
