/*
 * Runs an accessibility service that adds left, right and bottom edge handles as overlay windows
 * and turns a drag out of a handle into a system action. initialize reads the preferences, and
 * addHandle adds two windows for each enabled side: a thin touchable strip, and a non-touchable
 * panel that draws a handle and icon that grow with the drag. Each side's inner touch listener
 * works in three steps. On down it arms the handle and widens the strip. On move it sizes the
 * drawn handle to a quarter of the finger's travel. On up it calls recordHandleRelease if the
 * finger lifted far enough from the edge, then animates the panel away and restores the strips.
 * The touch fields (touchX, touchY, touchDownTime, isHandleActive) are shared by all three
 * listeners, so they hold the state of one drag at a time. The companion's instance gives other
 * code access to the connected service.
 */
package app.calbelio

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.le.calbelio.ui.MainActivity
import app.le.calbelio.util.PreferenceStore

/**
 * Shows a touch strip on each enabled screen edge; a swipe out of a strip runs the action chosen
 * for that handle when the finger lifts.
 */
class MiAccessibilityService : AccessibilityService() {
    /**
     * Selects which strip, panel, preference keys and default action a call works on. BOTTOM is
     * the only side whose strip spans the screen width.
     */
    enum class HandleSide { LEFT, RIGHT, BOTTOM }

    /**
     * Null until initialize runs. Each onTouchDown checks it, and if it is null it calls
     * initialize and drops that touch.
     */
    var windowManager: WindowManager? = null

    // Where and when the current touch went down
    var touchX = 0
    var touchY = 0
    /**
     * Set by dragHandle on each down. A release subtracts it from the current time to get the hold
     * duration, and updateIcons compares the same difference with holdDuration().
     */
    var touchDownTime = 0L
    /**
     * Set by a down close enough to the edge (see getMaxWidth and getMaxHeight). While it is set,
     * moves draw the handle and a release may run an action. Only refreshHandles clears it.
     */
    var isHandleActive = false
    /**
     * While true, a bottom release runs no action. The left and right listeners do not read it.
     */
    var isHoldPending = false
    /**
     * While true, a release neither animates the panel away nor calls refreshHandles. The strip
     * then keeps its 30 dp drag size and isHandleActive stays set.
     */
    var isControlsShown = false
    /**
     * Written at the end of each hide animation with the side whose animation finished.
     */
    var activeHandleSide: HandleSide? = null
    var lastEvent: MotionEvent? = null
    /**
     * Read by initialize before any handle is added, because edgeHeight uses these flags to size
     * the side strips and panels.
     */
    var isLeftSafeAreaEnabled = false
    var isRightSafeAreaEnabled = false

    // The thin strips that take the touches
    var leftTouchView: View? = null
    /**
     * Kept so that refreshHandles and onTouchDown can change the strip's size and apply it through
     * updateViewLayout.
     */
    var leftTouchViewParams: WindowManager.LayoutParams? = null
    var rightTouchView: View? = null
    var rightTouchViewParams: WindowManager.LayoutParams? = null
    /**
     * Holds the bottom strip, which spans the full screen width.
     */
    var bottomLeftTouchView: View? = null
    var bottomLeftTouchViewParams: WindowManager.LayoutParams? = null

    // The panels that show the handle growing with the drag
    var leftControlPanel: RelativeLayout? = null
    /**
     * The LinearLayout inside the panel that holds the handle and icon. It is moved next to the
     * touch point on each move.
     */
    var leftCenterTouchView: View? = null
    var leftTouchViewIcon: ImageView? = null
    /**
     * The coloured bar whose width follows the drag. It starts 0 px wide and 48 dp tall.
     */
    var leftHandleView: View? = null
    var rightControlPanel: RelativeLayout? = null
    var rightCenterTouchView: View? = null
    var rightTouchViewIcon: ImageView? = null
    var rightHandleView: View? = null
    var bottomControlPanel: RelativeLayout? = null
    var bottomCenterTouchView: View? = null
    var bottomCenterTouchViewIcon: ImageView? = null
    /**
     * Starts 48 dp wide and 0 px tall. Its height follows an upward drag.
     */
    var bottomHandleView: View? = null

    /**
     * Stores the instance before initialize, so currentInstance() is non-null once handles exist.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        initialize()
    }

    /**
     * Accessibility events and interrupts are ignored. Input comes from the overlay strips' touch
     * listeners.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent) {}

    override fun onInterrupt() {}

    /**
     * Handles are removed while windowManager is still set. After that, currentInstance() returns
     * null.
     */
    override fun onDestroy() {
        removeHandles()
        instance = null
        super.onDestroy()
    }

