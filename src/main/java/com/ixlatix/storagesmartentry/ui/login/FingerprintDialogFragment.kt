/*
 * Shows a dialog that runs a fingerprint check through BiometricUtils and reports success to a
 * Callback. The caller sets purpose, and iv when the purpose is DECRYPT, before the dialog is
 * shown. onCreateView restores both from the saved bundle on recreation, then finds the views, and
 * only then starts authentication, which reads them. Help and error messages from the sensor
 * replace the instruction text on the UI thread. On success the callback runs before the dialog is
 * dismissed.
 */
package com.ixlatix.storagesmartentry.ui.login

import android.content.DialogInterface
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixlatix.interfaces.AuthenticationListener
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.BiometricUtils

class FingerprintDialogFragment : DialogFragment(), AuthenticationListener {

    interface Callback {
        fun authenticationSucceeded(result: FingerprintManager.AuthenticationResult)
    }

    enum class Purpose {
        ENCRYPT,
        DECRYPT
    }

    private lateinit var cancelButton: TextView
    private lateinit var instructions: TextView
    /**
     * Optional. When it is null, a successful scan only closes the dialog.
     */
    var callback: Callback? = null

    private var biometricUtils: BiometricUtils? = null

    /**
     * Read only for DECRYPT. It is passed to authenticateForDecryption and saved across
     * recreation, and it is never touched for ENCRYPT.
     */
    lateinit var iv: ByteArray
    lateinit var purpose: Purpose

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs before inflation because startBiometrics, reached through setViews, reads purpose
        // and iv.
        restoreState(savedInstanceState)
        return layoutInflater.inflate(R.layout.fingerprint_dialog_fragment, container, false).setViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as 0 for ENCRYPT and 1 for DECRYPT through intFromPurpose; purposeFromInt turns
        // any other value back into DECRYPT.
        outState.putInt("purpose", intFromPurpose(purpose))
        if (purpose == Purpose.DECRYPT) {
            outState.putByteArray("iv", iv)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // However the dialog goes (cancel, back, an outside tap), authentication stops listening.
        biometricUtils?.stopListeningAuthentication()
    }

    /*==============================================================================================
    ** Private
    **=============================================================================================*/

    private fun View.setViews(): View {
        // An extension on the inflated root, so these lookups search the dialog's own layout.
        // Authentication starts last, after instructions exists for the help and error text.
        cancelButton = findViewById(R.id.cancel)
        instructions = findViewById(R.id.instructions)
        setListeners()
        startBiometrics()
        return this
    }

    private fun setListeners() {
        cancelButton.setOnClickListener { cancelTapped() }
    }

    private fun cancelTapped() {
        biometricUtils?.stopListeningAuthentication()
        dismiss()
    }

    private fun startBiometrics() {
        // Without an attached context, no BiometricUtils is created and no scan is started.
        this.context?.let {context ->
            this.biometricUtils = BiometricUtils(context)
            when (this.purpose) {
                Purpose.ENCRYPT -> this.biometricUtils?.authenticateForEncryption(this)
                Purpose.DECRYPT -> this.biometricUtils?.authenticateForDecryption(this, this.iv)
            }
        }
    }

    override fun authenticationFailed() {
        activity?.runOnUiThread { }
    }

    override fun authenticationError(errorCode: Int, errString: CharSequence) {
        // The sensor callbacks may arrive off the main thread, so view updates are posted to the
        // UI thread.
        activity?.runOnUiThread { instructions.text = errString }
    }

    override fun authenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        // Dismissing also triggers onDismiss, which stops the listening.
        callback?.authenticationSucceeded(result)
        dismiss()
    }

    override fun authenticationHelp(helpCode: Int, helpString: CharSequence) {
        activity?.runOnUiThread { instructions.text = helpString }
    }

    private fun intFromPurpose(purpose: Purpose): Int = if (purpose == Purpose.ENCRYPT) { 0 } else { 1 }
    private fun purposeFromInt(i: Int): Purpose = if (i == 0) { Purpose.ENCRYPT } else { Purpose.DECRYPT }

    private fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let { bundle ->
            this.purpose = purposeFromInt(bundle.getInt("purpose"))
            if (this.purpose == Purpose.DECRYPT) {
                bundle.getByteArray("iv")?.let { this.iv = it }
            }
        }
    }

}
