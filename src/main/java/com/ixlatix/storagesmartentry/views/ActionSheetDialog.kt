/*
 * Builds an AlertDialog whose body is a vertical list: an optional message, then one borderless
 * button per action. setActions must be called before the dialog is created, because the list is
 * read only when onCreateDialog runs.
 */
package com.ixlatix.storagesmartentry.views

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A titled list of actions; tapping one closes the sheet and runs its action.
 */
class ActionSheetDialog(private val title: String, private val message: String? = null) : DialogFragment() {
    private var actions: List<ActionSheetDialogAction> = emptyList()

    fun setActions(actions: List<ActionSheetDialogAction>) {
        this.actions = actions
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        // The side padding is in raw pixels, not dp.
        message?.let { list.addView(TextView(context).apply { text = it; setPadding(60, 0, 60, 0) }) }
        actions.forEach { action ->
            list.addView(Button(context, null, android.R.attr.borderlessButtonStyle).apply {
                text = action.title
                setOnClickListener {
                    dismiss()
                    // The sheet is dismissed before the action runs. An action without a callback
                    // just closes the sheet.
                    action.action?.invoke()
                }
            })
        }
        return AlertDialog.Builder(context).setTitle(title).setView(list).create()
    }
}
