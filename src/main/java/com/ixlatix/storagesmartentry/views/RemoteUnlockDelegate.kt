/*
 * Callback for a remote unlock request, given the lock's mac and its isNokeOne flag.
 */
package com.ixlatix.storagesmartentry.views

interface RemoteUnlockDelegate {
    fun remoteUnlockTapped(mac: String, isNokeOne: Boolean)
}
