/*
 * Shows a dialog with two side-by-side pickers, each filled from its own list of strings. Callers
 * set the two lists, and optionally a delegate, before showing the dialog. onCreateView then finds
 * the views, loads the lists into the pickers and wires the buttons, in that order. Done joins the
 * two chosen strings with a space, passes the result to the delegate and closes the dialog. Cancel
 * only closes it.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.ixlatix.storagesmartentry.R

class PickerDialogFragment : DialogFragment() {
    /**
     * The delegate is not saved with the state. While it is null, Done still closes the dialog but
     * reports nothing.
     */
    var delegate: PickerDialogDelegate? = null
    /**
     * Both lists are read in onCreateView, so assign them before the dialog is shown. They are
     * kept in the saved state for a recreated dialog.
     */
    var firstPickerValues: List<String> = emptyList()
    var secondPickerValues: List<String> = emptyList()
    /**
     * The property already produces JVM setters named setDelegate and the like, so these functions
     * are renamed on the JVM to avoid a signature clash. Java callers see them as assignDelegate
     * and so on.
     */
    @JvmName("assignDelegate") fun setDelegate(delegate: PickerDialogDelegate?) { this.delegate = delegate }
    @JvmName("assignFirstPickerValues") fun setFirstPickerValues(values: List<String>) { firstPickerValues = values }
    @JvmName("assignSecondPickerValues") fun setSecondPickerValues(values: List<String>) { secondPickerValues = values }

    /**
     * valueSelected receives the two selections joined by one space.
     */
    interface PickerDialogDelegate {
        fun valueSelected(value: String)
    }

    /**
     * These are assigned in setViews. Any access before onCreateView throws an exception.
     */
    private lateinit var picker1: NumberPicker
    private lateinit var picker2: NumberPicker
    private lateinit var cancelButton: TextView
    private lateinit var doneButton: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.picker_dialog_fragment_layout, container, false)
        // A dialog the system recreates (after a rotation, say) gets its lists back from the saved
        // state, and its host activity as delegate.
        savedInstanceState?.let {
            firstPickerValues = it.getStringArrayList("firstPickerValues") ?: firstPickerValues
            secondPickerValues = it.getStringArrayList("secondPickerValues") ?: secondPickerValues
            // A delegate that is already set is kept. Otherwise the activity is used if it
            // implements the interface, and the delegate stays null if it does not.
            delegate = delegate ?: activity as? PickerDialogDelegate
        }
        // setPickerValues and setListeners both read the views, so setViews must run first.
        setViews(view)
        setPickerValues()
        setListeners()
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList("firstPickerValues", ArrayList(firstPickerValues))
        outState.putStringArrayList("secondPickerValues", ArrayList(secondPickerValues))
    }

    private fun setViews(view: View) {
        picker1 = view.findViewById(R.id.picker1)
        picker2 = view.findViewById(R.id.picker2)
        cancelButton = view.findViewById(R.id.cancel_button)
        doneButton = view.findViewById(R.id.done_button)
    }

    private fun setPickerValues() {
        picker1.minValue = 0
        // The picker's value is an index. A list of three strings gives the range 0..2, and
        // displayedValues shows the strings in place of the numbers.
        picker1.maxValue = firstPickerValues.size-1
        picker1.displayedValues = firstPickerValues.toTypedArray()
        picker2.minValue = 0
        picker2.maxValue = secondPickerValues.size-1
        picker2.displayedValues = secondPickerValues.toTypedArray()
    }

    private fun setListeners() {
        cancelButton.setOnClickListener {
            dismiss()
        }
        doneButton.setOnClickListener {
            // picker1.value indexes the same list it was built from, so this maps the choice back
            // to its string.
            val firstValue = firstPickerValues[picker1.value]
            val secondValue = secondPickerValues[picker2.value]
            // For example, choosing "10" and "x" delivers "10 x".
            delegate?.valueSelected("$firstValue $secondValue")
            dismiss()
        }
    }

}
