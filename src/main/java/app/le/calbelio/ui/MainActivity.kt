/*
 * Hosts the gesture settings screen, keeps the accessibility service and its permissions in a
 * usable state, and stores which app each handle gesture launches. onCreate builds the toolbar and
 * the root GestureSettingsFragment; nested preference screens are pushed through
 * onPreferenceStartScreen. Each onResume runs checkServiceStatus, which walks a fixed order of
 * permission checks and opens at most one AlertBottomSheet, then shows the usage counter. Results
 * from the app picker come back through onActivityResult and are written by saveHandleAction under
 * a key built from a handle title plus launchAppSuffix. One-time warnings are remembered in the
 * default SharedPreferences held in prefs.
 */
package app.le.calbelio.ui

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.calbelio.MiAccessibilityService
import app.calbelio.R
import app.le.calbelio.ui.dialog.AlertBottomSheet
import app.le.calbelio.ui.settings.GestureSettingsFragment
import app.le.calbelio.util.PermissionChecker
import app.le.calbelio.util.PreferenceStore
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.mcsoft.multiapppicker.AppInfo
import com.mcsoft.multiapppicker.AppPickerResult
import java.text.NumberFormat

/**
 * Implements OnPreferenceStartScreenCallback so that tapping a nested PreferenceScreen in the
 * settings fragment is handled here rather than by the fragment.
 */
