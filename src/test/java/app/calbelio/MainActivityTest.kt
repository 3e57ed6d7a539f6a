/*
 * Drives MainActivity under Robolectric, with state reset before each test. Grants are faked
 * through the secure settings list of accessibility services, Robolectric's overlay and battery
 * shadows, and an installed MIUI security center package. Each start then shows at most one notice
 * sheet, read by its header or message. Other tests cover the usage count text, nested handle
 * preference screens, the toolbar after recreation, and the service switch removing and restoring
 * the service's handle views.
 */
package app.calbelio

import android.content.ComponentName
import android.provider.Settings
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import app.le.calbelio.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetAppState()

    private fun grantServiceAndOverlay() {
        // The flattened component is the form PermissionChecker matches after splitting the
        // enabled list on colons.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, MiAccessibilityService::class.java).flattenToString())
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun start(): MainActivity {
        // A new activity on each call, so each start runs the resume checks again against the
        // current settings and preferences.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    @Test
    fun mainScreenShowsTheCountAndOpensHandleScreensInPlace() {
        prefs().edit().putLong("usage_counter_new", 12345).commit()
        val activity = start()
        // The count is shown with thousands grouping: 12345 becomes 12,345.
        assertEquals("Handles used 12,345 times", activity.findViewById<TextView>(R.id.usage_count).text)
        // The update check ran on resume; without Google Play no update flow starts
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        activity.click(app.getString(R.string.title_right_handle_preferences))
        // Clicking the right-handle entry puts a nested screen into the container, tagged with its
        // title.
        val nested = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        assertEquals(app.getString(R.string.title_right_handle_preferences), nested.tag)
        assertTrue(activity.window.decorView.findText(app.getString(R.string.title_right_handle_hold_action)) != null)
        // The start-service entry of the main screen is gone while the nested screen shows, and
        // back brings it back.
        assertNull(activity.window.decorView.findText(app.getString(R.string.title_start_service)))
        activity.onBackPressed()
        idle()
        assertTrue(activity.window.decorView.findText(app.getString(R.string.title_start_service)) != null)
    }

    @Test
    fun recreatedMainScreenKeepsItsToolbarAsTheActionBar() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // recreate destroys and rebuilds the activity as a configuration change does; get then
        // returns the new instance.
        controller.recreate()
        idle()
        val activity = controller.get()
        // The collapsing title comes from the toolbar once it is the action bar
        assertNotNull(activity.supportActionBar)
        assertEquals(activity.title, activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun resumeAsksForAccessibilityThenOverlayThenStartsTheService() {
        var activity = start()
        // With nothing granted, the first sheet asks for accessibility.
        assertEquals(app.getString(R.string.dlg_title_accessibility), activity.sheet()!!.text(R.id.dlg_header))

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, MiAccessibilityService::class.java).flattenToString())
        // Each step starts a new activity, so onResume checks again with one more grant in place.
        activity = start()
        assertEquals(app.getString(R.string.dlg_description_draw_over_other_apps), activity.sheet()!!.text(R.id.dlg_msg))

        ShadowSettings.setCanDrawOverlays(true)
        activity = start()
        // Takes started services one at a time until null; MiAccessibilityService must be among
        // them.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }
        assertTrue(MiAccessibilityService::class.java.name in started.toList())
        // No MIUI, no known autostart screen: only the battery notice remains
        assertEquals(app.getString(R.string.description_app_battery_optimized), activity.sheet()!!.text(R.id.dlg_msg))
    }

    @Test
    fun noticesComeOneAtATimeAndTheOnceOnesOnlyOnce() {
        grantServiceAndOverlay()
        shadowOf(app.packageManager).installPackage(
            android.content.pm.PackageInfo().apply { packageName = "com.miui.securitycenter" })
        org.robolectric.shadows.ShadowBuild.setManufacturer("xiaomi")
        // Each start shows the next pending notice: pop-up, then autostart, then battery. The
        // first two do not come back once seen, but the battery notice stays until the exemption
        // is granted.
        assertEquals(app.getString(R.string.dlg_title_miui_popup), start().sheet()!!.text(R.id.dlg_header))
        assertEquals(app.getString(R.string.dlg_title_autostart), start().sheet()!!.text(R.id.dlg_header))
        assertEquals(app.getString(R.string.description_app_battery_optimized), start().sheet()!!.text(R.id.dlg_msg))
        shadowOf(app.getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the battery exemption is granted, no sheet remains.
        assertNull(start().sheet())
    }

    @Test
    fun serviceSwitchOffRemovesTheHandlesAndOnBringsThemBack() {
        grantServiceAndOverlay()
        // setupService creates the service; onServiceConnected is protected, so reflection calls
        // it to add the handles.
        val service = Robolectric.setupService(MiAccessibilityService::class.java)
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        // The shadow's views list holds what is currently added to the service's window manager.
        val windowManager = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(service.windowManager)
        val activity = start()
        val handles = listOf(service.leftTouchView, service.rightTouchView, service.bottomLeftTouchView)
        assertTrue(windowManager.views.containsAll(handles))
        activity.click(app.getString(R.string.title_start_service))
        // Switching off removes the views and clears the references, as the null right handle
        // shows.
        assertTrue(windowManager.views.none { it in handles })
        assertNull(service.rightTouchView)
        activity.click(app.getString(R.string.title_start_service))
        // Switching on again adds a new right handle view.
        assertTrue(windowManager.views.contains(service.rightTouchView))
        service.onDestroy()
    }
}
