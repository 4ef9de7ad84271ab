/*
 * Drives a password reset for an account in two companies. The reset asks which company, the test
 * picks Second Storage through pickCompany, and the alert that follows is checked.
 * resetInSecondCompany is shared by both tests and returns that alert, so the second test can
 * press its neutral button to ask for a PIN by phone.
 */
package com.ixlatix.storagesmartentry.login

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.LoginMethod
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.login.ResetPasswordActivity
import com.ixlatix.storagesmartentry.ui.login.SelectCompanyDialogFragment
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest : UnitsTest() {

    /** Asks a reset for the account that is in two companies and picks the second one in the picker. */
    private fun resetInSecondCompany(): AlertDialog {
        SharedPreferencesHelper(app).loginMethod = LoginMethod.Email
        val intent = Intent(app, ResetPasswordActivity::class.java).putExtra("username", "shared@example.com")
        val activity = Robolectric.buildActivity(ResetPasswordActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.next_btn).performClick()
        // On this screen the company picker is found under the tag "dialog", not
        // SelectCompanyDialogFragment.TAG as on the login screen.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("dialog") != null }
        pickCompany(activity.supportFragmentManager.findFragmentByTag("dialog") as SelectCompanyDialogFragment, "Second Storage")
        // The alert appears once the reset for the chosen company has answered.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun resetForAnAccountInTwoCompaniesAsksForTheCompanyAndRetries() {
        val alert = resetInSecondCompany()
        assertEquals(app.getString(R.string.check_email_password_reset), shadowOf(alert).message)
        assertEquals("company-2", SharedPreferencesHelper(app).companyUUID)
    }

    @Test
    fun pinByPhoneForAnAccountWithoutNumberSaysSo() {
        val alert = resetInSecondCompany()
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // A different latest dialog shows that the neutral button's request has answered. For this
        // account it must report that there is no phone number.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != alert }
        assertEquals(app.getString(R.string.no_phone_number), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
