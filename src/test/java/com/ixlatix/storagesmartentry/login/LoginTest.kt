/*
 * Covers where login leads: what the launcher, a tenant, a manager, an installer and a two-company
 * account each land on, and what a failed login leaves behind. logIn sets email login, types the
 * credentials, taps login and then waits for one of three endings. Those endings are the activity
 * finishing, an alert dialog, or the company picker, and each test then reads the next started
 * activity or the dialog. Preferences are read through a fresh SharedPreferencesHelper on every
 * use of prefs.
 */
package com.ixlatix.storagesmartentry.login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.helpers.LoginMethod
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.login.FingerprintDialogFragment
import com.ixlatix.storagesmartentry.ui.login.InstallerSiteSelectionActivity
import com.ixlatix.storagesmartentry.ui.login.LoginActivity
import com.ixlatix.storagesmartentry.ui.login.LoginValidateActivity
import com.ixlatix.storagesmartentry.ui.login.SelectCompanyDialogFragment
import com.ixlatix.storagesmartentry.ui.welcome.WelcomeIntroActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest : UnitsTest() {
    private val prefs get() = SharedPreferencesHelper(app)

    /**
     * Pops the next started activity and returns its class name, or null if none was started.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    private fun logIn(email: String, password: String): LoginActivity {
        // Set before the activity is built, so the screen starts with LoginMethod.Email.
        prefs.loginMethod = LoginMethod.Email
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email_edit_text).setText(email)
        activity.findViewById<EditText>(R.id.password_edit_text).setText(password)
        activity.findViewById<View>(R.id.login_btn).performClick()
        // Any of the three endings stops the wait, so a rejected password and a company choice end
        // it as well as a successful login.
        waitUntil {
            activity.isFinishing || ShadowDialog.getLatestDialog() is AlertDialog ||
                activity.supportFragmentManager.findFragmentByTag(SelectCompanyDialogFragment.TAG) != null
        }
        return activity
    }

    @Test
    fun launcherOpensLoginWithoutSessionAndMainWithOne() {
        // The launch intent goes to LoginValidateActivity. It routes to LoginActivity while there
        // is no token and to MainActivity once prefs.token is set.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginValidateActivity::class.java.name, launch.component!!.className)
        assertEquals(LoginActivity::class.java.name, started(Robolectric.buildActivity(LoginValidateActivity::class.java, launch).setup().get()))
        prefs.token = "stored"
        assertEquals(MainActivity::class.java.name, started(Robolectric.buildActivity(LoginValidateActivity::class.java, launch).setup().get()))
    }

    @Test
    fun tenantLogsInAndReachesTheApp() {
        // Marking the tutorial as seen sends the tenant straight to MainActivity. The manager test
        // below leaves it unset and lands on the intro slides.
        prefs.seenTutorial = true
        assertEquals(MainActivity::class.java.name, started(logIn("tenant@example.com", "tenant123")))
        assertEquals(PermissionHelper.UserType.Client, prefs.userType)
        // After login, the tenant's stored feature flags must include OneStepUnlock.
        assertTrue(prefs.getFeatureFlags().contains("OneStepUnlock"))
    }

    @Test
    fun managerSeesTheIntroSlidesOnFirstStart() {
        assertEquals(WelcomeIntroActivity::class.java.name, started(logIn("manager@example.com", "manager123")))
        assertTrue(PermissionHelper(app).has(PermissionHelper.Permission.ForceHoldOpen))
    }

    @Test
    fun installerPicksASiteBeforeTheApp() {
        prefs.seenTutorial = true
        // Installers land on site selection first.
        assertEquals(InstallerSiteSelectionActivity::class.java.name, started(logIn("installer@example.com", "installer123")))
        val selection = Robolectric.buildActivity(InstallerSiteSelectionActivity::class.java).setup().get()
        val list = selection.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter!!.itemCount == 2 }
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerViewAdapter<SESite>
        // Picks a site other than the one already in prefs.siteUUID, so the final check proves the
        // tap changed it.
        val row = adapter.items.indexOfFirst { it.uuid != prefs.siteUUID }
        // The holder is created with view type 1 and bound by hand at the chosen index instead of
        // being laid out.
        val holder = adapter.createViewHolder(list, 1)
        adapter.bindViewHolder(holder, row)
        holder.itemView.performClick()
        assertEquals(MainActivity::class.java.name, started(selection))
        assertEquals(adapter.items[row].uuid, prefs.siteUUID)
    }

    @Test
    fun wrongOrEmptyPasswordDoesNotSignIn() {
        // A wrong password brings up an alert with the server's message. An empty password is then
        // caught on the screen itself: a field error, no finish and no token.
        val activity = logIn("tenant@example.com", "wrong")
        assertEquals("Invalid email or password", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        val password = activity.findViewById<EditText>(R.id.password_edit_text)
        password.setText("")
        activity.findViewById<View>(R.id.login_btn).performClick()
        assertEquals(app.getString(R.string.enter_password), password.error)
        assertFalse(activity.isFinishing)
        assertTrue(prefs.token.isNullOrEmpty())
    }

    /** The fingerprint dialog on the login screen shows the sensor's answer (this machine has no sensor). */
    @Test
    fun fingerprintDialogShowsTheSensorsAnswer() {
        // No sign-in is needed. ENCRYPT is set before show, and running the pending transactions
        // makes the dialog's view exist before instructions is read.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val dialog = FingerprintDialogFragment().apply { purpose = FingerprintDialogFragment.Purpose.ENCRYPT }
        dialog.show(login.supportFragmentManager, "fingerprint")
        login.supportFragmentManager.executePendingTransactions()
        assertEquals("Fingerprint not available", dialog.requireView().findViewById<TextView>(R.id.instructions).text.toString())
    }

    @Test
    fun accountInTwoCompaniesLogsInToThePickedOne() {
        prefs.seenTutorial = true
        val activity = logIn("shared@example.com", "shared123")
        // The picker appears because this account is in two companies, and choosing Second Storage
        // must store company-2.
        pickCompany(activity.supportFragmentManager.findFragmentByTag(SelectCompanyDialogFragment.TAG) as SelectCompanyDialogFragment, "Second Storage")
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, started(activity))
        assertEquals("company-2", prefs.companyUUID)
    }
}
