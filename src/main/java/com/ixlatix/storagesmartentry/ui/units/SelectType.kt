/*
 * Kinds of list SelectItemActivity can show, passed to it by enum name.
 */
package com.ixlatix.storagesmartentry.ui.units

enum class SelectType {
    Zone,
    Hardware,
    Location,
    Role
}
