package com.ixlatix.storagesmartentry.helpers

import android.content.Context

enum class Environment {
    Main,
    CustomDev;

    /**
     * CustomDev talks to the server stored under PREF_CUSTOM_ENVIRONMENT, used as stored.
     */
    fun baseUrl(context: Context): String {
        val custom = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_CUSTOM_ENVIRONMENT, null)
        return if (this == CustomDev && !custom.isNullOrEmpty()) custom else "https://api.storagesmartentry.example/"
    }
}
