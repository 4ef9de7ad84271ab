/*
 * Collects a one-to-five star rating and a free-text comment, then sends them as JSON through
 * ApiClient. onCreate binds the views before wiring their listeners. The submit button starts
 * disabled and gray until the first star tap. Submit opens a dialog, and the chosen destination
 * becomes the forFacility flag. On success the activity finishes with RESULT_OK and a
 * showRatingDialog extra; on an API error it shows an error dialog and stays open.
 */
package com.ixlatix.storagesmartentry.ui.feedback

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import org.json.JSONObject

class FeedbackActivity : AppCompatActivity() {

    /**
     * Zero means no star has been tapped yet; ratingTapped checks this to enable the submit button
     * only on the first tap.
     */
    private var rating = 0
    private var images: ArrayList<ImageView> = ArrayList()

    private lateinit var star1: ImageView
    private lateinit var star2: ImageView
    private lateinit var star3: ImageView
    private lateinit var star4: ImageView
    private lateinit var star5: ImageView

    private lateinit var comments: EditText
    private lateinit var submitButton: Button


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        setViews()
        setListeners()
    }

    // ******************************************************
    //
    // Setup
    //
    // ******************************************************
    fun setViews() {
        star1 = findViewById(R.id.star_1)
        star2 = findViewById(R.id.star_2)
        star3 = findViewById(R.id.star_3)
        star4 = findViewById(R.id.star_4)
        star5 = findViewById(R.id.star_5)

        // Holds the stars in order so ratingTapped can loop over all five and recolor each one.
        images = arrayListOf(star1, star2, star3, star4, star5)

        comments = findViewById(R.id.comments)
        submitButton = findViewById(R.id.submit_button)
        // Stays disabled until a star is tapped, so feedback cannot be submitted with a rating of
        // zero.
        submitButton.isEnabled = false
        submitButton.background.setColorFilter(
            ContextCompat.getColor(this, R.color.lighterGray),
            PorterDuff.Mode.SRC_ATOP
        )
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.darkGray))
    }

    private fun setListeners() {
        star1.setOnClickListener { ratingTapped(star1) }
        star2.setOnClickListener { ratingTapped(star2) }
        star3.setOnClickListener { ratingTapped(star3) }
        star4.setOnClickListener { ratingTapped(star4) }
        star5.setOnClickListener { ratingTapped(star5) }

        submitButton.setOnClickListener { feedbackDestinationDialog() }
    }


    // ******************************************************
    //
    // Actions
    //
    // ******************************************************
    private fun ratingTapped(image: ImageView) {
        // enable button once rated
        if (rating == 0) {
            submitButton.isEnabled = true
            submitButton.background.setColorFilter(getMainColor(this), PorterDuff.Mode.SRC_ATOP)
            submitButton.setTextColor(ContextCompat.getColor(this, R.color.white))
        }

        // color according to image
        if (image == star1) {
            rating = 1
            for (img in images) setSelected(img, img == star1)
        } else if (image == star2) {
            rating = 2
            for (img in images) setSelected(img, img == star1 || img == star2)
        } else if (image == star3) {
            rating = 3
            for (img in images) setSelected(img, img == star1 || img == star2 || img == star3)
        } else if (image == star4) {
            rating = 4
            for (img in images) setSelected(img, img != star5)
        } else {
            rating = 5
            for (img in images) setSelected(img, true)
        }
    }

    private fun setSelected(imageView: ImageView, selected: Boolean) {
        imageView.setColorFilter(
            if (selected) getMainColor(this) else ContextCompat.getColor(this, R.color.lighterGray),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    /**
     * forFacility comes from the destination dialog: true for the storage facility button, false
     * for the other one.
     */
    private fun submitFeedback(forFacility: Boolean) {
        try {
            val obj = JSONObject()
            obj.accumulate("feedback", comments.text.toString())
            obj.accumulate("rating", rating)
            obj.accumulate("forFacility", forFacility)

            // Both outcomes go through runOnUiThread because the dialog, setResult and finish
            // touch the UI from the callback.
            ApiClient(this).submitFeedback(obj) { error, jsonString ->
                if (error != null) {
                    runOnUiThread { errorDialog(error) }
                } else {
                    runOnUiThread {
                        val resultIntent = Intent()
                        // This is true only when the rating is 5 and the saved preferences report
                        // the user has not rated yet.
                        resultIntent.putExtra("showRatingDialog", showRatingDialog())
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception", e)
        }
    }

    private fun showRatingDialog(): Boolean {
        return rating == 5 && !SharedPreferencesHelper(this).hasRated
    }

    private fun feedbackDestinationDialog() {
        val alert = AlertDialog.Builder(this)
            .setTitle(R.string.submit_feedback_to)
            .setPositiveButton(R.string.storage_facility) { _, _ -> submitFeedback(true) }
            .setNegativeButton(R.string.noke_developers) { _, _ -> submitFeedback(false) }
            .create()

        alert.show()
    }


    companion object {
        val TAG: String = "JsonLoader"
    }
}
