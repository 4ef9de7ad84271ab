package com.ixlatix.storagesmartentry.models

/** A named SQL condition of the unit and device lists. */
data class Filter(val title: String, val query: String)
