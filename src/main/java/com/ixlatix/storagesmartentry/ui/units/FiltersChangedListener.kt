/*
 * Signals that the filter selection changed, without saying what changed.
 */
package com.ixlatix.storagesmartentry.ui.units

interface FiltersChangedListener {
    fun filtersChanged()
}
