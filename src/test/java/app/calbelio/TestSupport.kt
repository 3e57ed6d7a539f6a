/*
 * Helpers for the Robolectric tests. They give the default SharedPreferences, run queued
 * main-looper work, relock Pro, and find and tap shown text or the bottom sheet's views. Each tap
 * helper ends with idle, so callers can check the effect at once.
 */
package app.calbelio

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.le.calbelio.ui.BillingActivity
import app.le.calbelio.ui.dialog.AlertBottomSheet
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun prefs(): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun resetAppState() {
    BillingActivity.setUnlocked(false)
}

// The shown view whose text is exactly the given one, or null
fun View.findText(text: String): TextView? {
    // Hidden views and everything under them are skipped. The search is depth first and gives the
    // first match in child order.
    if (!isShown) return null
    if (this is TextView && this.text.toString() == text) return this
    if (this is ViewGroup) {
        for (i in 0 until childCount) getChildAt(i).findText(text)?.let { return it }
    }
    return null
}

// Taps the text: the click goes to the list item or the first clickable view that holds it
fun Activity.click(text: String) {
    var view: View = window.decorView.findText(text) ?: error("no \"$text\" shown")
    // A label is seldom clickable itself, so the loop climbs until it reaches a clickable view or
    // a list row. Climbing past the decor view throws on the cast.
    while (!view.isClickable && view.parent !is AdapterView<*>) view = view.parent as View
    val list = view.parent
    // List rows need performItemClick, because performClick on a row does not run the list's
    // OnItemClickListener, such as the app picker's.
    if (list is AdapterView<*>) list.performItemClick(view, list.getPositionForView(view), 0) else view.performClick()
    idle()
}

/**
 * Null when no AlertBottomSheet is shown under its class-name tag.
 */
fun FragmentActivity.sheet(): AlertBottomSheet? =
    supportFragmentManager.findFragmentByTag(AlertBottomSheet::class.java.simpleName) as AlertBottomSheet?

fun AlertBottomSheet.text(id: Int): String = requireView().findViewById<TextView>(id).text.toString()

fun AlertBottomSheet.click(id: Int) {
    requireView().findViewById<View>(id).performClick()
    idle()
}

/**
 * Takes the next recorded started intent from Robolectric, or null when none is left.
 */
fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity
