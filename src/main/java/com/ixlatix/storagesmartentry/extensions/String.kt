package com.ixlatix.storagesmartentry.extensions

import android.util.Patterns

/** Letters only, e.g. "A2b-" → "Ab". */
fun String.alpha(): String = filter { it.isLetter() }

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** Digits only, e.g. "+1 (555) 010-0100" → "15550100100". */
fun sanitizedPhone(phone: String): String = phone.filter { it.isDigit() }