    // Reads the settings and adds the enabled handles
    fun initialize() {
        // Removing first lets initialize be called again, for example from onTouchDown, without
        // stacking a second set of overlay windows.
        removeHandles()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Safe areas are read with false as the passed default and each handle with true. They are
        // read before addHandle because edgeHeight needs them.
        isLeftSafeAreaEnabled = isEnabled(R.string.title_enable_left_safe_area, false)
        isRightSafeAreaEnabled = isEnabled(R.string.title_enable_right_safe_area, false)
        if (isEnabled(R.string.title_enable_left_handle, true)) {
            addHandle(HandleSide.LEFT, LeftTouchListener())
        }
        if (isEnabled(R.string.title_enable_right_handle, true)) {
            addHandle(HandleSide.RIGHT, RightTouchListener())
        }
        if (isEnabled(R.string.title_enable_bottom_handle, true)) {
            addHandle(HandleSide.BOTTOM, BottomTouchListener())
        }
    }

    /**
     * The text of each string resource serves as the preference key, so the title ids double as
     * keys.
     */
    private fun isEnabled(title: Int, defValue: Boolean): Boolean =
        PreferenceStore.getBoolean(getString(title), defValue, this)

    /**
     * Adds two overlay windows for one side and stores them in that side's fields. The strip
     * receives the touches: a side strip is handleWidth wide and edgeHeight tall, and the bottom
     * strip spans the width and is 12 dp tall. The panel is 80 dp thick along the same edge and is
     * not touchable; it only draws a LinearLayout holding the coloured handle and the icon, pinned
     * to the panel's edge. Both windows are anchored to the screen bottom, so a shortened side
     * edge leaves its top part without a strip.
     */
    private fun addHandle(side: HandleSide, listener: View.OnTouchListener) {
        val isBottom = side == HandleSide.BOTTOM
        val gravity = when (side) {
            HandleSide.LEFT -> Gravity.START or Gravity.BOTTOM
            HandleSide.RIGHT -> Gravity.END or Gravity.BOTTOM
            HandleSide.BOTTOM -> Gravity.BOTTOM
        }
        val edgeHeight = edgeHeight(side)
        val stripParams = overlayParams(
            if (isBottom) ViewGroup.LayoutParams.MATCH_PARENT else handleWidth(side),
            if (isBottom) dpToPx(BOTTOM_HANDLE_HEIGHT_DP).toInt() else edgeHeight,
            gravity, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        val strip = View(this)
        strip.setOnTouchListener(listener)

        // The panel only shows the drag, so touches pass through it
        val panelSize = dpToPx(PANEL_SIZE_DP).toInt()
        val panelParams = overlayParams(
            if (isBottom) ViewGroup.LayoutParams.MATCH_PARENT else panelSize,
            if (isBottom) panelSize else edgeHeight,
            gravity, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val panel = RelativeLayout(this)
        val icon = ImageView(this)
        // The icon stays GONE until refreshIcon finds the drag long enough.
        icon.visibility = View.GONE
        val handleLength = dpToPx(HANDLE_LENGTH_DP).toInt()
        val handle = View(this)
        handle.setBackgroundColor(getColor(R.color.colorPrimary))
        // The dimension that starts at 0 is the one that setIconWidth or setIconHeight grows
        // during the drag.
        handle.layoutParams = LinearLayout.LayoutParams(
            if (isBottom) handleLength else 0, if (isBottom) 0 else handleLength)
        val centre = LinearLayout(this)
        centre.orientation = if (isBottom) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        centre.gravity = Gravity.CENTER
        // INVISIBLE rather than GONE keeps the centre in layout, so the position methods can read
        // its measured size before it is first shown.
        centre.visibility = View.INVISIBLE
        // This order puts the handle at the screen edge: first (leftmost) on the left side, and
        // last (rightmost or lowest) on the right and bottom sides, with the icon on the inner
        // side.
        if (side == HandleSide.LEFT) {
            centre.addView(handle)
            centre.addView(icon)
        } else {
            centre.addView(icon)
            centre.addView(handle)
        }
        val centreParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Pinning the centre to the panel's edge means the margins set during a drag only move it
        // along that edge.
        centreParams.addRule(when (side) {
            HandleSide.LEFT -> RelativeLayout.ALIGN_PARENT_LEFT
            HandleSide.RIGHT -> RelativeLayout.ALIGN_PARENT_RIGHT
            HandleSide.BOTTOM -> RelativeLayout.ALIGN_PARENT_BOTTOM
        })
        panel.addView(centre, centreParams)

        windowManager!!.addView(panel, panelParams)
        windowManager!!.addView(strip, stripParams)
        when (side) {
            HandleSide.LEFT -> {
                leftTouchView = strip
                leftTouchViewParams = stripParams
                leftControlPanel = panel
                leftCenterTouchView = centre
                leftTouchViewIcon = icon
                leftHandleView = handle
            }
            HandleSide.RIGHT -> {
                rightTouchView = strip
                rightTouchViewParams = stripParams
                rightControlPanel = panel
                rightCenterTouchView = centre
                rightTouchViewIcon = icon
                rightHandleView = handle
            }
            HandleSide.BOTTOM -> {
                bottomLeftTouchView = strip
                bottomLeftTouchViewParams = stripParams
                bottomControlPanel = panel
                bottomCenterTouchView = centre
                bottomCenterTouchViewIcon = icon
                bottomHandleView = handle
            }
        }
    }

    /**
     * TYPE_ACCESSIBILITY_OVERLAY lets an accessibility service add windows without the overlay
     * permission. FLAG_LAYOUT_IN_SCREEN is added to every caller's flags so the window is placed
     * within the whole screen, matching the raw coordinates the listeners use.
     */
    private fun overlayParams(width: Int, height: Int, gravity: Int, flags: Int): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams(width, height,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT)
        params.gravity = gravity
        return params
    }

    // A side edge leaves its top quarter free while its safe area is on
    private fun edgeHeight(side: HandleSide): Int {
        val safeArea = if (side == HandleSide.LEFT) isLeftSafeAreaEnabled else isRightSafeAreaEnabled
        // Uses integer math: a 2400 px screen gives 2400 * 75 / 100 = 1800 px. With bottom
        // gravity, the top 600 px then have no strip. For BOTTOM the right-side flag is read, but
        // addHandle does not use the result.
        return if (safeArea) getScreenHeight() * 75 / 100 else getScreenHeight()
    }

    private fun handleWidth(side: HandleSide): Int {
        val title = if (side == HandleSide.LEFT) R.string.title_left_handle_width else R.string.title_right_handle_width
        // The width preference is in dp, with 15 passed as the default. At density 2.75 that is
        // 41.25, truncated to 41 px. The preference is read on every call, so refreshHandles picks
        // up a changed width.
        return dpToPx(PreferenceStore.getInt(getString(title), DEFAULT_HANDLE_WIDTH_DP, this).toFloat()).toInt()
    }

    fun removeHandles() {
        // Only the strips and panels are window roots. The centre, icon and handle views are
        // children of the panels and are removed with them. If windowManager is null, nothing is
        // removed, but the fields are still cleared.
        for (view in listOf(leftTouchView, rightTouchView, bottomLeftTouchView,
                leftControlPanel, rightControlPanel, bottomControlPanel)) {
            if (view != null) {
                windowManager?.removeView(view)
            }
        }
        // Clearing the view fields makes refreshHandles skip these sides. The param fields keep
        // their old values but are only used together with a non-null view.
        leftTouchView = null
        rightTouchView = null
        bottomLeftTouchView = null
        leftControlPanel = null
        rightControlPanel = null
        bottomControlPanel = null
    }

    // Puts the strips back to their idle size once a drag is over
    fun refreshHandles() {
        // Clearing the flag means the next touch must arm a handle again from the edge.
        isHandleActive = false
        leftTouchView?.let {
            // Undoes the 30 dp width set in onTouchDown.
            leftTouchViewParams!!.width = handleWidth(HandleSide.LEFT)
            windowManager!!.updateViewLayout(it, leftTouchViewParams)
        }
        rightTouchView?.let {
            rightTouchViewParams!!.width = handleWidth(HandleSide.RIGHT)
            windowManager!!.updateViewLayout(it, rightTouchViewParams)
        }
        bottomLeftTouchView?.let {
            // The bottom strip returns from 30 dp to 12 dp tall.
            bottomLeftTouchViewParams!!.height = dpToPx(BOTTOM_HANDLE_HEIGHT_DP).toInt()
            windowManager!!.updateViewLayout(it, bottomLeftTouchViewParams)
        }
    }

    /**
     * Stores the raw screen coordinates and time of the down. Each refreshIcon measures the drag
     * against a quarter of touchX or touchY.
     */
    fun dragHandle(localX: Int, localY: Int, side: HandleSide) {
        touchX = localX
        touchY = localY
        touchDownTime = System.currentTimeMillis()
    }

    // The icons tell whether letting go now runs the tap or the hold action
    fun updateIcons() {
        // With a hold duration of 500 ms, a finger down for 620 ms shows the history icon and one
        // down for 300 ms shows the previous icon. This runs only from refreshIcon, so the icon
        // changes only when a move event or the end of a hide animation arrives. All three icons
        // get the same image.
        val icon = if (System.currentTimeMillis() - touchDownTime >= holdDuration())
            android.R.drawable.ic_menu_recent_history else android.R.drawable.ic_media_previous
        leftTouchViewIcon?.setImageResource(icon)
        rightTouchViewIcon?.setImageResource(icon)
        bottomCenterTouchViewIcon?.setImageResource(icon)
    }

    /**
     * The duration is stored as a string of milliseconds, with "500" passed as the default. toLong
     * throws NumberFormatException on a non-numeric value.
     */
    private fun holdDuration(): Long =
        PreferenceStore.getString(getString(R.string.title_recent_app_hold_duration), "500", this)!!.toLong()

    /**
     * Expects a view that was added through windowManager, so its layoutParams are
     * WindowManager.LayoutParams. Only the height changes. Used to stretch and shrink the side
     * panels.
     */
    fun setLayoutSize(dstView: View, heightPx: Int) {
        val params = dstView.layoutParams as WindowManager.LayoutParams
        params.height = heightPx
        windowManager!!.updateViewLayout(dstView, params)
    }

    /**
     * At density 3, 30 dp is 90 px. pxToDp reverses the conversion, so 90 px gives 30 dp.
     */
    fun dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

    fun pxToDp(px: Float): Float = px / resources.displayMetrics.density

    private fun screenSize(): Point {
        val size = Point()
        (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
        return size
    }

    fun getScreenWidth(): Int = screenSize().x

    fun getScreenHeight(): Int = screenSize().y

    // A touch arms a side handle from here to the edge
    fun getMaxWidth(): Int = getScreenWidth() - dpToPx(30f).toInt()

    /**
     * For a 1080 x 2400 screen at density 3, getMaxWidth is 990 and this is 2310. A right down at
     * rawX >= 990 or a bottom down at rawY >= 2310 arms the handle.
     */
    fun getMaxHeight(): Int = getScreenHeight() - dpToPx(30f).toInt()

    /**
     * Runs the hold action when the finger stayed at least the hold duration, else the tap action,
     * and counts the run in the usage counter.
     */
    fun recordHandleRelease(side: HandleSide, holdDurationMs: Long) {
        // Equal counts as a hold: with a 500 ms setting, a press of exactly 500 ms runs the hold
        // action.
        val isHold = holdDurationMs >= holdDuration()
        val title = when (side) {
            HandleSide.LEFT -> if (isHold) R.string.title_left_handle_hold_action else R.string.title_left_handle_action
            HandleSide.RIGHT -> if (isHold) R.string.title_right_handle_hold_action else R.string.title_right_handle_action
            HandleSide.BOTTOM -> if (isHold) R.string.title_bottom_handle_hold_action else R.string.title_bottom_handle_action
        }
        // The same defaults as the settings screen: back / home on a tap, recents / previous app on a hold
        val defaultIndex = (if (side == HandleSide.BOTTOM) 1 else 0) + (if (isHold) 2 else 0)
        val key = getString(title)
        val code = PreferenceStore.getString(key,
            resources.getStringArray(R.array.handle_actions_values)[defaultIndex], this)!!
        val panel = when (side) {
            HandleSide.LEFT -> leftControlPanel
            HandleSide.RIGHT -> rightControlPanel
            HandleSide.BOTTOM -> bottomControlPanel
        }
        try {
            // A code ending in "07" gives 7, which launches an app. A code shorter than two
            // characters, a non-numeric ending, or an exception from the action itself is caught
            // and printed, so the counter below still increments.
            runAction(code.substring(code.length - 2).toInt(), key, panel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Incremented on every release that reaches recordHandleRelease, whether or not an action
        // ran.
        PreferenceStore.putLong("usage_counter_new",
            PreferenceStore.getLong("usage_counter_new", 0L, this) + 1, this)
    }

    // The index is the last two digits of the stored action code
    private fun runAction(index: Int, key: String, panel: RelativeLayout?) {
        // An index with no branch, such as 13 to 15 or anything above 16, does nothing. Index 3
        // posts its second press through panel.
        when (index) {
            0 -> AccessibilityActions.goBack(this)
            1 -> AccessibilityActions.goHome(this)
            2 -> AccessibilityActions.openRecents(this)
            3 -> AccessibilityActions.openRecentsDelayed(this, panel)
            4 -> AccessibilityActions.openNotifications(this)
            5 -> AccessibilityActions.openQuickSettings(this)
            6 -> AccessibilityActions.lockScreen(this)
            7 -> {
                // The package name comes from the preference named key plus launchAppSuffix. When
                // no launch intent is found, nothing starts. FLAG_ACTIVITY_NEW_TASK is needed
                // because the activity is started from a service, not an activity.
                val packageName = PreferenceStore.getString(key + MainActivity.launchAppSuffix, "", this)!!
                packageManager.getLaunchIntentForPackage(packageName)?.let {
                    startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            8 -> AccessibilityActions.openPowerDialog(this)
            9 -> AccessibilityActions.toggleRotation(this)
            10 -> AccessibilityActions.toggleSplitScreen(this)
            11 -> AccessibilityActions.takeScreenshot(this)
            12 -> AccessibilityActions.showInputPicker(this)
            // Sends a broadcast with the action string shown and a task_name extra, read from the
            // preference named key plus taskerTaskSuffix with "" passed as the default.
            16 -> sendBroadcast(Intent("net.dinglisch.android.tasker.ACTION_TASK").putExtra("task_name",
                PreferenceStore.getString(key + MainActivity.taskerTaskSuffix, "", this)))
        }
    }

    /**
     * Drives the bottom handle. A down near the bottom edge arms it, upward moves grow the handle
     * by a quarter of the travel, and a release at least 30 dp above the bottom runs the bottom
     * action before the panel shrinks away.
     */
    inner class BottomTouchListener : View.OnTouchListener {
        override fun onTouch(
            v: View,
            event: MotionEvent
        ): Boolean {
            // Raw coordinates are relative to the screen, unlike event.x and event.y, which are
            // relative to the strip.
            val rawX = event.rawX.toInt()
            val rawY = event.rawY.toInt()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> onTouchDown(rawX, rawY)
                MotionEvent.ACTION_MOVE -> positionBottom(rawY)
                MotionEvent.ACTION_UP -> {
                    lastEvent = event
                    settleBottom(rawY)
                }
            }
            // Returning true for every event, DOWN included, keeps the strip receiving the rest of
            // the gesture.
            return true
        }

        private fun onTouchDown(localX: Int, localY: Int) {
            // If windowManager is null, initialize runs and this touch is ignored. The next down
            // goes through normally.
            if (windowManager == null) {
                initialize()
                return
            }
            // Arms only when the down lies within 30 dp of the screen bottom, as measured by
            // getMaxHeight.
            if (localY >= this@MiAccessibilityService.getMaxHeight()) {
                isHandleActive = true
            }
            // The strip grows from 12 dp to 30 dp tall for the drag, and refreshHandles puts it
            // back.
            bottomLeftTouchViewParams!!.height = dpToPx(30f).toInt()
            windowManager!!.updateViewLayout(
                bottomLeftTouchView,
                bottomLeftTouchViewParams
            )
            dragHandle(
                localX = localX,
                localY = localY,
                side = HandleSide.BOTTOM
            )
        }

        private fun positionBottom(rawY: Int) {
            if (isHandleActive) {
                val layoutParams =
                    bottomCenterTouchView!!.layoutParams as RelativeLayout.LayoutParams
                // bottomMargin 0 keeps the centre on the panel's bottom edge. leftMargin places it
                // relative to the down's x: with touchX 540 and a 100 px wide centre, 540 - 100 /
                // 1.25 = 460.
                layoutParams.bottomMargin = 0
                layoutParams.leftMargin =
                    (touchX - bottomCenterTouchView!!.measuredWidth / 1.25).toInt()
                bottomCenterTouchView!!.layoutParams = layoutParams
                // Passes a quarter of rawY, matching the quarter of touchY that refreshIcon
                // compares against.
                refreshIcon(yHeight = rawY / 4)
                bottomCenterTouchView!!.visibility = View.VISIBLE
            }
        }

        /**
         * Sets the handle's height to a quarter of how far the finger has moved up from the down.
         * For example, down at 2300 and now at 2000 gives 575 - 500 = 75 px, which is 25 dp at
         * density 3, so the height is 75 px and the icon shows because it is above 12 dp. From 30
         * dp on, the height is capped at 30 dp with the icon shown. At or below the down point,
         * the height is 0 and the icon is hidden.
         */
        fun refreshIcon(yHeight: Int) {
            updateIcons()
            var iconHeightPx = touchY / 4 - yHeight
            if (yHeight >= touchY / 4) {
                iconHeightPx = 0
            }
            val dp = pxToDp(iconHeightPx.toFloat())
            if (dp < 30f) {
                setIconHeight(iconHeightPx)
                if (dp > 12f) {
                    bottomCenterTouchViewIcon!!.visibility = View.VISIBLE
                } else {
                    bottomCenterTouchViewIcon!!.visibility = View.GONE
                }
            } else {
                setIconHeight(dpToPx(30f).toInt())
                bottomCenterTouchViewIcon!!.visibility = View.VISIBLE
            }
        }

        private fun setIconHeight(height: Int) {
            val layoutParams = bottomHandleView!!.layoutParams
            layoutParams.height = height
            bottomHandleView!!.layoutParams = layoutParams
        }

        private fun settleBottom(rawY: Int) {
            if (!isHoldPending) {
                val holdDuration = System.currentTimeMillis() - touchDownTime
                if (isHandleActive) {
                    // The hold duration runs from the down to this release. An armed release
                    // counts only when the finger lifts at least 30 dp above the screen bottom;
                    // lower releases run nothing.
                    if (rawY <= this@MiAccessibilityService.getScreenHeight() - dpToPx(30f)) {
                        recordHandleRelease(
                            side = HandleSide.BOTTOM,
                            holdDurationMs = holdDuration
                        )
                    }
                }
            }
            // refreshHandles runs at once, while the animation is still playing. The animation's
            // end only collapses the drawn handle.
            if (!isControlsShown) {
                animateToBottom()
                refreshHandles()
            }
        }

        /**
         * Plays shrink_bottom on the bottom panel. When it ends, refreshIcon gets the screen
         * height, which is at least a quarter of any on-screen touchY, so the handle height
         * becomes 0 and the icon is hidden.
         */
        private fun animateToBottom() {
            val hideAnim = AnimationUtils.loadAnimation(
                this@MiAccessibilityService.applicationContext,
                R.anim.shrink_bottom
            )
            bottomControlPanel!!.startAnimation(hideAnim)
            hideAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    refreshIcon(yHeight = this@MiAccessibilityService.getScreenHeight())
                    activeHandleSide = HandleSide.BOTTOM
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
    }

    /**
     * Drives the right handle along x. A down within 30 dp of the right edge arms it, leftward
     * moves grow the handle, and a release at least 30 dp in from the edge runs the right action
     * before the panel shrinks away.
     */
    inner class RightTouchListener : View.OnTouchListener {
        override fun onTouch(
            v: View,
            event: MotionEvent
        ): Boolean {
            val rawX = event.rawX.toInt()
            val rawY = event.rawY.toInt()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> onTouchDown(rawX, rawY)
                MotionEvent.ACTION_MOVE -> positionRight(rawX)
                MotionEvent.ACTION_UP -> {
                    lastEvent = event
                    settleRight(rawX)
                }
            }
            return true
        }

        private fun onTouchDown(localX: Int, localY: Int) {
            if (windowManager == null) {
                initialize()
                return
            }
            if (localX >= this@MiAccessibilityService.getMaxWidth()) {
                isHandleActive = true
            }
            // With the safe area on, the panel is 75% tall and anchored to the bottom. Stretching
            // it to full height puts its top at the screen top, so positionRight can use the raw
            // touchY as a top margin. animateToRight shrinks it back.
            if (isRightSafeAreaEnabled) {
                expandToScreen()
            }
            // The strip is widened to 30 dp for the drag, and refreshHandles restores the
            // preference width.
            rightTouchViewParams!!.width = dpToPx(30f).toInt()
            windowManager!!.updateViewLayout(
                rightTouchView,
                rightTouchViewParams
            )
            dragHandle(
                localX = localX,
                localY = localY,
                side = HandleSide.RIGHT
            )
        }

        /**
         * Sets the width to a quarter of the leftward travel. For example, down at 1070 and now at
         * 830 gives 267 - 207 = 60 px, which is 20 dp at density 3, so the handle is 60 px wide
         * and the icon shows because it is above 8 dp. The width is capped at 30 dp, and at or
         * right of the down point it is 0.
         */
        fun refreshIcon(xWidth: Int) {
            updateIcons()
            var iconWidthPx = touchX / 4 - xWidth
            if (xWidth >= touchX / 4) {
                iconWidthPx = 0
            }
            val dp = pxToDp(iconWidthPx.toFloat())
            if (dp < 30f) {
                setIconWidth(iconWidthPx)
                if (dp > 8f) {
                    rightTouchViewIcon!!.visibility = View.VISIBLE
                } else {
                    rightTouchViewIcon!!.visibility = View.GONE
                }
            } else {
                setIconWidth(dpToPx(30f).toInt())
                rightTouchViewIcon!!.visibility = View.VISIBLE
            }
        }

        private fun setIconWidth(width: Int) {
            val layoutParams = rightHandleView!!.layoutParams
            layoutParams.width = width
            rightHandleView!!.layoutParams = layoutParams
        }

        private fun expandToScreen() {
            setLayoutSize(
                dstView = rightControlPanel!!,
                heightPx = this@MiAccessibilityService.getScreenHeight()
            )
        }

        private fun positionRight(rawX: Int) {
            if (isHandleActive) {
                val layoutParams =
                    rightCenterTouchView!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams.leftMargin = 0
                // Centres the handle group on the down's y: touchY 1200 with a 144 px tall centre
                // gives a top margin of 1128. The down's y is used, not the current y, so the
                // handle stays at the height where the drag began.
                layoutParams.topMargin = touchY - rightCenterTouchView!!.measuredHeight / 2
                rightCenterTouchView!!.layoutParams = layoutParams
                refreshIcon(xWidth = rawX / 4)
                rightCenterTouchView!!.visibility = View.VISIBLE
            }
        }

        private fun settleRight(rawX: Int) {
            val holdDuration = System.currentTimeMillis() - touchDownTime
            if (isHandleActive) {
                // At 1080 px wide and density 3, the release must be at rawX <= 990 to count.
                if (rawX <= this@MiAccessibilityService.getScreenWidth() - dpToPx(30f)) {
                    recordHandleRelease(
                        side = HandleSide.RIGHT,
                        holdDurationMs = holdDuration
                    )
                }
            }
            if (!isControlsShown) {
                animateToRight()
                refreshHandles()
            }
        }

        private fun animateToRight() {
            val hideAnim = AnimationUtils.loadAnimation(
                this@MiAccessibilityService.applicationContext,
                R.anim.shrink_right
            )
            rightControlPanel!!.startAnimation(hideAnim)
            hideAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // The screen width is at least a quarter of touchX, so this sets the width to
                    // 0 and hides the icon.
                    refreshIcon(xWidth = this@MiAccessibilityService.getScreenWidth())
                    activeHandleSide = HandleSide.RIGHT
                    if (isRightSafeAreaEnabled) {
                        // Shrink the panel back to three quarters of the screen height
                        setLayoutSize(
                            dstView = rightControlPanel!!,
                            heightPx = this@MiAccessibilityService.getScreenHeight() * 75 / 100
                        )
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
    }

    /**
     * Mirrors RightTouchListener for the left edge and measures the drag rightward from the down.
     * A release counts when the finger lifts at least 30 dp in from the left edge.
     */
    inner class LeftTouchListener : View.OnTouchListener {
        override fun onTouch(
            v: View,
            event: MotionEvent
        ): Boolean {
            val rawX = event.rawX.toInt()
            val rawY = event.rawY.toInt()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> onTouchDown(rawX, rawY)
                MotionEvent.ACTION_MOVE -> positionLeft(rawX)
                MotionEvent.ACTION_UP -> {
                    lastEvent = event
                    settleLeft(rawX)
                }
            }
            return true
        }

        private fun onTouchDown(localX: Int, localY: Int) {
            if (windowManager == null) {
                initialize()
                return
            }
            // Mirrors the right handle: a touch within 30 dp of the left edge arms the handle.
            if (localX <= this@MiAccessibilityService.getScreenWidth() - getMaxWidth()) {
                isHandleActive = true
            }
            // Stretches the 75% panel, which is anchored to the bottom, to full height for the
            // drag, as the right side does. animateToLeft shrinks it back.
            if (isLeftSafeAreaEnabled) {
                setLayoutSize(
                    dstView = leftControlPanel!!,
                    heightPx = this@MiAccessibilityService.getScreenHeight()
                )
            }
            leftTouchViewParams!!.width = dpToPx(30f).toInt()
            windowManager!!.updateViewLayout(
                leftTouchView,
                leftTouchViewParams
            )
            dragHandle(
                localX = localX,
                localY = localY,
                side = HandleSide.LEFT
            )
        }

        // The handle grows as the finger moves right of where it went down.
        fun refreshIcon(xWidth: Int) {
            updateIcons()
            // For example, down at 20 and now at 260 gives 65 - 5 = 60 px. That is 20 dp at
            // density 3, so the handle is 60 px wide and the icon is visible.
            var iconWidthPx = xWidth - touchX / 4
            if (xWidth <= touchX / 4) {
                iconWidthPx = 0
            }
            val dp = pxToDp(iconWidthPx.toFloat())
            if (dp < 30f) {
                setIconWidth(iconWidthPx)
                leftTouchViewIcon!!.visibility = if (dp > 8f) View.VISIBLE else View.GONE
            } else {
                setIconWidth(dpToPx(30f).toInt())
                leftTouchViewIcon!!.visibility = View.VISIBLE
            }
        }

        private fun setIconWidth(width: Int) {
            val layoutParams = leftHandleView!!.layoutParams
            layoutParams.width = width
            leftHandleView!!.layoutParams = layoutParams
        }

        private fun positionLeft(rawX: Int) {
            if (isHandleActive) {
                val layoutParams =
                    leftCenterTouchView!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams.leftMargin = 0
                // Uses the same vertical placement as the right side: the centre is centred on the
                // down's y.
                layoutParams.topMargin = touchY - leftCenterTouchView!!.measuredHeight / 2
                leftCenterTouchView!!.layoutParams = layoutParams
                refreshIcon(xWidth = rawX / 4)
                leftCenterTouchView!!.visibility = View.VISIBLE
            }
        }

        private fun settleLeft(rawX: Int) {
            val holdDuration = System.currentTimeMillis() - touchDownTime
            // A release within 30 dp of the left edge counts as cancelled and is not recorded.
            if (isHandleActive && rawX >= dpToPx(30f)) {
                recordHandleRelease(
                    side = HandleSide.LEFT,
                    holdDurationMs = holdDuration
                )
            }
            // As on the other sides, the strip is restored at once, and the animation's end
            // collapses the handle.
            if (!isControlsShown) {
                animateToLeft()
                refreshHandles()
            }
        }

        private fun animateToLeft() {
            val hideAnim = AnimationUtils.loadAnimation(
                this@MiAccessibilityService.applicationContext,
                R.anim.shrink_left
            )
            leftControlPanel!!.startAnimation(hideAnim)
            hideAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // 0 collapses the handle to nothing and hides the icon.
                    refreshIcon(xWidth = 0)
                    activeHandleSide = HandleSide.LEFT
                    if (isLeftSafeAreaEnabled) {
                        setLayoutSize(
                            dstView = leftControlPanel!!,
                            heightPx = this@MiAccessibilityService.getScreenHeight() * 75 / 100
                        )
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
    }

    /**
     * Sizes are in dp and are converted with dpToPx where they are used.
     */
    companion object {
        /**
         * Idle height of the bottom strip. onTouchDown raises it to 30 dp during a drag.
         */
        private const val BOTTOM_HANDLE_HEIGHT_DP = 12f
        /**
         * Passed as the default side strip width when reading the width preference.
         */
        private const val DEFAULT_HANDLE_WIDTH_DP = 15
        /**
         * Thickness of each panel along its edge: 80 dp wide for a side panel and 80 dp tall for
         * the bottom one.
         */
        private const val PANEL_SIZE_DP = 80f
        /**
         * Length of the drawn handle along its edge.
         */
        private const val HANDLE_LENGTH_DP = 48f

        // The connected service, or null while the system has not bound it
        private var instance: MiAccessibilityService? = null

        /**
         * Gives code outside the service access to it. Returns null before onServiceConnected and
         * after onDestroy.
         */
        fun currentInstance(): MiAccessibilityService? = instance
    }
}
