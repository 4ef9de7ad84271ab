/*
 * Names the header kinds a data source can ask for: custom view, default title, or none.
 */
package com.ixlatix.storagesmartentry.adapters

enum class HeaderType {
    Custom,
    Default,
    None
}
