/*
 * Runs the permissions screen. Each row opens the system screen for one grant. The Go button
 * records in the default preferences that this screen need not show again, moves to the main
 * screen and finishes. The MIUI pop-up row and the kill-prevention tip only appear when
 * PermissionChecker finds MIUI's security center installed.
 */
package app.le.calbelio.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import app.calbelio.R
import app.le.calbelio.databinding.ActivityPermissionsBinding
import app.le.calbelio.ui.MainActivity.Companion.autostartIntent
import app.le.calbelio.util.PermissionChecker
import app.le.calbelio.util.PreferenceStore

class PermissionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Data binding inflates the layout and sets it as content; contentPermissions is the
        // nested binding that holds the rows.
        val binding: ActivityPermissionsBinding =
            DataBindingUtil.setContentView(this, R.layout.activity_permissions)
        setSupportActionBar(binding.toolbar)
        val content = binding.contentPermissions

        content.accessibilityRow.setOnClickListener {
            PermissionChecker.openAccessibilitySettings(this)
        }
        content.overlayRow.setOnClickListener { PermissionChecker.openOverlaySettings(this) }
        // The pop-up window permission only exists on MIUI
        val popupVisibility = if (PermissionChecker.isMiuiDevice(this)) View.VISIBLE else View.GONE
        content.popupRow.visibility = popupVisibility
        content.killPreventionSuggestion.visibility = popupVisibility
        content.popupRow.setOnClickListener { PermissionChecker.openAppSettings(this, packageName) }
        content.batteryOptimizationsRow.setOnClickListener {
            // Asks the system to exempt this package from battery optimizations, naming the
            // package with a package: URI.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        }
        content.autostartRow.setOnClickListener {
            // Makers without a known autostart screen get this app's settings instead
            val intent = autostartIntent
            // The intent is only started when it names a component.
            if (intent.component != null) {
                startActivity(intent)
            } else {
                PermissionChecker.openAppSettings(this, packageName)
            }
        }
        content.btnGo.setOnClickListener {
            // Written before leaving so MiIntroActivity skips this screen on later starts; apply
            // updates the in-memory preferences at once and writes to disk in the background.
            PreferenceStore.putBoolean(showPermissionsKey, false, this)
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing takes this screen off the back stack, so back from the main screen does
            // not return here.
            finish()
        }
    }

    companion object {
        // Read by MiIntroActivity to decide whether this screen is shown
        val showPermissionsKey = "show_permissions"
    }
}
