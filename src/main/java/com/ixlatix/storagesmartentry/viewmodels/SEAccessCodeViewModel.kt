/*
 * Display wrapper for an access code. Only its state text is exposed, and it is null when the code
 * has no state.
 */
package com.ixlatix.storagesmartentry.viewmodels

import android.content.Context
import com.ixlatix.storagesmartentry.database.entities.SEAccessCode

class SEAccessCodeViewModel(private val code: SEAccessCode, private val context: Context) {

    /** The server's state word, capitalised. */
    val state: String?
        get() = code.state?.replaceFirstChar { it.uppercase() }
}
