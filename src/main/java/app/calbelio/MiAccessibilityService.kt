package app.calbelio

import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

class MiAccessibilityService {
    inner class BottomTouchListener : View.OnTouchListener {
        override fun onTouch(
            v: View,
            event: MotionEvent
        ): Boolean {
            // Raw coordinates are screen-absolute, so the thresholds below compare against screen
            // size, not the touch view's own bounds.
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
            // Consuming every event, DOWN included, is what keeps MOVE and UP coming to this
            // listener.
            return true
        }

        /**
         * Until windowManager exists the first DOWN only runs initialize() and the rest of the
         * gesture does nothing but the settle step.
         */
        private fun onTouchDown(localX: Int, localY: Int) {
            if (windowManager == null) {
                initialize()
                return
            }
            // Only a touch at or below getMaxHeight() arms the handle; nothing here clears
            // isHandleActive again.
            if (localY >= this@MiAccessibilityService.getMaxHeight()) {
                isHandleActive = true
            }
            // The bottom touch strip is set to 30 dp tall for the duration of the drag.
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
                layoutParams.bottomMargin = 0
                // Offsets the view left by 80% of its width from the touch point, e.g. touchX 500
                // with width 100 gives margin 420.
                layoutParams.leftMargin =
                    (touchX - bottomCenterTouchView!!.measuredWidth / 1.25).toInt()
                bottomCenterTouchView!!.layoutParams = layoutParams
                // A quarter of rawY is compared against a quarter of touchY in refreshIcon.
                refreshIcon(yHeight = rawY / 4)
                bottomCenterTouchView!!.visibility = View.VISIBLE
            }
        }

        /**
         * Icon height is how far the finger has risen: touchY 2000 and yHeight 400 give 500 - 400
         * = 100 px, and it is 0 once yHeight reaches touchY / 4.
         */
        fun refreshIcon(yHeight: Int) {
            updateIcons()
            var iconHeightPx = touchY / 4 - yHeight
            if (yHeight >= touchY / 4) {
                iconHeightPx = 0
            }
            val dp = pxToDp(iconHeightPx.toFloat())
            // Height follows the finger up to 30 dp and is capped there; the icon shows only above
            // 12 dp.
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
            // With a hold pending the release is not recorded, but the panel still collapses
            // below.
            if (!isHoldPending) {
                val holdDuration = System.currentTimeMillis() - touchDownTime
                if (isHandleActive) {
                    // A release within 30 dp of the bottom edge counts as cancelled and is not
                    // recorded.
                    if (rawY <= this@MiAccessibilityService.getScreenHeight() - dpToPx(30f)) {
                        recordHandleRelease(
                            side = HandleSide.BOTTOM,
                            holdDurationMs = holdDuration
                        )
                    }
                }
            }
            if (!isControlsShown) {
                animateToBottom()
                refreshHandles()
            }
        }

        private fun animateToBottom() {
            val hideAnim = AnimationUtils.loadAnimation(
                this@MiAccessibilityService.applicationContext,
                R.anim.shrink_bottom
            )
            bottomControlPanel!!.startAnimation(hideAnim)
            hideAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                // Passing the screen height makes yHeight at least touchY / 4 for any on-screen
                // touch, so the handle collapses to 0 and the icon hides.
                override fun onAnimationEnd(animation: Animation) {
                    refreshIcon(yHeight = this@MiAccessibilityService.getScreenHeight())
                    activeHandleSide = HandleSide.BOTTOM
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
    }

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
            // Only a touch at or right of getMaxWidth() arms the handle; nothing here clears
            // isHandleActive.
            if (localX >= this@MiAccessibilityService.getMaxWidth()) {
                isHandleActive = true
            }
            if (isRightSafeAreaEnabled) {
                // The panel is stretched to full screen height during the drag and shrunk back to
                // 75% after the hide animation.
                expandToScreen()
            }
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

        fun refreshIcon(xWidth: Int) {
            updateIcons()
            // Same rule as the bottom handle on the x axis, but the icon shows from 8 dp instead
            // of 12 dp.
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
                layoutParams.topMargin = touchY - rightCenterTouchView!!.measuredHeight / 2
                rightCenterTouchView!!.layoutParams = layoutParams
                refreshIcon(xWidth = rawX / 4)
                rightCenterTouchView!!.visibility = View.VISIBLE
            }
        }

        private fun settleRight(rawX: Int) {
            val holdDuration = System.currentTimeMillis() - touchDownTime
            if (isHandleActive) {
                // A release within 30 dp of the right edge counts as cancelled and is not
                // recorded.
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
                    // Screen width makes xWidth at least touchX / 4, so the handle width drops to
                    // 0 and the icon hides.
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

}
