package com.ixlatix.storagesmartentry.controllers

import android.app.Activity
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.models.ReleaseNote

/** The release notes listed below the notifications in the Home notifications sheet. */
object ReleaseNotesController {
    var releaseNotes: List<ReleaseNote> = listOf()
        private set

    fun checkForFeatures(activity: Activity) {
        ApiClient(activity).getReleaseNotes { _, notes -> releaseNotes = notes }
    }
}
