/*
 * Told when a unit row's hold button is tapped, with its hold.
 */
package com.ixlatix.storagesmartentry.views

import com.ixlatix.storagesmartentry.database.entities.SEHold

interface ClientUnitCellDelegate {
    fun holdButtonTapped(hold: SEHold?, lockUUID: String?)
}
