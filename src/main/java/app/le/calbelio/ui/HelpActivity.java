/*
 * Shows the help layout with an up button in the action bar and wires one link to the system
 * screen that lists battery optimization exemptions. If no activity can open that screen, the user
 * gets a long toast instead of a crash.
 */
package app.le.calbelio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.calbelio.R;

public final class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_help);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
        this.findViewById(R.id.battery_optimizations_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                HelpActivity.this.openBatterySettings();
            }
        });
    }

    /**
     * Any exception from startActivity is caught here, including the case where no activity
     * resolves the intent. The stack trace is printed and the
     * battery_optimization_activity_not_found string is shown in a long toast.
     */
    private final void openBatterySettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(this, getString(R.string.battery_optimization_activity_not_found), Toast.LENGTH_LONG).show();
        }
    }
}
