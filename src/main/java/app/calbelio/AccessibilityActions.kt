/*
 * Wraps the service's global actions and two settings-level actions as one-call helpers, which
 * MiAccessibilityService.runAction picks by index. Most methods pass a single
 * AccessibilityService.GLOBAL_ACTION_* constant to performGlobalAction. toggleRotation and
 * showInputPicker need only a Context, and openRecentsDelayed sends two recents presses, the
 * second through a view's message queue. The object holds no state, so its methods can be called
 * in any order.
 */
package app.calbelio

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.provider.Settings
import android.view.Surface
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout

object AccessibilityActions {
    fun goBack(service: AccessibilityService) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
    }

    fun openRecents(service: AccessibilityService) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS)
    }

    fun goHome(service: AccessibilityService) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
    }

    fun openQuickSettings(service: AccessibilityService) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS)
    }

    fun openNotifications(service: AccessibilityService) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS)
    }

    fun lockScreen(service: AccessibilityService) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
    }

    fun toggleSplitScreen(service: AccessibilityService) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN)
    }

    fun openPowerDialog(service: AccessibilityService) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG)
    }

    fun takeScreenshot(service: AccessibilityService) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT)
    }

    /**
     * Flips user_rotation between ROTATION_0 and ROTATION_90. A stored 1 (ROTATION_90) becomes 0,
     * and any other value, 2 and 3 included, becomes 1. Settings.System.getInt without a default
     * throws SettingNotFoundException when the key is absent. In the shown flow that exception
     * lands in recordHandleRelease's catch.
     */
    fun toggleRotation(context: Context) {
        val current = Settings.System.getInt(context.contentResolver, "user_rotation")
        val next = if (current == Surface.ROTATION_90) Surface.ROTATION_0 else Surface.ROTATION_90
        Settings.System.putInt(context.contentResolver, "user_rotation", next)
    }

    fun showInputPicker(context: Context) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showInputMethodPicker()
    }

    /**
     * The second press is posted on view, so view must be non-null. runAction passes the released
     * side's control panel here. The first press happens at once and the second 250 ms later.
     */
    fun openRecentsDelayed(service: AccessibilityService, view: RelativeLayout?) {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS)
        // Press recents a second time after a short delay
        view!!.postDelayed(object : Runnable {
            override fun run() {
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS)
            }
        }, 250L)
    }
}
