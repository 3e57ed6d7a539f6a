/*
 * Builds the gesture settings screen from an XML preference resource and attaches listeners that
 * save values through PreferenceStore, update summaries and restart the accessibility service
 * through MainActivity. onBindPreferences is the entry point. It binds the service switch, the
 * hold duration field, the navigation bar switch, the handle switches and action lists, and the
 * link entries. Handle action lists are gated on BillingActivity's unlocked state, and some
 * choices branch into an app picker, a Tasker task picker or a system-settings permission dialog.
 * The host activity is cast to both MainActivity and BillingActivity, so it must be an instance of
 * both types or the casts throw.
 */
package app.le.calbelio.ui.settings

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import app.calbelio.R
import app.le.calbelio.ui.AboutActivity
import app.le.calbelio.ui.BillingActivity
import app.le.calbelio.ui.HelpActivity
import app.le.calbelio.ui.MainActivity
import app.le.calbelio.ui.dialog.AlertBottomSheet
import app.le.calbelio.util.PermissionChecker
import app.le.calbelio.util.PreferenceStore
import com.anjlab.android.iab.v3.SkuDetails
import com.mcsoft.multiapppicker.AppPickerActivity

/**
 * Preference screen fragment whose preference keys are the resolved title strings, so every lookup
 * goes through getString(R.string.title_*).
 */
class GestureSettingsFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Six consecutive codes from REQUEST_CODE_BASE to REQUEST_CODE_BASE + 5, the same range
         * that requestCodeForTitle hands out when an app picker is launched.
         */
        val pickerRequestCodes = (MainActivity.REQUEST_CODE_BASE..MainActivity.REQUEST_CODE_BASE + 5).toList()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Inflates the whole hierarchy from R.xml.preferences, rooted at rootKey when one is
        // given.
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    /**
     * Wraps the default adapter so each row's views can be adjusted after the library has bound
     * them.
     */
    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        return object : PreferenceGroupAdapter(preferenceScreen) {
            @SuppressLint("RestrictedApi")
            override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
                // The library binds first, so the visibility and width changes below override its
                // defaults instead of being overwritten by them.
                super.onBindViewHolder(holder, position)
                val preference = getItem(position)
                // Category headers have their inner layout widths collapsed. Every other row hides
                // its icon frame when it has no icon, so GONE removes the space the frame would
                // otherwise take.
                if (preference is PreferenceCategory) {
                    adjustViewWidths(holder.itemView)
                } else {
                    val iconHolder = holder.itemView.findViewById<View>(R.id.icon_frame)
                    iconHolder?.visibility =
                        if (preference.icon == null) View.GONE else View.VISIBLE
                }
            }
        }
    }

    /**
     * Runs when the preferences are bound to the screen, so every listener is attached here
     * instead of in onCreatePreferences.
     */
    override fun onBindPreferences() {
        super.onBindPreferences()

        // The service switch is only bound when the inflated XML actually contains that key.
        if (findPreference<Preference>(getString(R.string.title_start_service)) != null) {
            bindServiceSwitch(findPreference<Preference>(getString(R.string.title_start_service)))
        }

        setupHoldDurationPreference()
        bindHideNavBarSwitch()
        bindHandlePreferences()
        bindLinkPreferences()
    }

    /**
     * The hold duration is kept in PreferenceStore as digits only, with "500" as the fallback both
     * for a missing value and for input that contains no digits.
     */
    private fun setupHoldDurationPreference() {
        val holdDurationPreference = findPreference<EditTextPreference>(
            getString(R.string.title_recent_app_hold_duration)
        )
        // Evaluates to null while the fragment has no activity, which leaves the field empty.
        holdDurationPreference?.text = activity?.let {
            PreferenceStore.getString(
                getString(R.string.title_recent_app_hold_duration),
                "500", it
            )
        }
        // Reloads text and summary from the store on each click, so the edit dialog opens with the
        // sanitized value. Returning false lets the click go on to open the dialog.
        holdDurationPreference?.setOnPreferenceClickListener {
            holdDurationPreference.text = activity?.let {
                PreferenceStore.getString(
                    getString(R.string.title_recent_app_hold_duration),
                    "500", it
                )
            }
            holdDurationPreference.summary = activity?.let {
                PreferenceStore.getString(
                    getString(R.string.title_recent_app_hold_duration),
                    "500", it
                )
            }
            false
        }
        // Strips every non-digit, so "1,200 ms" becomes "1200". Input with no digits, such as
        // "abc", stores "500".
        holdDurationPreference?.setOnPreferenceChangeListener { _, newValue ->
            val result = (newValue as String).replace("[^\\d]".toRegex(), "")
            activity?.let {
                PreferenceStore.putString(
                    getString(R.string.title_recent_app_hold_duration),
                    if (TextUtils.isEmpty(result)) "500" else result,
                    it
                )
            }
            // Returning false stops the preference from saving the raw input itself. Only the
            // cleaned value written to PreferenceStore survives.
            return@setOnPreferenceChangeListener false
        }
    }

    ////////////////////////////////////////////////////////
    // Delegates
    ////////////////////////////////////////////////////////

    private fun bindHandleActionPair(actionTitle: Int, holdActionTitle: Int) {
        // Binds a tap action and its hold action. The default comes from handle_actions_values:
        // index 0 or 1 for the tap action and 2 or 3 for the hold action, depending on whether
        // this is the bottom handle. Both checks test actionTitle, so the hold default follows the
        // tap handle's side.
        var isBottomHandle = isBottomHandleAction(actionTitle)
        var actionValue = activity?.let {
            PreferenceStore.getString(
                getString(actionTitle), resources.getStringArray(R.array.handle_actions_values)[if (isBottomHandle) 1 else 0],
                it
            )
        }
        bindHandleAction(actionTitle, actionValue)
        isBottomHandle = isBottomHandleAction(actionTitle)
        actionValue = activity?.let {
            PreferenceStore.getString(
                getString(holdActionTitle), resources.getStringArray(R.array.handle_actions_values)[if (isBottomHandle) 3 else 2],
                it
            )
        }
        bindHandleAction(holdActionTitle, actionValue)
    }

    /**
     * Attaches the paywall click handler, the initial summary and the change handler to one handle
     * action ListPreference, looked up by its title string.
     */
    private fun bindHandleAction(actionTitle: Int, actionValue: String?) {
        if (findPreference<Preference>(getString(actionTitle)) != null) {
            val handleActionPref = findPreference<Preference>(getString(actionTitle))
            // Returns false in every case, so the list dialog still opens after a locked user sees
            // the pro sheet. The change listener then refuses the choice while still locked.
            handleActionPref?.setOnPreferenceClickListener {
                if (!BillingActivity.isUnlocked() && activity != null) {
                    // The SkuDetails may be null, and proFeatureMessage then falls back to a
                    // message without a price.
                    val details = (activity as BillingActivity).checkForUpdate()
                    AlertBottomSheet.create(
                        getString(R.string.ttl_pro_feature),
                        proFeatureMessage(details),
                        getString(R.string.yes),
                        getString(R.string.start_free_trial),
                        object : AlertBottomSheet.ButtonClickListener {
                            // The positive button starts the purchase flow on the host activity.
                            override fun onPositiveClick() {
                                (activity as BillingActivity).startPurchaseFlow()
                            }

                            // The negative button stores a flag, marks the billing state unlocked
                            // and restarts the service so the change takes effect.
                            override fun onNegativeClick() {
                                PreferenceStore.putBoolean("fuktya_manus", true, activity as BillingActivity)
                                BillingActivity.setUnlocked(true)
                                startService()
                            }
                        }
                    ).show(this.activity!!.supportFragmentManager, AlertBottomSheet::class.java.simpleName)
                }
                return@setOnPreferenceClickListener false
            }
            // 2307 launches a picked app, 9816 runs a Tasker task
            val summary = if ("2307" == actionValue) {
                // The package name is stored under the title key plus launchAppSuffix. A value
                // that does not resolve to an installed package yields an empty label, and the
                // summary then reads do_nothing.
                val action = activity?.let {
                    PreferenceStore.getString(
                        getString(actionTitle) + MainActivity.launchAppSuffix,
                        getString(R.string.do_nothing), it
                    )
                }
                val appLabel = getAppLabel(action)
                if (TextUtils.isEmpty(appLabel)) {
                    getString(R.string.do_nothing)
                } else {
                    String.format(getString(R.string.launch_app), appLabel)
                }
            } else if ("9816" == actionValue) {
                val task = activity?.let {
                    PreferenceStore.getString(
                        getString(actionTitle) + MainActivity.taskerTaskSuffix,
                        getString(R.string.do_nothing), it
                    )
                }
                String.format(getString(R.string.execute_tasker_task), task)
            } else {
                // The last two characters are the index into handle_actions_keys, so "1709" takes
                // entry 9.
                resources.getStringArray(R.array.handle_actions_keys)[Integer.parseInt(actionValue!!.substring(
                    actionValue.length - 2))]
            }

            handleActionPref?.summary = summary
            (handleActionPref as ListPreference).value = actionValue
            // Every path returns false, so the ListPreference never saves newValue itself.
            // setHandleActionValue writes PreferenceStore and sets the selected index by hand.
            handleActionPref.setOnPreferenceChangeListener { preference, newValue ->
                if (BillingActivity.isUnlocked()) {
                    val value = newValue as String
                    val intValue = Integer.parseInt(value)
                    // these actions need permission to modify system settings
                    if (listOf(1709, 3314).contains(intValue)) {
                        // Settings.System.canWrite only exists from API 23. On older versions the
                        // choice is saved without a check, and without the permission the choice
                        // is dropped after the dialog is shown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(activity)) {
                                showWriteSettingsDialog()
                                return@setOnPreferenceChangeListener false
                            }
                        }
                    } else if (2307 == intValue) {
                        // The choice is saved before the picker opens. The preference key is
                        // passed as the title because keys here equal the title strings that
                        // requestCodeForTitle compares against.
                        setHandleActionValue(preference, value, actionTitle, handleActionPref)
                        showAppPicker(handleActionPref.key)
                        return@setOnPreferenceChangeListener false
                    } else if (9816 == intValue) {
                        if (!hasTaskerExtAccess()) {
                            showTaskPicker(handleActionPref.key)
                            return@setOnPreferenceChangeListener false
                        } else {
                            showTaskPicker(handleActionPref.key)
                        }
                    }
                    // Reached for every other value, and for the Tasker choice when access is
                    // reported.
                    setHandleActionValue(preference, value, actionTitle, handleActionPref)
                } else {
                    // While locked, nothing is written and the list keeps its previous value.
                    Toast.makeText(activity, getString(R.string.preference_not_saved), Toast.LENGTH_LONG)
                        .show()
                }
                return@setOnPreferenceChangeListener false
            }
        }
    }

    /**
     * Derives an index from the last two digits of value. For example, "2307" gives 7, so
     * handle_actions_values[7] is stored and handle_actions_keys[7] becomes the summary. The list
     * then selects the entry whose value equals value exactly, and the service is restarted to
     * apply it.
     */
    private fun setHandleActionValue(
        preference: Preference?,
        value: String,
        actionTitle: Int,
        handleActionPref: ListPreference
    ) {
        val intValue = Integer.parseInt(value.substring(value.length - 2))
        activity?.let {
            PreferenceStore.putString(
                getString(actionTitle),
                resources.getStringArray(R.array.handle_actions_values)[intValue], it
            )
        }
        preference?.summary =
                resources.getStringArray(R.array.handle_actions_keys)[intValue]
        handleActionPref.setValueIndex(
            handleActionPref.entryValues.indexOfFirst {
                it.toString() == value
            }
        )
        startService()
    }


    /**
     * Resolves a package name to its user-visible label, returning "" when the fragment is
     * detached or the package is not found.
     */
    private fun getAppLabel(packageLabelName: String?): String {
        if (activity != null) {
            try {
                val packageManager = activity!!.packageManager
                val applicationInfo = packageManager.getApplicationInfo(
                    packageLabelName,
                    PackageManager.GET_META_DATA
                )
                return packageManager.getApplicationLabel(applicationInfo) as String
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

        }
        return ""
    }

    private fun isBottomHandleAction(actionTitle: Int): Boolean {
        // True only for the bottom tap action title. Callers pass the tap title even when picking
        // the hold default.
        return actionTitle == R.string.title_bottom_handle_action
    }

    /**
     * Used for the handle width settings. It restarts the service and restyles MainActivity's
     * toolbar, then returns true so the new value is saved.
     */
    private fun bindMainActivitySwitch(key: Int) {
        if (findPreference<Preference>(getString(key)) != null) {
            val preference = findPreference<Preference>(getString(key))
            preference?.setOnPreferenceChangeListener { _, _ ->
                startService()
                if (activity != null) {
                    (activity as MainActivity).styleCollapsingToolbar()
                }
                return@setOnPreferenceChangeListener true
            }
        }
    }

    private fun requestCodeForTitle(actionTitle: String): Int {
        // Maps a title string to a request code. For example, the right hold action gets base + 4,
        // and any title not listed, including the bottom hold action, falls through to base + 5.
        return if (actionTitle == getString(R.string.title_left_handle_action)) {
            MainActivity.REQUEST_CODE_BASE
        } else if (actionTitle == getString(R.string.title_right_handle_action)) {
            MainActivity.REQUEST_CODE_BASE + 1
        } else if (actionTitle == getString(R.string.title_bottom_handle_action)) {
            MainActivity.REQUEST_CODE_BASE + 2
        } else if (actionTitle == getString(R.string.title_left_handle_hold_action)) {
            MainActivity.REQUEST_CODE_BASE + 3
        } else if (actionTitle == getString(R.string.title_right_handle_hold_action)) {
            MainActivity.REQUEST_CODE_BASE + 4
        } else {
            MainActivity.REQUEST_CODE_BASE + 5
        }
    }

    private fun showAppPicker(actionTitle: String) {
        val dialog = AppPickerActivity.Builder(activity!!)
        dialog.setTheme(R.style.AppPickerTheme)
        dialog.a(false)
        dialog.d(true)
        dialog.a(-1)
        dialog.b(true)
        dialog.c(true)
        dialog.setItemTextColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        dialog.setHeaderColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        dialog.setHeaderTextColor(Color.WHITE)
        // The picked app comes back to the host activity under this request code, which identifies
        // which handle action it belongs to.
        dialog.show(requestCodeForTitle(actionTitle))
    }

    private fun showTaskPicker(actionTitle: String) {
        val availableTasks = loadTaskerTasks()
        // An empty list covers a missing Tasker provider, a null cursor and a Tasker with no tasks
        // alike.
        if (availableTasks.isEmpty()) {
            showTaskerMissingDialog()
        } else {
            showTaskPickerDialog(availableTasks, actionTitle)
        }
    }

    /**
     * Safe area switches restart the service, set the checked state explicitly and return true so
     * the new state is saved.
     */
    private fun bindSafeAreaSwitch(key: Int) {
        if (findPreference<Preference>(getString(key)) != null) {
            try {
                val preference = findPreference<SwitchPreferenceCompat>(getString(key))
                preference?.setOnPreferenceChangeListener { preferenceElement, newValue ->
                    val value = newValue as Boolean
                    startService()
                    (preferenceElement as SwitchPreferenceCompat).isChecked = value
                    return@setOnPreferenceChangeListener true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun bindHandlePreferences() {
        // Enable switches are bound before the action lists, and the width switches last.
        bindHandleEnableSwitch(R.string.title_enable_left_handle, R.string.title_left_handle_preferences)
        bindHandleEnableSwitch(
            R.string.title_enable_right_handle,
            R.string.title_right_handle_preferences
        )
        bindHandleEnableSwitch(
            R.string.title_enable_bottom_handle,
            R.string.title_bottom_handle_preferences
        )
        bindHandleActionPair(
            R.string.title_left_handle_action,
            R.string.title_left_handle_hold_action
        )
        bindHandleActionPair(
            R.string.title_right_handle_action,
            R.string.title_right_handle_hold_action
        )
        bindHandleActionPair(
            R.string.title_left_handle_action,
            R.string.title_left_handle_hold_action
        )
        bindSafeAreaSwitch(R.string.title_enable_left_safe_area)
        bindSafeAreaSwitch(R.string.title_enable_right_safe_area)
        bindHandleActionPair(
            R.string.title_bottom_handle_action,
            R.string.title_bottom_handle_hold_action
        )
        bindMainActivitySwitch(R.string.title_left_handle_width)
        bindMainActivitySwitch(R.string.title_right_handle_width)
    }

    /**
     * Each link entry starts its activity and returns false from the click listener.
     */
    private fun bindLinkPreferences() {
        if (findPreference<Preference>(getString(R.string.title_help)) != null) {
            val help = this.findPreference<Preference>(getString(R.string.title_help))
            help?.setOnPreferenceClickListener {
                startActivity(Intent(activity, HelpActivity::class.java))
                return@setOnPreferenceClickListener false
            }
        }
        if (findPreference<Preference>(getString(R.string.title_about)) != null) {
            val about = findPreference<Preference>(getString(R.string.title_about))
            about?.setOnPreferenceClickListener {
                startActivity(Intent(activity, AboutActivity::class.java))
                return@setOnPreferenceClickListener false
            }
        }
        if (findPreference<Preference>(getString(R.string.title_share)) != null) {
            val share = findPreference<Preference>(getString(R.string.title_share))
            share?.setOnPreferenceClickListener {
                if (activity != null) {
                    // The share text is about_share_message with the app's package name formatted
                    // into it.
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        String.format(getString(R.string.about_share_message), activity!!.packageName)
                    )
                    sendIntent.type = "text/plain"
                    startActivity(sendIntent)
                }
                return@setOnPreferenceClickListener false
            }
        }
    }

    private fun bindHideNavBarSwitch() {
        if (findPreference<Preference>(getString(R.string.title_hide_nav_bar)) != null) {
            val hideNavBar = this.findPreference<SwitchPreferenceCompat>(
                getString(R.string.title_hide_nav_bar)
            )
            // Returning true saves the switch as on immediately. The dialogs reached from
            // handleNavBarToggle may set it back to off later.
            hideNavBar?.setOnPreferenceChangeListener { preference, newValue ->
                val isEnabled = newValue as Boolean
                handleNavBarToggle(isEnabled, preference)
                return@setOnPreferenceChangeListener true
            }
        }
    }

    /**
     * Binds a handle's enable switch so toggling it restarts the service and shows or hides that
     * handle's sub-screen to match.
     */
    private fun bindHandleEnableSwitch(
        enableSwitchTitle: Int,
        preferenceScreenTitle: Int
    ) {
        if (findPreference<Preference>(getString(enableSwitchTitle)) != null) {
            val preference =
                findPreference<SwitchPreferenceCompat>(getString(enableSwitchTitle))
            preference?.setOnPreferenceChangeListener { preferenceElement, newValue ->
                val enabled = newValue as Boolean
                startService()
                (preferenceElement as SwitchPreferenceCompat).isChecked = enabled
                val preferenceScreen =
                    findPreference<Preference>(getString(preferenceScreenTitle))
                preferenceScreen?.isVisible = enabled
                return@setOnPreferenceChangeListener true
            }
        }
    }

    /**
     * Turning the switch on asks MainActivity to check the service status, and turning it off
     * releases the service. The checked state is set only while attached, but true is returned
     * either way.
     */
    private fun bindServiceSwitch(preference: Preference?) {
        preference?.setOnPreferenceChangeListener { preferenceView, newValue ->
            val shouldStart = newValue as Boolean
            if (activity != null) {
                val mainActivity = activity as MainActivity
                if (shouldStart) {
                    mainActivity.checkServiceStatus()
                } else {
                    mainActivity.releaseAccessibilityService()
                }
                (preferenceView as SwitchPreferenceCompat).isChecked = shouldStart
            }
            return@setOnPreferenceChangeListener true
        }
    }

    /**
     * Restarts the accessibility service, but only when the start-service setting is on (it
     * defaults to true). Release happens first, and the status check is posted 100 ms later on the
     * current thread's looper. The attachment check is repeated because the fragment may detach
     * during that delay.
     */
    private fun startService() {
        if (activity != null) {
            if(PreferenceStore.getBoolean(getString(R.string.title_start_service), true, activity!!)) {
                (activity as MainActivity).releaseAccessibilityService()
                Handler().postDelayed({
                    if (activity != null) {
                        (activity as MainActivity).checkServiceStatus()
                    }
                }, 100)
            }
        }
    }


    ////////////////////////////////////////////////////////
    // Tasker
    ////////////////////////////////////////////////////////

    private fun hasTaskerExtAccess(): Boolean {
        // Queries Tasker's prefs provider and closes the cursor before returning. The result is
        // the comparison of the ext_access column's position in the cursor with 1. A detached
        // fragment or a null cursor gives false.
        val contentResolver = activity?.contentResolver
        if (activity != null && contentResolver != null) {
            contentResolver.query(
                Uri.parse("content://net.dinglisch.android.tasker/prefs"),
                null,
                null,
                null,
                null
            )?.let {
                it.getColumnIndex("enabled")
                val extAccessColumn = it.getColumnIndex("ext_access")
                it.close()
                return extAccessColumn == 1
            }
        }
        return false
    }

    private fun loadTaskerTasks(): List<String> {
        val tasks = mutableListOf<String>()
        val contentResolver = activity?.contentResolver
        // A null cursor, from a detached fragment or a provider that returns none, leaves the list
        // empty.
        val cursor = if (activity != null && contentResolver != null) {
            contentResolver.query(
                Uri.parse("content://net.dinglisch.android.tasker/tasks"),
                null, null, null, null
            )
        } else {
            null
        }
        if (cursor != null) {
            val nameColumn = cursor.getColumnIndex("name")
            cursor.getColumnIndex("project_name")
            while (cursor.moveToNext()) {
                // One entry per row, in the provider's order.
                tasks.add(cursor.getString(nameColumn))
            }
            cursor.close()
        }
        return tasks
    }

    /**
     * Lists the task names. A tap stores the chosen name under the key plus taskerTaskSuffix,
     * which is the key bindHandleAction reads for the summary. The summary itself is not refreshed
     * here.
     */
    private fun showTaskPickerDialog(tasks: List<String>, actionTitle: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.choose_task)
        builder.setItems(tasks.toTypedArray()) { _, which ->
            PreferenceStore.putString(
                actionTitle + MainActivity.taskerTaskSuffix,
                tasks[which], activity!!
            )
        }
        builder.create().show()
    }


    ////////////////////////////////////////////////////////
    // Lifecycle
    ////////////////////////////////////////////////////////

    override fun onResume() {
        // Syncing is posted 100 ms later, after the resumed view has settled.
        super.onResume()
        Handler().postDelayed({ syncEnableSwitches() }, 100)
    }

    private fun syncEnableSwitches() {
        syncEnableSwitch(R.string.title_enable_left_handle)
        syncEnableSwitch(R.string.title_enable_right_handle)
        syncEnableSwitch(R.string.title_enable_bottom_handle)
    }

    /**
     * callChangeListener with the switch's own checked state replays the bind listener. That
     * re-applies sub-screen visibility and restarts the service once per switch. The isAdded check
     * guards against detaching during the delay.
     */
    private fun syncEnableSwitch(key: Int) {
        try {
            if (isAdded) {
                val preference =
                    findPreference<SwitchPreferenceCompat>(getString(key))
                preference?.callChangeListener(preference.isChecked)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    // API Level 23
    private fun showWriteSettingsDialog() {
        // The sheet cannot be dismissed and has an empty negative label. OK opens this app's page
        // in the system write-settings screen, on API 23 and later only.
        val dialog = AlertBottomSheet.create(
            getString(R.string.title_modify_system_settings_permissions),
            getString(R.string.msg_modify_system_settings_permissions),
            getString(android.R.string.ok),
            "", object : AlertBottomSheet.ButtonClickListener {
                override fun onPositiveClick() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.data = Uri.fromParts("package", activity!!.packageName, null)
                        startActivity(intent)
                    }
                }

                override fun onNegativeClick() {
                }
            }
        )
        dialog.isCancelable = false
        dialog.show(activity!!.supportFragmentManager, AlertBottomSheet::class.java.simpleName)
    }

    /**
     * Offers the two hide methods. The root choice leaves the switch checked only if
     * PermissionChecker reports root access. The other choice opens the settings for the named
     * package and unchecks the switch.
     */
    private fun showHideMethodDialog(navBarHiddenPreference: SwitchPreferenceCompat) {
        if (activity != null) {
            AlertBottomSheet.create(
                "",
                getString(R.string.summary_hide_method),
                getString(R.string.btn_use_root),
                getString(R.string.btn_install_app),
                object : AlertBottomSheet.ButtonClickListener {
                    override fun onPositiveClick() {
                        navBarHiddenPreference.isChecked = PermissionChecker.hasRootAccess(activity!!)
                    }

                    override fun onNegativeClick() {
                        PermissionChecker.openAppSettings(activity, "in.tsdo.elw")
                        navBarHiddenPreference.isChecked = false
                    }
                }).show(this.activity!!.supportFragmentManager, AlertBottomSheet::class.java.simpleName)
        }
    }

    /**
     * Shown when no Tasker tasks could be read. Its single button opens Tasker's app settings.
     */
    private fun showTaskerMissingDialog() {
        if (activity != null) {
            AlertBottomSheet.create(
                getString(R.string.tasker_no_tasks_title),
                getString(R.string.tasker_no_tasks_desc),
                getString(R.string.ok_take_me_there),
                "",
                object : AlertBottomSheet.ButtonClickListener {
                    override fun onPositiveClick() {
                        PermissionChecker.openAppSettings(activity, "net.dinglisch.android.taskerm")
                    }

                    override fun onNegativeClick() {
                    }
                }
            ).show(this.activity!!.supportFragmentManager, AlertBottomSheet::class.java.simpleName)
        }
    }

    /**
     * Not cancelable, so the user must choose. Declining unchecks the switch, and accepting moves
     * on to the method dialog.
     */
    private fun showNavBarHideWarning(navBarHiddenPreference: SwitchPreferenceCompat) {
        val dialog = AlertBottomSheet.create(
            getString(R.string.title_nav_bar_hide_warning),
            getString(R.string.summary_nav_bar_hide_warning),
            getString(R.string.btn_i_understand),
            getString(R.string.btn_no_thanks), object : AlertBottomSheet.ButtonClickListener {
                override fun onPositiveClick() {
                    showHideMethodDialog(navBarHiddenPreference)
                }

                override fun onNegativeClick() {
                    navBarHiddenPreference.isChecked = false
                }
            }
        )
        dialog.isCancelable = false
        dialog.show(activity!!.supportFragmentManager, AlertBottomSheet::class.java.simpleName)
    }

    /**
     * Enabling goes through the warning dialog. Disabling unchecks the switch and opens the
     * overlay permission settings.
     */
    private fun handleNavBarToggle(
        enabled: Boolean,
        hideSwitchPreference: Preference?
    ) {
        if (enabled && activity != null) {
            showNavBarHideWarning(hideSwitchPreference as SwitchPreferenceCompat)
        } else {
            (hideSwitchPreference as SwitchPreferenceCompat).isChecked = false
            PermissionChecker.openOverlaySettings(activity!!)
        }
    }

    /**
     * Includes the localized price when SkuDetails are available, and uses the generic pro message
     * otherwise.
     */
    private fun proFeatureMessage(details: SkuDetails?): String {
        return if (details != null) {
            String.format(getString(R.string.msg_pro_feature_with_price), details.priceText)
        } else {
            getString(R.string.msg_pro_feature)
        }
    }

    /**
     * Walks the category row's view tree recursively. A LinearLayout with id 0 gets its first
     * child's width set to 0. Every other ViewGroup has its children visited and its own start
     * padding set to 0, keeping its top, end and bottom padding. Plain views are left unchanged.
     */
    private fun adjustViewWidths(itemView: View) {
        if (itemView is ViewGroup) {
            if (itemView.id == 0 && itemView is LinearLayout) {
                val toChange = itemView.getChildAt(0)
                val layoutParams = toChange.layoutParams
                layoutParams.width = 0
                toChange.layoutParams = layoutParams
            } else {
                for (index in 0 until itemView.childCount) {
                    val view = itemView.getChildAt(index)
                    adjustViewWidths(view)
                    itemView.setPaddingRelative(
                        0,
                        itemView.paddingTop,
                        itemView.paddingEnd,
                        itemView.paddingBottom
                    )
                }
            }
        }
    }
}
