/*
 * Three constants, Units, Locks and Labels, with no behaviour of their own.
 */
package com.ixlatix.storagesmartentry.helpers

enum class SiteMapLayerType {
    Units,
    Locks,
    Labels
}
