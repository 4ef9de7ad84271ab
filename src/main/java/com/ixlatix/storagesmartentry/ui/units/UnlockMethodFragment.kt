/*
 * Bottom sheet with three unlock choices: manual, one step and default. A tap passes the chosen
 * UnlockMethod to the hosting activity, which must implement UnlockMethodListener, then dismisses
 * the sheet. setupDialog anchors it at the bottom with a transparent background and no dimming. It
 * also makes the dialog non-cancelable, so back presses and outside taps do not close it.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.UnlockMethod

class UnlockMethodFragment : BottomSheetDialogFragment() {
    lateinit var manualView: LinearLayout
    lateinit var oneStepView: LinearLayout
    lateinit var defaultView: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_unlock_method, container, false)
        manualView = root.findViewById(R.id.manual_button)
        oneStepView = root.findViewById(R.id.one_touch_button)
        defaultView = root.findViewById(R.id.default_button)

        manualView.setOnClickListener {
            didSelectButton(UnlockMethod.Manual)
        }
        oneStepView.setOnClickListener {
            didSelectButton(UnlockMethod.OneStep)
        }
        defaultView.setOnClickListener {
            // The default button maps to UnlockMethod.None.
            didSelectButton(UnlockMethod.None)
        }

        return root
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // The window styling and the non-cancelable flag are applied only when the dialog has a
        // window.
        if (dialog.window != null) {
            dialog.window!!.setGravity(Gravity.BOTTOM)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setCancelable(false)
        }
    }

    /**
     * Precondition: the host activity must implement UnlockMethodListener, or the cast throws. The
     * listener is notified before the sheet is dismissed.
     */
    fun didSelectButton(method: UnlockMethod) {
        (activity as UnlockMethodListener).methodChanged(method)
        dismiss()
    }
}
