/*
 * Sort key, Name or Type; prefs keep its name, default Name.
 */
package com.ixlatix.storagesmartentry.helpers

enum class SortBy {
    Name,
    Type
}
