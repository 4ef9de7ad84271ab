package com.ixlatix.storagesmartentry.models

/** A row in a section; row -1 is the section's header. */
data class IndexPath(val section: Int, val row: Int)
