// Stand-in for the maker's com.ixlatix.interfaces library: the fingerprint authentication callbacks.
package com.ixlatix.interfaces

import android.hardware.fingerprint.FingerprintManager

interface AuthenticationListener {
    fun authenticationFailed()
    fun authenticationError(errorCode: Int, errString: CharSequence)
    fun authenticationSucceeded(result: FingerprintManager.AuthenticationResult)
    fun authenticationHelp(helpCode: Int, helpString: CharSequence)
}
