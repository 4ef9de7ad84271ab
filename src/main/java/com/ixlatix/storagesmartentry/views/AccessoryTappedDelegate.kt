/*
 * Callback told the index path of a row whose accessory icon was tapped.
 */
package com.ixlatix.storagesmartentry.views

import com.ixlatix.storagesmartentry.models.IndexPath

interface AccessoryTappedDelegate {
    fun accessoryTapped(indexPath: IndexPath)
}