class MainActivity : BillingActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Set in onCreate and read with !! by the warning-flag getters and the show-once methods, so
     * those must not run before onCreate.
     */
    private var prefs: SharedPreferences? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    /**
     * Shared by every dialog method; each one returns early while the current sheet is still
     * added, so at most one sheet from this activity is on screen at a time.
     */
    private var dialog: AlertBottomSheet? = null

    override fun onPreferenceStartScreen(
        preferenceFragmentCompat: PreferenceFragmentCompat,
        preferenceScreen: PreferenceScreen): Boolean {
        // Builds a fresh GestureSettingsFragment whose preference root is the tapped screen's key,
        // and returning true tells the preference library the navigation was handled.
        val transaction = supportFragmentManager.beginTransaction()
        // Instantiate the new Fragment
        val fragment = GestureSettingsFragment().apply {
            arguments = Bundle().apply {
                    putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.key)
                }
        }

        // Put the new Fragment into the fragment container
        transaction.replace(R.id.fragment_container, fragment, preferenceScreen.key)
        // The back-stack entry lets the Back button pop back to the parent settings screen;
        // without it Back would leave the activity.
        transaction.addToBackStack(preferenceScreen.key)
        transaction.commit()
        return true
    }
    
    /**
     * False until showAutostartWarningOnce writes true, so the autostart sheet is offered only
     * once per install unless the preferences are cleared.
     */
    private val isAutostartWarningShown: Boolean
        get() = prefs!!.getBoolean(autostartWarningKey, false)

    private val isMiuiWarningShown: Boolean
        get() = prefs!!.getBoolean(miuiWarningKey, false)

    private fun openPermissionSettings() {
        PermissionChecker.openAccessibilitySettings(this)
    }

    private fun showAccessibilityDialog() {
        // Guard against stacking a second sheet when checkServiceStatus runs again, for example on
        // a quick pause and resume.
        if (dialog?.isAdded == true) return
        dialog = AlertBottomSheet.create(
            getString(R.string.dlg_title_accessibility),
            getString(R.string.dlg_description_accessibility),
            getString(android.R.string.ok),
            "",
            object : AlertBottomSheet.ButtonClickListener {
                override fun onPositiveClick() {
                    try {
                        PermissionChecker
                            .showAccessibilityOverlay(layoutInflater)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onNegativeClick() {
                }
            })
        // Not cancelable, so the user can only leave it through the OK button; the empty negative
        // label and empty onNegativeClick mean no second action is wired.
        dialog!!.isCancelable = false
        dialog!!.show(
            supportFragmentManager,
            AlertBottomSheet::class.java.simpleName)
    }

    private fun showAutostartDialog() {
        if (dialog?.isAdded == true) return
        dialog = AlertBottomSheet.create(
            getString(R.string.dlg_title_autostart),
            getString(R.string.dlg_description_autostart),
            getString(android.R.string.ok),
            "",
            object : AlertBottomSheet.ButtonClickListener {
                override fun onPositiveClick() {
                    try {
                        // autostartIntent is the Context extension from the companion object; the
                        // try/catch covers intents that no installed activity can take.
                        startActivity(autostartIntent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onNegativeClick() {
                }
            })
        dialog!!.isCancelable = false
        dialog!!.show(
            supportFragmentManager,
            AlertBottomSheet::class.java.simpleName)
    }

    private fun showMiuiPopupDialog() {
        if (dialog?.isAdded == true) return
        dialog = AlertBottomSheet.create(
            getString(R.string.dlg_title_miui_popup),
            getString(R.string.dlg_description_miui_popup),
            getString(android.R.string.ok),
            "",
            object : AlertBottomSheet.ButtonClickListener {
                override fun onPositiveClick() {
                    // openPermissionSettings is used here as the follow-up for the pop-up warning
                    // sheet.
                    openPermissionSettings()
                }

                override fun onNegativeClick() {
                }
            })
        dialog!!.isCancelable = false
        dialog!!.show(
            supportFragmentManager,
            AlertBottomSheet::class.java.simpleName)
    }

    private fun showOverlayPermissionDialog() {
        if (dialog?.isAdded == true) return
        dialog = AlertBottomSheet.create("",
            getString(R.string.dlg_description_draw_over_other_apps),
            getString(android.R.string.ok),
            "",
            object : AlertBottomSheet.ButtonClickListener {
                override fun onPositiveClick() {
                    // Uses REQUEST_CODE_BASE as the request code for the overlay settings screen.
                    openOverlay(REQUEST_CODE_BASE)
                }

                override fun onNegativeClick() {
                }
            })
        dialog!!.isCancelable = false
        dialog!!.show(
            supportFragmentManager,
            AlertBottomSheet::class.java.simpleName)
    }

    private fun showAutostartWarningOnce() {
        // The flag is written before the sheet is shown, so even if the user leaves without
        // tapping OK the warning is not repeated.
        prefs!!.edit().putBoolean(autostartWarningKey, true).apply()
        showAutostartDialog()
    }

    private fun showBatteryOptimizationDialog() {
        // Below API 23 nothing is shown, which matches requestIgnoreBatteryOptimization needing
        // API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (dialog?.isAdded == true) return
            dialog = AlertBottomSheet.create(null,
                getString(R.string.title_app_battery_optimized),
                getString(R.string.description_app_battery_optimized),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                object : AlertBottomSheet.ButtonClickListener {
                    override fun onPositiveClick() {
                        requestIgnoreBatteryOptimization()
                    }

                    override fun onNegativeClick() {}
                })
            // Unlike the other sheets this one keeps the default cancelable setting and has a
            // Cancel button that does nothing.
            dialog!!.show(
                supportFragmentManager,
                AlertBottomSheet::class.java.simpleName)
        }
    }

    /**
     * The check and the settings action exist only from API 23, hence the target annotation; the
     * only caller is guarded by the same version test.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestIgnoreBatteryOptimization() {
        val intent = Intent()
        val pm =
            getSystemService(Context.POWER_SERVICE) as PowerManager
        // If the app is already exempt no intent is sent, so tapping OK then does nothing.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:$packageName")
            // Request code 101 is not among the codes handled in onActivityResult, so the outcome
            // is not processed here.
            startActivityForResult(intent, 101)
        }
    }

    /**
     * Same write-then-show order as showAutostartWarningOnce, so the pop-up warning appears at
     * most once.
     */
    private fun showMiuiWarningOnce() {
        prefs!!.edit().putBoolean(miuiWarningKey, true).apply()
        showMiuiPopupDialog()
    }

    // Save the app chosen by the user as the launch action of the matching handle
    private fun saveHandleAction(handleCode: Int, selectedPackage: String) {
        // Maps the picker request code to a handle key: offsets 0 to 2 are the tap actions for
        // left, right and bottom, offsets 3 to 5 the hold actions. For example code 113 is
        // REQUEST_CODE_BASE + 2 and stores the package under the bottom-handle title string plus
        // "-launchapp".
        when (handleCode) {
            REQUEST_CODE_BASE -> {
                PreferenceStore
                    .putString(
                        getString(R.string.title_left_handle_action)
                                +
                                launchAppSuffix,
                        selectedPackage,
                        this)
                return
            }
            // Each branch returns right after its write; any code outside the six offsets falls to
            // the empty else and stores nothing.
            REQUEST_CODE_BASE + 1 -> {
                PreferenceStore
                    .putString(
                        getString(R.string.title_right_handle_action)
                                +
                                launchAppSuffix,
                        selectedPackage,
                        this)
                return
            }
            REQUEST_CODE_BASE + 2 -> {
                PreferenceStore
                    .putString(
                        getString(R.string.title_bottom_handle_action)
                                +
                                launchAppSuffix,
                        selectedPackage,
                        this)
                return
            }
            REQUEST_CODE_BASE + 3 -> {
                PreferenceStore
                    .putString(
                        getString(R.string.title_left_handle_hold_action)
                                +
                                launchAppSuffix,
                        selectedPackage,
                        this)
                return
            }
            REQUEST_CODE_BASE + 4 -> {
                PreferenceStore
                    .putString(
                        getString(R.string.title_right_handle_hold_action)
                                +
                                launchAppSuffix,
                        selectedPackage,
                        this)
                return
            }
            REQUEST_CODE_BASE + 5 -> {
                PreferenceStore
                    .putString(
                        getString(R.string.title_bottom_handle_hold_action)
                                +
                                launchAppSuffix,
                        selectedPackage,
                        this)
                return
            }
            else -> {
            }
        }
    }

    private fun openOverlay(requestCode: Int) {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.data = Uri.parse("package:$packageName")
            // Any failure to start the settings screen is caught and printed, so the activity
            // keeps running with the permission still missing.
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Processes the result of the app picker and saves the chosen app.
     *
     * @param requestCode The request code performed by the activity
     * that started the resultant activity.
     * @param resultCode The result code specifying the result of the picker.
     * @param data The intent containing the resultant data.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Check which request we're responding to
        if (GestureSettingsFragment.pickerRequestCodes.contains(requestCode)) {
            // Only request codes listed in GestureSettingsFragment.pickerRequestCodes are handled;
            // every other result is ignored after the super call.
            if (resultCode == RESULT_OK) {
                // data is asserted non-null on RESULT_OK because the picker result is read from
                // it.
                val selectedItems = AppPickerResult.getSelectedApps(data!!)
                // Only the last selected app is kept; with three apps picked, index 2 is used and
                // the other two are dropped.
                val app: AppInfo = selectedItems[selectedItems.size - 1]
                val selectedPackage: String = app.packageName
                saveHandleAction(
                    requestCode, selectedPackage)
            } else if (resultCode == RESULT_CANCELED) {
                println("User closed the picker without selecting items.")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen bounds, so the
        // collapsing toolbar can draw behind the status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        setContentView(R.layout.activity_scrolling)
        // Must run before onResume, since the warning getters read prefs with !!.
        prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        // Also sets collapsingToolbar, which onResume later dereferences with !!.
        styleCollapsingToolbar()

        // On recreation the FragmentManager restores the fragment by itself, so the transaction
        // runs only on a first launch to avoid a duplicate.
        if (savedInstanceState == null) {
            // If the fragment with the given tag exists in the FragmentManager, use it.
            // Otherwise create a new fragment.
            val settingsFragment = supportFragmentManager
                .findFragmentByTag(PREFERENCE_FRAGMENT_TAG)
                    ?: GestureSettingsFragment()

            // Build a FragmentTransaction to put our fragment into the settings container
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.fragment_container, settingsFragment, PREFERENCE_FRAGMENT_TAG)
            transaction.commit()
        }

        val toolbar =
            findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    /**
     * Runs on every return to the activity, so permission changes made in system settings are
     * picked up as soon as the user comes back.
     */
    override fun onResume() {
        super.onResume()
        // Defaults to true, so the service check runs unless the start-service preference has been
        // turned off.
        val startService = PreferenceStore
            .getBoolean(
                getString(R.string.title_start_service),
                true,
                this)
        if (startService)
            checkServiceStatus()

        // Missing counter reads as 0, so a fresh install shows zero uses.
        val usageCount = PreferenceStore
            .getLong(
                "usage_counter_new",
                0,
                this)
        val usageTextView = collapsingToolbar!!
            .findViewById<TextView>(
                R.id.usage_count)
        // NumberFormat adds the locale's grouping, so 12345 shows as "12,345" in an English locale
        // before being placed into the usage string.
        usageTextView.text = String.format(
            getString(R.string.handle_usage_count),
            NumberFormat.getInstance().format(usageCount))
    }

    // Set up the fonts and the title colors of the collapsing toolbar
    fun styleCollapsingToolbar() {
        // Set the custom font for the app name
        collapsingToolbar =
            findViewById<CollapsingToolbarLayout>(
                R.id.toolbar_layout)
        // Expanded and collapsed titles get separate typefaces, regular and bold.
        collapsingToolbar!!.setExpandedTitleTypeface(ResourcesCompat.getFont(
            this,
            R.font.product_sans_regular))
        collapsingToolbar!!.setCollapsedTitleTypeface(ResourcesCompat.getFont(
            this,
            R.font.product_sans_bold))

        // Set white color for the toolbar's title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // getColor with a theme exists from API 23; older versions fall back to the
            // one-argument form.
            collapsingToolbar!!.setCollapsedTitleTextColor(
                resources.getColor(android.R.color.white, theme))
        else
            collapsingToolbar!!.setCollapsedTitleTextColor(
                resources.getColor(android.R.color.white))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            collapsingToolbar!!.setExpandedTitleColor(
                resources.getColor(android.R.color.white, theme))
        else
            collapsingToolbar!!.setExpandedTitleColor(
                resources.getColor(android.R.color.white))
    }

    /**
     * Takes a View so it can be bound as an onClick handler from a layout; failures to open
     * HelpActivity are only printed.
     */
    fun showHelp(view: View) {
        try {
            startActivity(Intent(this, HelpActivity::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Check the status of the accessibility service and ask the user to enable it
    fun checkServiceStatus() {
        // Checks run in a fixed order and stop at the first problem: accessibility, then overlay
        // permission, and only when both pass is the service started and a further warning
        // considered.
        if (!PermissionChecker.isAccessibilityEnabled(
                applicationContext)
            && !PermissionChecker.isPermissionGranted()) {
            showAccessibilityDialog()
        } else if (!PermissionChecker.isOverlayPermissionGranted(this)) {
            showOverlayPermissionDialog()
        } else {
            // Start the service if it isn't running, otherwise reinitialize it
            if (MiAccessibilityService.currentInstance() == null)
                // currentInstance() being null is taken to mean the service is not running;
                // otherwise the existing instance is asked to initialize again.
                startService(Intent(this, MiAccessibilityService::class.java))
            else
                MiAccessibilityService.currentInstance()!!.initialize()

            // Show a warning once to users with MIUI based roms about
            // the pop-up mode permission.
            var showedDialog = false
            // The pop-up warning takes priority over the others; when it is shown this time, the
            // autostart and battery checks are skipped until the next check.
            if (PermissionChecker.isMiuiDevice(this) && !isMiuiWarningShown) {
                showMiuiWarningOnce()
                showedDialog = true
            }
            if (!showedDialog) {
                // The autostart sheet is offered only when autostartIntent named a component,
                // which happens only for the five manufacturer names it matches.
                if (autostartIntent.component != null && !isAutostartWarningShown)
                    showAutostartWarningOnce()
                else if (!PermissionChecker.isPermissionGranted() &&
                    !PermissionChecker.isBatteryOptimizationIgnored(this)
                )
                    // Reached only when the one-time warnings are done or not applicable and the
                    // battery exemption is still missing; this sheet carries no show-once flag, so
                    // it can return on every resume.
                    showBatteryOptimizationDialog()
            }
        }
    }

    // Remove the handles of the running accessibility service
    fun releaseAccessibilityService() {
        // Safe-call: when no service instance exists nothing is removed.
        MiAccessibilityService
            .currentInstance()?.removeHandles()
    }

    companion object {
        /**
         * Tag used in onCreate to find or add the root settings fragment.
         */
        private const val PREFERENCE_FRAGMENT_TAG = "my_preference_fragment"

        // The base request code used to launch another activity
        val REQUEST_CODE_BASE = 111
        /**
         * Appended to a handle title string to form the preference key holding the chosen package.
         */
        val launchAppSuffix = "-launchapp"
        val taskerTaskSuffix = "-taskertask"
        /**
         * Keys of the two show-once flags kept in the default SharedPreferences.
         */
        val autostartWarningKey = "autostart_warning_shown"
        val miuiWarningKey = "miui_warning_shown"

        /**
         * Built anew on each read: an empty Intent is filled with a vendor settings component only
         * when Build.MANUFACTURER matches one of five names, case-insensitively.
         */
        val Context.autostartIntent: Intent
            get() {
                val intent = Intent()
                val manufacturer = Build.MANUFACTURER
                try {
                    when {
                        manufacturer.equals("xiaomi", ignoreCase = true) -> {
                            intent.component = ComponentName("com.miui.securitycenter",
                                "com.miui.permcenter.autostart.AutoStartManagementActivity")
                            // Each branch passes this app's package name as an extra alongside the
                            // component.
                            intent.putExtra("extra_pkgname", packageName)
                        }
                        manufacturer.equals("oppo", ignoreCase = true) -> {
                            intent.component = ComponentName("com.coloros.safecenter",
                                "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                            intent.putExtra("extra_pkgname", packageName)
                        }
                        manufacturer.equals("vivo", ignoreCase = true) -> {
                            intent.component = ComponentName("com.vivo.permissionmanager",
                                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
                            intent.putExtra("extra_pkgname", packageName)
                        }
                        manufacturer.equals("Letv", ignoreCase = true) -> {
                            intent.component = ComponentName("com.letv.android.letvsafe",
                                "com.letv.android.letvsafe.AutobootManageActivity")
                            intent.putExtra("extra_pkgname", packageName)
                        }
                        manufacturer.equals("Honor", ignoreCase = true) -> {
                            intent.component = ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.optimize.process.ProtectActivity")
                            intent.putExtra("extra_pkgname", packageName)
                        }
                    }
                    // Asks the PackageManager whether any activity can take the intent before
                    // handing it back.
                    val activities = packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY)
                    val isIntentSafe = activities.size > 0
                    // Both the query list and resolveActivity must agree before the early return.
                    if (isIntentSafe
                        && intent.resolveActivity(packageManager) != null) {
                        return intent
                    }
                } catch (e: Exception) {
                    // Exceptions from the lookup are only logged, and the intent is still returned
                    // below.
                    Log.e("exc", e.toString())
                }
                // Returned whether or not it resolved, so a matched manufacturer yields a non-null
                // component even when no such activity is installed; callers rely on component
                // being null for all other devices.
                return intent
            }
    }
}
