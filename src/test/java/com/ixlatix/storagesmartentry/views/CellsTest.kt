/*
 * Robolectric tests that inflate each cell's layout with no parent and drive it through its own
 * views: a button cell's tap delegate, a detail cell's save and edit callbacks, and a form field's
 * handling of a delete key. Each test records what reaches the delegate or the text field and
 * checks it against one expected value.
 */
package com.ixlatix.storagesmartentry.views

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.models.DetailObject
import com.ixlatix.storagesmartentry.models.FormItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CellsTest {
    private fun inflate(layout: Int) = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null)

    @Test
    fun buttonCellIgnoresTapsWhileDisabled() {
        var taps = 0
        val cell = ButtonCell(inflate(R.layout.button_cell), "Save")
        cell.delegate = object : ButtonTappedDelegate { override fun buttonTapped() { taps++ } }
        val button = cell.itemView.findViewById<Button>(R.id.button)
        // Only the second click comes while the cell is enabled, so the count of 1 holds only if
        // the click made while disabled never reaches the delegate.
        cell.isEnabled = false
        button.performClick()
        cell.setEnabled(true)
        button.performClick()
        assertEquals(1, taps)
    }

    @Test
    fun detailCellSavesUnderItsKeyAndPickerRowsReportTaps() {
        val events = mutableListOf<String>()
        val delegate = object : DetailCellDelegate {
            override fun saveTapped(title: String, value: String) { events += "$title=$value" }
            override fun editTapped(title: String) { events += "edit $title" }
        }
        val cell = DetailCell(inflate(R.layout.detail_cell))
        cell.setup("fireTime", "Fire time", "5", delegate)
        cell.setEditable(true)
        cell.editText.setText("7")
        // The done action is what makes the cell report its text, and it reports it under the key
        // given to setup, "fireTime", not under the title "Fire time".
        cell.editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        cell.setup(DetailObject("Type", true, "Unit"), delegate, false)
        cell.editText.performClick()
        assertEquals(listOf("fireTime=7", "edit Type"), events)
    }

    @Test
    fun lastFormFieldStillTakesKeysOtherThanEnter() {
        val cell = FormCell(inflate(R.layout.form_cell))
        cell.setup(FormItem("name", "Name", text = "Box"))
        cell.setEditorInteractionListener()
        // With the cursor after "Box", a DEL key down must still delete one character and leave
        // "Bo" once the editor listener is on.
        cell.editText.setSelection(3)
        cell.editText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertEquals("Bo", cell.editText.text.toString())
    }
}
