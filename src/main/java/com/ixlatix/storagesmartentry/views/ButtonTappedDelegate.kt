/*
 * Button tap callback; the item variant does nothing unless overridden.
 */
package com.ixlatix.storagesmartentry.views

interface ButtonTappedDelegate {
    fun buttonTapped()
    fun buttonTapped(item: Any) {}
}
