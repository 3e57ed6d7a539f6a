/*
 * Robolectric tests that drive MainActivity's preference screens, either by tapping shown text or
 * by calling change listeners. Each test then checks the stored SharedPreferences values, the
 * bottom sheet that appears and the intents that are started. setUp grants the accessibility
 * service, the overlay permission and the battery-optimization exemption, and relocks Pro, before
 * it builds the activity. So a test opens with no notice sheet and must unlock Pro itself when it
 * needs it. The shared helpers click, sheet, nextStarted and idle carry each step, choose stands
 * in for picking a list entry, and TaskerProvider gives a test a task list to read.
 */
package app.calbelio

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Process
import android.provider.Settings
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import app.le.calbelio.ui.AboutActivity
import app.le.calbelio.ui.BillingActivity
import app.le.calbelio.ui.HelpActivity
import app.le.calbelio.ui.MainActivity
import com.mcsoft.multiapppicker.AppPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The tall screen gives the preference RecyclerView room to lay out the rows the tests find and
 * tap by their shown text, since it only builds rows that fit on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SettingsTest {
    /**
     * Fetched from the running Robolectric environment on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built anew in setUp before each test.
     */
    private lateinit var activity: MainActivity

    // Tasker's task list, as its content provider answers it
    class TaskerProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, projection, selection and order, and answers every query with one row.
         * Its name column, "Morning", is the value the Tasker test expects to be stored.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("project_name", "name")).apply { addRow(arrayOf("Home", "Morning")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        // Relocks Pro, so the tests that need it call BillingActivity.setUnlocked(true)
        // themselves.
        resetAppState()
        // Everything granted, so that resuming shows no notice
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, MiAccessibilityService::class.java).flattenToString())
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        // setup() runs create, start and resume. idle then runs what resuming posted to the main
        // looper, so the check below sees any notice sheet it would show.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertNull(activity.sheet())
    }

    private fun fragment() =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

    /**
     * The preference key is the title string itself. The !! fails when that preference is not on
     * the screen now shown, so right-handle preferences need openRightHandle first.
     */
    private fun <T : Preference> pref(title: Int): T = fragment().findPreference<T>(app.getString(title))!!

    private fun openRightHandle() = activity.click(app.getString(R.string.title_right_handle_preferences))

    /**
     * callChangeListener runs only the app's listener, with no list dialog, and does not save the
     * value itself. So whatever reaches SharedPreferences was written by the listener, and idle
     * lets posted work such as a sheet appear.
     */
    private fun choose(title: Int, value: String) {
        pref<ListPreference>(title).callChangeListener(value)
        idle()
    }

    @Test
    fun lockedActionAsksForProAndTheTrialUnlocksSaving() {
        openRightHandle()
        activity.click(app.getString(R.string.title_right_handle_action))
        // While Pro is locked, tapping the action shows the Pro sheet instead of the list.
        assertEquals(app.getString(R.string.msg_pro_feature), activity.sheet()!!.text(R.id.dlg_msg))
        activity.sheet()!!.click(R.id.btn_positive)
        assertFalse(BillingActivity.isUnlocked())
        // With Pro still locked, the choice of "3404" is not kept and the stored value stays
        // "6800".
        choose(R.string.title_right_handle_action, "3404")
        assertEquals("6800", prefs().getString(app.getString(R.string.title_right_handle_action), null))

        activity.click(app.getString(R.string.title_right_handle_action))
        // The negative button unlocks Pro, as isUnlocked shows just after.
        activity.sheet()!!.click(R.id.btn_negative)
        assertTrue(BillingActivity.isUnlocked())
        choose(R.string.title_right_handle_action, "3404")
        assertEquals("3404", prefs().getString(app.getString(R.string.title_right_handle_action), null))
        // Once the value is saved, the summary shows the entry's label and the preference's own
        // value matches the stored one.
        assertEquals("Notifications", pref<ListPreference>(R.string.title_right_handle_action).summary)
        assertEquals("3404", pref<ListPreference>(R.string.title_right_handle_action).value)
    }

    @Test
    fun rotationAsksForTheSystemSettingsPermissionFirst() {
        // Denies this app the write-settings app op. The hold choice "1709" is then not saved,
        // "7902" stays stored, and a permission sheet appears instead.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        BillingActivity.setUnlocked(true)
        openRightHandle()
        choose(R.string.title_right_handle_hold_action, "1709")
        assertEquals(app.getString(R.string.title_modify_system_settings_permissions), activity.sheet()!!.text(R.id.dlg_header))
        assertEquals("7902", prefs().getString(app.getString(R.string.title_right_handle_hold_action), null))
        // The positive button opens the system screen where the permission is granted.
        activity.sheet()!!.click(R.id.btn_positive)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, activity.nextStarted()!!.action)
    }

    @Test
    fun launchAppStoresThePickedAppAndShowsItsLabel() {
        // A fake app labelled "Notes" with a launcher activity, so the picker has an entry to
        // list.
        val notes = ComponentName("org.example.notes", "org.example.notes.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = notes.packageName
            applicationInfo = ApplicationInfo().apply { packageName = notes.packageName; nonLocalizedLabel = "Notes" }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(notes)
        shadowOf(app.packageManager).addIntentFilterForActivity(notes,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        BillingActivity.setUnlocked(true)
        openRightHandle()
        choose(R.string.title_right_handle_action, "2307")

        // "2307" starts the app picker for a result with request code 112 instead of saving at
        // once.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppPickerActivity::class.java.name, request.intent.component!!.className)
        assertEquals(112, request.requestCode)
        // The picker is built from the very intent that was sent, so it gets the same extras.
        val picker = Robolectric.buildActivity(AppPickerActivity::class.java, request.intent).setup().get()
        // click walks up from the "Notes" label to its ListView row and performs an item click,
        // which sets RESULT_OK with the package and finishes.
        picker.click("Notes")
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Hands the picker's result back to MainActivity, which stores the package under the
        // action key plus launchAppSuffix.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertEquals("org.example.notes",
            prefs().getString(app.getString(R.string.title_right_handle_action) + MainActivity.launchAppSuffix, null))

        // Goes back and opens the right-handle screen again, so the summary is read from a newly
        // opened screen.
        activity.onBackPressed()
        idle()
        openRightHandle()
        assertEquals("Launch Notes", pref<ListPreference>(R.string.title_right_handle_action).summary)
    }

    @Test
    fun taskerTaskIsChosenFromTaskersListOrTaskerIsOpened() {
        BillingActivity.setUnlocked(true)
        openRightHandle()
        // With no Tasker content provider registered, "9816" finds no tasks. A sheet offers Tasker
        // instead, and its positive button starts an intent for Tasker's package.
        choose(R.string.title_right_handle_action, "9816")
        assertEquals(app.getString(R.string.tasker_no_tasks_title), activity.sheet()!!.text(R.id.dlg_header))
        activity.sheet()!!.click(R.id.btn_positive)
        assertEquals(Uri.parse("package:net.dinglisch.android.taskerm"), activity.nextStarted()!!.data)

        // With TaskerProvider registered under Tasker's authority, the same choice lists its one
        // task in an AlertDialog. Taking item 0 stores that task's name under the action key plus
        // taskerTaskSuffix.
        Robolectric.setupContentProvider(TaskerProvider::class.java, "net.dinglisch.android.tasker")
        choose(R.string.title_right_handle_action, "9816")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("Morning",
            prefs().getString(app.getString(R.string.title_right_handle_action) + MainActivity.taskerTaskSuffix, null))
    }

    @Test
    fun holdDurationKeepsDigitsOnlyAndFallsBackTo500() {
        val holdDuration = pref<EditTextPreference>(R.string.title_recent_app_hold_duration)
        val key = app.getString(R.string.title_recent_app_hold_duration)
        // Only the digits are kept, so "1a2b0 ms" gives "120".
        holdDuration.callChangeListener("1a2b0 ms")
        assertEquals("120", prefs().getString(key, null))
        // A value with no digits falls back to "500".
        holdDuration.callChangeListener("fast")
        assertEquals("500", prefs().getString(key, null))
    }

    @Test
    fun handleSwitchesAndWidthsRestartTheService() {
        // onServiceConnected is protected on AccessibilityService, so it is called by reflection.
        // That makes the service add its handle views, as the non-null rightTouchView below shows.
        val service = Robolectric.setupService(MiAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        // Tapping the switch row toggles the left handle. The checks below expect it to end up
        // off, with its preferences row hidden and its view gone from the service.
        activity.click(app.getString(R.string.title_enable_left_handle))
        // idle() would run only the tasks that are due now. idleFor moves the main looper clock
        // 100 ms on, so work posted with a delay up to that long also runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertNull(activity.window.decorView.findText(app.getString(R.string.title_left_handle_preferences)))
        assertNull(service.leftTouchView)
        assertTrue(service.rightTouchView != null)

        openRightHandle()
        activity.click(app.getString(R.string.title_enable_right_safe_area))
        val width = pref<SeekBarPreference>(R.string.title_right_handle_width)
        // Mirrors what SeekBarPreference does, keeping the new value only when the listener
        // accepts it.
        if (width.callChangeListener(30)) width.value = 30
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // With the safe area on, the handle is 75% of the screen height in integer maths. A 2000
        // px screen gives 2000*75/100 = 1500 px, and 1999 gives 1499. The width is 30 dp converted
        // to px and truncated.
        assertEquals(service.getScreenHeight() * 75 / 100, service.rightTouchViewParams!!.height)
        assertEquals(service.dpToPx(30f).toInt(), service.rightTouchViewParams!!.width)
        // Ends the service that was created above.
        service.onDestroy()
    }

    @Test
    fun hideNavBarWarnsThenOffersRootOrTheHelperApp() {
        // Turning hide nav bar on first shows a warning sheet. Its positive button leads to a
        // second sheet about how to hide the bar.
        activity.click(app.getString(R.string.title_hide_nav_bar))
        assertEquals(app.getString(R.string.title_nav_bar_hide_warning), activity.sheet()!!.text(R.id.dlg_header))
        activity.sheet()!!.click(R.id.btn_positive)
        assertEquals(app.getString(R.string.summary_hide_method), activity.sheet()!!.text(R.id.dlg_msg))
        // The method sheet's negative button starts an intent for the helper app's package, and
        // the switch stays off.
        activity.sheet()!!.click(R.id.btn_negative)
        assertEquals(Uri.parse("package:in.tsdo.elw"), activity.nextStarted()!!.data)
        assertFalse(pref<SwitchPreferenceCompat>(R.string.title_hide_nav_bar).isChecked)

        // Turning the switch off instead starts the system screen for the overlay permission.
        pref<SwitchPreferenceCompat>(R.string.title_hide_nav_bar).callChangeListener(false)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, activity.nextStarted()!!.action)
    }

    @Test
    fun helpAboutAndShareOpenTheirScreens() {
        activity.click(app.getString(R.string.title_help))
        val help = activity.nextStarted()!!
        assertEquals(HelpActivity::class.java.name, help.component!!.className)
        activity.click(app.getString(R.string.title_about))
        assertEquals(AboutActivity::class.java.name, activity.nextStarted()!!.component!!.className)
        activity.click(app.getString(R.string.title_share))
        val share = activity.nextStarted()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The check relies on the share text carrying the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.packageName))

        // From here on Robolectric throws ActivityNotFoundException for any intent that no
        // activity resolves. So the help screen's battery-optimization link cannot open its target
        // and shows a toast instead.
        shadowOf(app).checkActivities(true)
        val helpScreen = Robolectric.buildActivity(HelpActivity::class.java, help).setup().get()
        helpScreen.click(app.getString(R.string.battery_optimizations_link))
        assertEquals(app.getString(R.string.battery_optimization_activity_not_found), ShadowToast.getTextOfLatestToast())
    }
}
