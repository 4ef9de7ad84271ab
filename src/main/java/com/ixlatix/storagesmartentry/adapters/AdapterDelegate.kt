/*
 * Callback for a tapped list item, identified by its IndexPath.
 */
package com.ixlatix.storagesmartentry.adapters

import com.ixlatix.storagesmartentry.models.IndexPath

interface AdapterDelegate {
    fun itemTapped(indexPath: IndexPath)
}
