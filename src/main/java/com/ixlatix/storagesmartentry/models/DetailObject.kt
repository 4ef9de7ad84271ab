package com.ixlatix.storagesmartentry.models

import android.text.InputType

/** A titled value row; editable rows are edited with inputType. */
data class DetailObject(
    val title: String,
    val editable: Boolean,
    val value: String?,
    val inputType: Int = InputType.TYPE_CLASS_TEXT,
    val multiline: Boolean = false
)
