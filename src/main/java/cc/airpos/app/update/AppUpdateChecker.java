package cc.airpos.app.update;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Google Play's in-app update, checked on every resume: an available update that may be
 * installed immediately, or one started earlier and still in progress, takes the screen
 * until it is installed.
 */
public final class AppUpdateChecker {

    private static final String TAG = "AirPOSUpdate";
    private static final int REQUEST_CODE = 7303;

    private AppUpdateChecker() {}

    public static void checkOnResume(Activity activity) {
        try {
            check(activity, AppUpdateManagerFactory.create(activity));
        } catch (RuntimeException e) {
            // No Play Store on this device: the app goes on without update checks.
            Log.w(TAG, "update check unavailable", e);
        }
    }

    static void check(Activity activity, AppUpdateManager manager) {
        manager.getAppUpdateInfo()
            .addOnSuccessListener(info -> {
                int availability = info.updateAvailability();
                boolean available = availability == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
                if (!available && availability != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) return;
                try {
                    manager.startUpdateFlowForResult(
                        info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    Log.w(TAG, "update flow could not start", e);
                }
            })
            .addOnFailureListener(e -> Log.w(TAG, "update check failed", e));
    }
}
