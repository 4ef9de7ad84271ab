package com.ixlatix.storagesmartentry.helpers

import android.content.Context
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.models.SEError

class LoginHelper {
    private fun login(email : String, phone : String, countryDialCode: String, password : String, observeFeatureFlags : Boolean = true, handler: (error : SEError, body : String?) -> Unit) {
    }

    /**
     * Returns true when a different username is logging in or biometrics were never offered. A
     * username change also clears hasStoredPassword and didAskBiometrics, so the new user's choice
     * starts fresh.
     */
    private fun shouldAskBiometrics(username: String, context: Context) : Boolean {
       val prefs = (SharedPreferencesHelper(context))

        var shouldAskBiometrics = true
        debugLog("BIOMETRICS", "IS ${prefs.username} = ${username}?")
        if ((prefs.username != username)) {
            prefs.hasStoredPassword = false
            prefs.didAskBiometrics = false
        } else if (prefs.didAskBiometrics) {
            shouldAskBiometrics = false
        }

        return shouldAskBiometrics
    }
}
