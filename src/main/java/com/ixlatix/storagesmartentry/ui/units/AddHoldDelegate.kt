/*
 * Receives the hold option chosen for a lock, with the lock's uuid.
 */
package com.ixlatix.storagesmartentry.ui.units

interface AddHoldDelegate {
    fun holdOpenTapped(lockUUID: String)
    fun setTimeTapped(lockUUID: String)
    fun setScheduleTapped(lockUUID: String)
}
