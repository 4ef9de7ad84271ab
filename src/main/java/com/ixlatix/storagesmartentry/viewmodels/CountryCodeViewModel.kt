/*
 * Wraps a CountryCode for display, exposing its dial code, its name and a flag drawable looked up
 * by resource name.
 */
package com.ixlatix.storagesmartentry.viewmodels

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.core.content.ContextCompat
import com.ixlatix.storagesmartentry.models.CountryCode

class CountryCodeViewModel(private var countryCode: CountryCode, private var context: Context) {

    val dialCode: String
        /**
         * The JVM getter is renamed so it does not clash with the explicit getDialCode function
         * below; the same applies to flagImage.
         */
        @JvmName("dialCodeValue") get() = countryCode.dial_code

    fun getDialCode(): String = dialCode

    fun getFlagImage(): Drawable? = flagImage

    val flagImage: Drawable?
        @JvmName("flagImageValue") get() {
            // The resource name is the lowercase code plus "_flag", for example "US" becomes
            // "us_flag". A missing resource makes getDrawable throw, and the catch returns null.
            var imageName = countryCode.code.lowercase()
            imageName = "${imageName}_flag"
            try {
                val resources = context.resources
                val resourceId = resources.getIdentifier(imageName, "drawable", context.packageName)
                return ContextCompat.getDrawable(context, resourceId)
            } catch (ex: Exception) {
                Log.e(TAG, "Exception", ex)
                return null
            }
        }


    val countryName: String
        get() = countryCode.name

    companion object {
        val TAG = "JsonLoader"
    }
}
