package com.ixlatix.storagesmartentry.models

import android.text.InputType

/**
 * One field of a form. Callers name the same things in two ways: text or value, inputType or
 * keyboardType; placeholder is the hint, focusView asks for the multi-line text view.
 */
class FormItem(
    val key: String,
    val title: String,
    text: String? = null,
    value: String? = null,
    placeholder: String? = null,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    val keyboardType: Int = inputType,
    val required: Boolean = false,
    val countryCodeConfiguration: CountryCodeConfiguration? = null,
    val validation: Validation? = null,
    val secure: Boolean = false,
    val showChevron: Boolean = false,
    isEnabled: Boolean = true,
    focusView: Boolean = false
) {
    val displayValue: String? = text ?: value
    val hint: String? = placeholder
    val enabled: Boolean = isEnabled
    val usesTextView: Boolean = focusView
    val isPhone: Boolean = countryCodeConfiguration != null
    val isLast: Boolean = false
}
