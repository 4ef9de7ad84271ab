/*
 * Shows the app's dialog extensions on a bare AppCompatActivity and checks them through
 * Robolectric's dialog shadow: the error dialog and its link to ErrorDetailActivity, and what the
 * location dialog asks for.
 */
package com.ixlatix.storagesmartentry.core

import android.Manifest
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.locationAccessRequiredDialog
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.ui.errors.ErrorDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ErrorDialogTest {
    @Test
    fun errorDialogShowsTheMessageAndDetailsOpenTheErrorScreen() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup() because the activity's creation runs inside setup, and
        // the AppCompat dialogs need an AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        val activity = controller.setup().get()
        val body = """{"errorCode": 133, "message": "Some locks failed"}"""

        activity.errorDialog(SEError.fromServer(body))
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Some locks failed", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button is the one that opens the error details.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()

        val intent = shadowOf(activity).nextStartedActivity
        // The captured intent is fed to a real ErrorDetailActivity, which must show the message
        // and the raw server body unchanged.
        val details = Robolectric.buildActivity(ErrorDetailActivity::class.java, intent).setup().get()
        assertEquals("Some locks failed", details.findViewById<TextView>(R.id.error_message).text.toString())
        assertEquals(body, details.findViewById<TextView>(R.id.error_body).text.toString())

        // without a message there is no dialog
        activity.errorDialog(SEError(5, null))
        ShadowLooper.idleMainLooper()
        // The latest dialog is still the earlier one, proving no new dialog appeared, and no
        // activity was started.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** From API 30 background location must be asked for on its own, or the whole request is ignored. */
    @Test
    fun locationDialogAsksForForegroundLocationAlone() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        val activity = controller.setup().get()
        activity.locationAccessRequiredDialog()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Reads the permissions from the most recent request the activity made after the positive
        // button was clicked.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked)
        assertFalse(Manifest.permission.ACCESS_BACKGROUND_LOCATION in asked)
    }
}
