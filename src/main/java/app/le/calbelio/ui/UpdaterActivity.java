package app.le.calbelio.ui;

import android.annotation.SuppressLint;

import androidx.appcompat.app.AppCompatActivity;

import c.d.a.c.a.a.c_2;

public class UpdaterActivity extends AppCompatActivity {

    /**
     * The check runs on every resume, not just the first start. Returning to the activity checks
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkForUpdate();
    }

    @SuppressLint("SwitchIntDef")
    private final void checkForUpdate() {
        final c.d.a.c.a.a.b_2 appUpdateManager = c_2.a(this);

        appUpdateManager.a().a(new c.d.a.c.a.f.a_2<c.d.a.c.a.a.a_2>() {
            @Override
            public final void a(c.d.a.c.a.a.a_2 appUpdateInfo) {
                // Only a value of 3 from i() leads to the call below. Any other value does
                // nothing. 1001 is the request code passed with it.
                if (appUpdateInfo.i() == 3) {
                    appUpdateManager.a(appUpdateInfo, 1, UpdaterActivity.this, 1001);
                }
            }
        });
    }
}
