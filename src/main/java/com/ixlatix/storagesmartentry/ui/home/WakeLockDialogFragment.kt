/*
 * Shows how to wake a lock, with wording that depends on its hardware version, and one action
 * button. Depending on buttonAction, the button either turns off these hints in preferences or
 * asks the server to make the lock with the given uuid beep.
 */
package com.ixlatix.storagesmartentry.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper

/** How to wake a lock that is out of reach; offers to stop these hints or to make the lock beep. */
class WakeLockDialogFragment : DialogFragment() {
    enum class WakeLockButtonAction { StopShowing, Locate }

    /**
     * The caller sets this and the other fields before showing the dialog; StopShowing is the
     * default.
     */
    var buttonAction = WakeLockButtonAction.StopShowing
    var mac: String? = null
    var hwVersion: String? = null
    var uuid: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_action, container, false)
        view.findViewById<TextView>(R.id.action_title).setText(R.string.wake_your_lock)
        // Noke One hardware versions carry an "A".
        view.findViewById<TextView>(R.id.action_detail).setText(if (hwVersion?.contains("A") == true) R.string.wake_noke_one else R.string.wake_padlock)
        val button = view.findViewById<Button>(R.id.action_button)
        when (buttonAction) {
            WakeLockButtonAction.StopShowing -> {
                button.setText(R.string.stop_showing)
                button.setOnClickListener {
                    // Turns the hint off in preferences and then closes the dialog.
                    SharedPreferencesHelper(requireContext()).showNokeOneInstructions = false
                    dismiss()
                }
            }
            WakeLockButtonAction.Locate -> {
                button.setText(R.string.locate_unit)
                button.setOnClickListener {
                    val activity = requireActivity()
                    // No request is made when uuid is null. The dialog closes at once without
                    // waiting for the request, and the error callback uses the activity because
                    // this fragment is already gone by then.
                    uuid?.let { ApiClient(activity).selfLockLocate(it) { error -> activity.errorDialog(error) } }
                    dismiss()
                }
            }
        }
        view.findViewById<View>(R.id.action_close).setOnClickListener { dismiss() }
        return view
    }
}
