/*
 * Lets the user choose a start and end date-time in a bottom sheet and hands them, with lockUUID,
 * to a delegate. Tapping either label opens a date picker and then a time picker; the combined
 * result is stored in startDate or endDate. The observers on those two properties update the
 * matching label and copy the value into the other property while it is still null. Done reports
 * only when both dates and lockUUID are set and the start is not after the end, so callers must
 * set delegate and lockUUID before the sheet is used.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.getDate
import com.ixlatix.storagesmartentry.extensions.getTime
import com.ixlatix.storagesmartentry.extensions.setTime
import com.ixlatix.storagesmartentry.extensions.toDateTimeString
import java.util.Calendar
import java.util.Date
import kotlin.properties.Delegates

class ScheduleHoldDialog : BottomSheetDialogFragment() {
    var delegate: ScheduleHoldDelegate? = null
    var lockUUID: String? = null
    /**
     * The JvmName renames are needed because the properties above already generate JVM setters
     * named setDelegate and setLockUUID, and identical signatures would clash.
     */
    @JvmName("assignDelegate") fun setDelegate(delegate: ScheduleHoldDelegate?) { this.delegate = delegate }
    @JvmName("assignLockUUID") fun setLockUUID(lockUUID: String?) { this.lockUUID = lockUUID }
    /**
     * The observer runs after the new value is stored. So when it assigns endDate, the endDate
     * observer sees startDate as non-null and does not assign back, which prevents a loop. Picking
     * only a start therefore sets both dates to the same value.
     */
    private var startDate: Date? by Delegates.observable(null) { _, _, newValue ->
        if (newValue != null) {
            startTime.text = newValue.toDateTimeString()
            if (endDate == null) {
                endDate = newValue
            }
        }
    }
    private var endDate: Date? by Delegates.observable(null) { _, _, newValue ->
        if (newValue != null) {
            endTime.text = newValue.toDateTimeString()
            if (startDate == null) {
                startDate = newValue
            }
        }
    }

    private lateinit var cancelButton: TextView
    private lateinit var doneButton: TextView
    lateinit var startTime: TextView
    lateinit var endTime: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.schedule_hold_dialog, container, false)
        setViews(view)
        setListeners()
        return view
    }

    private fun setViews(view: View){
        cancelButton = view.findViewById(R.id.cancel_button)
        doneButton = view.findViewById(R.id.done_button)
        startTime = view.findViewById(R.id.start_date_tv)
        endTime = view.findViewById(R.id.end_date_tv)

        // Both labels show the current time, but startDate and endDate stay null, so Done does
        // nothing until a picker completes at least once.
        val date = Date()
        startTime.text = date.toDateTimeString()
        endTime.text = date.toDateTimeString()
    }

    /**
     * Sets the onClickListeners associated for the views in the dialog
     */
    private fun setListeners() {
        cancelButton.setOnClickListener {
            this.dismiss()
        }

        doneButton.setOnClickListener {
            val start = startDate
            val end = endDate
            val uuid = lockUUID

            // If any value is missing, or the start is after the end, nothing is sent and the
            // sheet stays open. lockUUID must be set by the caller.
            if (start != null && end != null && uuid != null && !start.after(end)) {
                delegate?.datesSelected(uuid, start, end)
                this.dismiss()
            }
        }

        startTime.setOnClickListener {
            // The start picker gets no minimum, so it falls back to today, and it is capped at the
            // current endDate when one exists.
            selectDate(startDate, null, endDate) { startDateSelected(it) }
        }

        endTime.setOnClickListener {
            // The end picker is bounded below by startDate, or by today when no start has been
            // chosen.
            selectDate(endDate, startDate) { endDateSelected(it) }
        }
    }

    /**
     * Displays the prompt to select a [Date]
     * @param date The Date that will be the default value for the prompt
     * @param minDate Optional [Date] to set the minimum date the value can be set to
     * @param maxDate Optional [Date] to set the maximum date the value can be set to
     */
    private fun selectDate(date: Date?, minDate: Date? = null, maxDate: Date? = null, completion: (Date?) -> Unit) {
        // If the fragment is not attached to an activity, no picker opens and the completion is
        // never called.
        val hostActivity = activity ?: return

        val calendar = Calendar.getInstance()
        calendar.time = date ?: Date()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val picker = DatePickerDialog(
            hostActivity, { view, _, _, _ ->
                val selectedDate = view.getDate()
                // The time picker opens only after a day is confirmed. A null from either read is
                // passed on as null, and callers ignore it.
                selectTime() { time ->
                    if (selectedDate != null && time != null) {
                        completion(selectedDate.setTime(time))
                    } else {
                        completion(null)
                    }
                }
            }, year, month, day
        )
        // Any minimum is applied to the whole day shown in the picker, so an earlier time on the
        // same day as startDate can still be picked. Done then rejects that pair.
        val datePicker = picker.datePicker

        // Set min date
        datePicker.minDate = if (minDate != null) minDate.time else Date().time

        // Set max date
        maxDate?.let { picker.datePicker.maxDate = it.time }

        picker.show()
    }

    private fun selectTime(completion:  (Date?) -> Unit) {
        val hostActivity = activity ?: return

        // The time picker always starts at the current hour and minute and uses a 12-hour display,
        // because false is passed as is24HourView.
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        TimePickerDialog(
            hostActivity, { view, _, _ ->
                completion.invoke(view.getTime())
            }, hour, minute, false
        ).show()
    }

    /**
     * A null result leaves the earlier start unchanged, so a failed pick never clears a chosen
     * value.
     */
    private fun startDateSelected(startDate: Date?) {
        if (startDate != null) {
            this.startDate = startDate
        }
    }

    private fun endDateSelected(endDate: Date?) {
        if (endDate != null) {
            this.endDate = endDate
        }
    }
}
