/*
 * Checks with Play Core on every resume whether an update started earlier is still in progress. If
 * it is, the update is restarted as an immediate update flow over this activity.
 */
package app.le.calbelio.ui;

import android.annotation.SuppressLint;
import android.content.IntentSender;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;

public class UpdaterActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        checkForUpdate();
    }

    @SuppressLint("SwitchIntDef")
    private final void checkForUpdate() {
        // A fresh manager is created for each check. The listener captures it, so the same
        // instance starts the flow.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        // Only the success path is handled. With no failure listener, a failed lookup leaves the
        // screen as it is.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public final void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Only an update already in progress leads to the call below. Any other availability
                // does nothing. 1001 is the request code passed with it.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, UpdaterActivity.this, 1001);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
