/*
 * Callback told the new UnlockMethod whenever one is chosen.
 */
package com.ixlatix.storagesmartentry.ui.units

import com.ixlatix.storagesmartentry.database.entities.UnlockMethod

interface UnlockMethodListener {
    fun methodChanged(method: UnlockMethod)
}
