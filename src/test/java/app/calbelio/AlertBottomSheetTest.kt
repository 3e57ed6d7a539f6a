/*
 * Checks AlertBottomSheet under Robolectric. Each test shows a sheet on a freshly set-up
 * AboutActivity, reads its views, and clicks one button. It then checks that only that button
 * reached the listener and that the sheet is no longer added. One case fills every part. The other
 * leaves out the icon and gives an empty title and an empty negative label, to check that those
 * views are gone.
 */
package app.calbelio

import android.graphics.drawable.ColorDrawable
import android.view.View
import app.le.calbelio.ui.AboutActivity
import app.le.calbelio.ui.dialog.AlertBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertBottomSheetTest {
    /**
     * Filled by the listener. JUnit makes a new instance of this class for each test, so every
     * test starts with an empty list.
     */
    private val clicks = mutableListOf<String>()
    private val listener = object : AlertBottomSheet.ButtonClickListener {
        override fun onNegativeClick() { clicks += "negative" }
        override fun onPositiveClick() { clicks += "positive" }
    }

    private fun show(sheet: AlertBottomSheet): AlertBottomSheet {
        // AboutActivity supplies the fragment manager the sheet is shown on.
        val host = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        sheet.show(host.supportFragmentManager, AlertBottomSheet::class.java.simpleName)
        // show commits its fragment transaction asynchronously, so requireView below depends on
        // the pending work having run first.
        idle()
        return sheet
    }

    /**
     * requireView throws when the sheet has no view, so this also fails the test if the sheet
     * never showed.
     */
    private fun AlertBottomSheet.visibility(id: Int) = requireView().findViewById<View>(id).visibility

    @Test
    fun fullSheetShowsEverythingAndTheNegativeClickDismisses() {
        val sheet = show(AlertBottomSheet.create(ColorDrawable(), "Title", "Message", "Yes", "No", listener))
        assertEquals(View.VISIBLE, sheet.visibility(R.id.dlg_icon))
        assertEquals("Title", sheet.text(R.id.dlg_header))
        assertEquals("Message", sheet.text(R.id.dlg_msg))
        assertEquals("No", sheet.text(R.id.btn_negative))
        sheet.click(R.id.btn_negative)
        assertEquals(listOf("negative"), clicks)
        // isAdded false shows the click dismissed the sheet as well as calling the listener.
        assertFalse(sheet.isAdded)
    }

    @Test
    fun emptyPartsAreHiddenAndThePositiveClickDismisses() {
        val sheet = show(AlertBottomSheet.create("", "Message", "OK", "", listener))
        assertEquals(View.GONE, sheet.visibility(R.id.dlg_icon))
        assertEquals(View.GONE, sheet.visibility(R.id.dlg_header))
        assertEquals(View.GONE, sheet.visibility(R.id.btn_negative))
        // Checked before the click, so the later isAdded check shows a real change.
        assertTrue(sheet.dialog!!.isShowing)
        sheet.click(R.id.btn_positive)
        assertEquals(listOf("positive"), clicks)
        assertFalse(sheet.isAdded)
    }
}
