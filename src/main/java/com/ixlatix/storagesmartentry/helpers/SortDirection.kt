/*
 * Ascending or Descending; prefs keep name and type directions apart.
 */
package com.ixlatix.storagesmartentry.helpers

enum class SortDirection {
    Ascending,
    Descending
}
