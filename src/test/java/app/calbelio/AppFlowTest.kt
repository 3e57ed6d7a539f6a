/*
 * Walks the app's screens under Robolectric, with state reset before each test. It covers the
 * application's start-up rewriting stored action codes, the intro with its slides and its routes
 * to the permissions or main screen, each permissions row and its intent, and the about screen.
 * Screens are driven by clicking visible text, and results are checked through the intents started
 * and the default preferences.
 */
package app.calbelio

import android.content.Intent
import android.provider.Settings
import app.le.calbelio.ui.AboutActivity
import app.le.calbelio.ui.MainActivity
import app.le.calbelio.ui.MiIntroActivity
import app.le.calbelio.ui.OpenSourceLicensesActivity
import app.le.calbelio.ui.PermissionsActivity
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

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * A getter, so each use reads the current Robolectric application rather than one captured
     * when the test class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetAppState()

    @Test
    fun startMigratesOldActionCodesAndKeepsOthers() {
        // commit writes synchronously, so the values are in place before onCreate runs.
        prefs().edit()
            .putString(app.getString(R.string.title_left_handle_action), "1719")
            .putString(app.getString(R.string.title_bottom_handle_hold_action), "9328")
            .putString(app.getString(R.string.title_right_handle_action), "5610")
            .commit()
        (app as MiuiApp).onCreate()
        // The migration rewrites 1719 to 1709 and 9328 to 9308, and keeps 5610 as it was.
        assertEquals("1709", prefs().getString(app.getString(R.string.title_left_handle_action), null))
        assertEquals("9308", prefs().getString(app.getString(R.string.title_bottom_handle_hold_action), null))
        assertEquals("5610", prefs().getString(app.getString(R.string.title_right_handle_action), null))
        // A key that was absent gets no value from the migration.
        assertFalse(prefs().contains(app.getString(R.string.title_right_handle_hold_action)))
    }

    @Test
    fun introShowsThreeSlidesThenPermissionsAndIsSkippedLater() {
        // With reset state the intro runs in full.
        val intro = Robolectric.buildActivity(MiIntroActivity::class.java).setup().get()
        intro.click("Next")
        // After one Next, the slide with the intro_title_recent title is on screen.
        assertTrue(intro.window.decorView.findText(app.getString(R.string.intro_title_recent)) != null)
        intro.click("Next")
        intro.click("Done")
        // Done leads to the permissions screen, and the intro finishes itself.
        assertEquals(PermissionsActivity::class.java.name, intro.nextStarted()!!.component!!.className)
        assertTrue(intro.isFinishing)

        // A second intro, built on the state the first left behind, finishes at once and goes to
        // permissions, because Go has not been pressed yet.
        val again = Robolectric.buildActivity(MiIntroActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertEquals(PermissionsActivity::class.java.name, again.nextStarted()!!.component!!.className)
    }

    @Test
    fun introGoesStraightToMainOnceTheUsageCounterPassedTen() {
        // A counter of 11 is past ten; with the intro screens off, the intro goes straight to
        // main.
        prefs().edit().putBoolean("show_intro_screens", false).putLong("usage_counter_new", 11).commit()
        val intro = Robolectric.buildActivity(MiIntroActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, intro.nextStarted()!!.component!!.className)
        // The default passed is true, so false here proves the intro cleared the permissions flag
        // itself.
        assertFalse(prefs().getBoolean(PermissionsActivity.showPermissionsKey, true))
    }

    @Test
    fun permissionRowsOpenTheirScreensAndGoIsRemembered() {
        val screen = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()
        // Each row is clicked by its title and checked by the action of the intent it started.
        screen.click(app.getString(R.string.title_accessibility))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, screen.nextStarted()!!.action)
        screen.click(app.getString(R.string.title_draw_over_other_apps))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.nextStarted()!!.action)
        screen.click(app.getString(R.string.title_battery_optimizations))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.nextStarted()!!.action)
        screen.click(app.getString(R.string.title_autostart))
        // The test host has no known autostart screen, so the autostart row falls back to the app
        // details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.nextStarted()!!.action)
        // Not MIUI: the pop-up window row is hidden
        assertNull(screen.window.decorView.findText(app.getString(R.string.title_display_popup_window)))

        // Go starts main; its effect on the intro is checked next.
        screen.click(app.getString(R.string.go))
        assertEquals(MainActivity::class.java.name, screen.nextStarted()!!.component!!.className)
        // Only show_intro_screens is set by hand; the permissions flag was cleared by Go.
        prefs().edit().putBoolean("show_intro_screens", false).commit()
        val intro = Robolectric.buildActivity(MiIntroActivity::class.java).setup().get()
        // With both flags off, the intro skips its slides and the permissions screen.
        assertEquals(MainActivity::class.java.name, intro.nextStarted()!!.component!!.className)
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheLicences() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Depends on the test build's app name and version name giving exactly this text.
        assertTrue(about.window.decorView.findText("Calbelio version 1.0") != null)
        about.click(app.getString(R.string.title_open_source_licenses))
        val licences = about.nextStarted()!!
        assertEquals(OpenSourceLicensesActivity::class.java.name, licences.component!!.className)
        // The licences intent is passed in so the activity starts as the about screen launched it.
        val screen = Robolectric.buildActivity(OpenSourceLicensesActivity::class.java, licences).setup().get()
        // A nonzero bitwise and with DISPLAY_HOME_AS_UP means the up arrow is enabled.
        assertTrue(screen.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
    }
}
