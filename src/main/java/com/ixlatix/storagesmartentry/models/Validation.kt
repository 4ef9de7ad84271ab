package com.ixlatix.storagesmartentry.models

/** validationText is shown while validationMethod rejects the field's text. */
class Validation(val validationMethod: (String) -> Boolean, val validationText: String)
