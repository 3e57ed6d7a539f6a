/*
 * Tests the accessibility service's handles under Robolectric; each test creates and connects a
 * fresh service and destroys it afterwards. Gestures are fed as raw down, move and up events to a
 * handle view. Results are read from the global actions the service performed, the activity or
 * broadcast it started, and the usage counter in the default preferences.
 */
package app.calbelio

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MiAccessibilityServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lateinit, filled in setUp before each test.
     */
    private lateinit var service: MiAccessibilityService

    @Before
    fun setUp() {
        service = Robolectric.setupService(MiAccessibilityService::class.java)
        // onServiceConnected is protected, so reflection calls it; this is what adds the handle
        // views checked below.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
    }

    @After
    fun tearDown() = service.onDestroy()

    /**
     * Robolectric's shadow records each performGlobalAction call in order.
     */
    private fun actions() = shadowOf(service).globalActionsPerformed

    private fun usage() = prefs().getLong("usage_counter_new", 0)

    // A finger that goes down at (fromX, fromY), holds for holdMs, and lifts at (toX, toY)
    private fun swipe(strip: View, fromX: Int, fromY: Int, toX: Int, toY: Int, holdMs: Long = 0) {
        // All three events share one down time and event time, so the events themselves carry no
        // hold length.
        val start = SystemClock.uptimeMillis()
        strip.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX.toFloat(), fromY.toFloat(), 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_MOVE, toX.toFloat(), toY.toFloat(), 0))
        // The service times the hold with the wall clock
        Thread.sleep(holdMs)
        strip.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_UP, toX.toFloat(), toY.toFloat(), 0))
    }

    @Test
    fun connectedServiceShowsTheEnabledHandlesAndRemovesThem() {
        // The connected service registers itself; === checks identity, not equality.
        assertTrue(MiAccessibilityService.currentInstance() === service)
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(service.windowManager)
        val handles = listOf(service.leftTouchView, service.rightTouchView, service.bottomLeftTouchView,
            service.leftControlPanel, service.rightControlPanel, service.bottomControlPanel)
        assertTrue(windowManager.views.containsAll(handles))
        service.removeHandles()
        assertTrue(windowManager.views.none { it in handles })

        // After the left handle is disabled and the service re-initialized, the left view stays
        // null while the right one is added again.
        prefs().edit().putBoolean(app.getString(R.string.title_enable_left_handle), false).commit()
        service.initialize()
        assertNull(service.leftTouchView)
        assertTrue(windowManager.views.contains(service.rightTouchView))
    }

    @Test
    fun rightSwipeRunsTheTapActionAHoldTheHoldActionAndTheEdgeCancels() {
        // Example: on a screen 1080 wide, the swipe runs from x 1075 to 540 at mid height.
        val width = service.getScreenWidth()
        val y = service.getScreenHeight() / 2
        swipe(service.rightTouchView!!, width - 5, y, width / 2, y)
        // A quick inward swipe runs the right tap action, back here, and counts one use.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), actions())
        assertEquals(1, usage())

        // A 600 ms hold runs the hold action, recents, instead; the counter goes to 2.
        swipe(service.rightTouchView!!, width - 5, y, width / 2, y, holdMs = 600)
        assertEquals(AccessibilityService.GLOBAL_ACTION_RECENTS, actions().last())
        assertEquals(2, usage())

        // A 5-pixel move that stays at the edge cancels, with no action and no count.
        swipe(service.rightTouchView!!, width - 5, y, width - 10, y)
        assertEquals(2, actions().size)
        assertEquals(2, usage())
    }

    @Test
    fun bottomAndLeftHandlesRunTheirOwnActions() {
        val width = service.getScreenWidth()
        val height = service.getScreenHeight()
        // A swipe from 5 px above the bottom edge up to mid screen gives home.
        swipe(service.bottomLeftTouchView!!, width / 2, height - 5, width / 2, height / 2)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), actions())

        // Code 4506 stored for the left handle gives lock screen. It takes effect without
        // re-initializing, so the action is read at release.
        prefs().edit().putString(app.getString(R.string.title_left_handle_action), "4506").commit()
        swipe(service.leftTouchView!!, 5, height / 2, width / 2, height / 2)
        assertEquals(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, actions().last())
        // A drag from x 5 to 10 cancels, leaving 2 actions and 2 uses.
        swipe(service.leftTouchView!!, 5, height / 2, 10, height / 2)
        assertEquals(2, actions().size)
        assertEquals(2, usage())
    }

    @Test
    fun launchAppAndTaskerActionsStartWhatWasChosen() {
        val right = app.getString(R.string.title_right_handle_action)
        val rightHold = app.getString(R.string.title_right_handle_hold_action)
        // Registers a launcher activity for the package so the launch-app action can resolve it.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.notes"),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "org.example.notes"; name = "Main" }
            })
        // The chosen app and the Tasker task name are stored under the action key plus a suffix.
        prefs().edit().putString(right, "2307").putString(right + "-launchapp", "org.example.notes")
            .putString(rightHold, "9816").putString(rightHold + "-taskertask", "Morning").commit()

        // Called directly. The second argument picks the action: 0 runs the right tap action and
        // 500 the right hold action.
        service.recordHandleRelease(MiAccessibilityService.HandleSide.RIGHT, 0)
        assertEquals("org.example.notes", shadowOf(service).nextStartedActivity.component!!.packageName)
        service.recordHandleRelease(MiAccessibilityService.HandleSide.RIGHT, 500)
        val task = shadowOf(app).broadcastIntents.last()
        // The Tasker task is run by a broadcast with this action and the task name as an extra.
        assertEquals("net.dinglisch.android.tasker.ACTION_TASK", task.action)
        assertEquals("Morning", task.getStringExtra("task_name"))
        // Both releases count, the app launch and the task alike.
        assertEquals(2, usage())
    }
}
