/*
 * Decides when to prompt the user for feedback and opens the app's store page from confirmation
 * dialogs. A throttled event counter kept through SharedPreferencesHelper calls the caller's
 * completion once the count reaches 35. The store dialogs mark the user as having rated when they
 * open the page, and reset clears these flags and the counter.
 */
package com.ixlatix.storagesmartentry.controllers

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import java.util.Date

class FeedbackController(val context: Context) {

    companion object { val TAG: String = FeedbackController::class.java.simpleName
        const val SUBMIT_FEEDBACK = 10
    }

    private val preferences = SharedPreferencesHelper(context)

    // Counts at most one event every 12 hours, unless the user already interacted with the prompt.
    // Once the stored count reaches 35, the completion is invoked and the count starts over.

    fun eventTriggered(completion: () -> (Unit)) {
        if (this.preferences.interactedWithPrompt) { return }

        val currentTime = Date().time
        // Times are epoch milliseconds from Date; an event within 43,200,000 ms of the last
        // counted one returns without updating the stored time.
        if (currentTime < this.preferences.lastFeedbackTime + 43200000) { return }
        this.preferences.lastFeedbackTime = currentTime
        // After the completion runs, the count is zeroed and then raised by the next line, so the
        // new cycle starts at 1.
        if (this.preferences.triggerEventCount == 35 && this.preferences.triggerEventCount != 0) { completion.invoke(); this.preferences.triggerEventCount = 0 }
        this.preferences.triggerEventCount += 1
    }

    fun rateOnStoreDialog() {
        val dialog = AlertDialog.Builder(this.context)
                .setTitle(R.string.rating_prompt)
                .setPositiveButton(R.string.ok) { _, _ ->  openPlayStore() }
                .setNegativeButton(R.string.no_thanks) { _, _ ->  }
                .create()
        dialog.show()
    }

    fun openPlayStoreDialog() {
        val dialog = AlertDialog.Builder(this.context)
                .setTitle(R.string.open_app_store)
                .setPositiveButton(R.string.ok) { _, _ ->  openPlayStore() }
                .setNegativeButton(R.string.cancel) { _, _ ->  }
                .create()
        dialog.show()
    }

    private fun openPlayStore() {
        // The flag is stored before the store page is launched.
        SharedPreferencesHelper(this.context).hasRated = true
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.ixlatix.nokeaccess")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        this.context.startActivity(goToMarket)
    }

    fun reset() {
        this.preferences.hasRated = false
        this.preferences.interactedWithPrompt = false
        this.preferences.triggerEventCount = 0
    }

}
