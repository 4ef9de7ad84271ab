/*
 * Small Context and Activity helpers for colors, drawables, toasts and hiding the soft keyboard.
 * @JvmName wrappers give Java callers plain static names.
 */
package com.ixlatix.storagesmartentry.extensions

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun Activity.hideKeyboard() {
    // With nothing focused, the window's decor view supplies the token, so there is always a view
    // to pass.
    val view = currentFocus ?: window.decorView
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.getColorHelper(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun Context.getDrawableHelper(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Without the JvmName, this static form would compile to the same JVM signature as the extension
 * of the same name.
 */
@JvmName("colorHelper")
fun getColorHelper(context: Context, @ColorRes id: Int): Int = context.getColorHelper(id)

@JvmName("drawableHelper")
fun getDrawableHelper(context: Context, @DrawableRes id: Int): Drawable? = context.getDrawableHelper(id)

@JvmName("showToast")
fun toast(context: Context, message: String) = context.toast(message)
