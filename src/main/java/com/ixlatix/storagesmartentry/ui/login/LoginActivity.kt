/*
 * Signs a user in by email, or by phone number with a dial code, then routes to the tutorial,
 * installer site selection or the main screen. The login method and the country are kept in shared
 * preferences. setUpLoginView redraws the form from them after the method is toggled or the
 * country picker returns. An answer with code 103 opens a company picker, whose choice is saved
 * before the same login runs again. Code 8 shows the error and resets the saved company.
 */
package com.ixlatix.storagesmartentry.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getDataJSONFromServerJSONString
import com.ixlatix.storagesmartentry.extensions.sanitizedPhone
import com.ixlatix.storagesmartentry.flavorDefines.FlavorDefines
import com.ixlatix.storagesmartentry.helpers.LoginHelper
import com.ixlatix.storagesmartentry.helpers.LoginMethod
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.Company
import com.ixlatix.storagesmartentry.models.CountryCode
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.welcome.WelcomeIntroActivity
import com.ixlatix.storagesmartentry.viewmodels.CountryCodeViewModel

class LoginActivity : AppCompatActivity(), CompanySelectedListener {

    private lateinit var emailEditText: EditText
    private lateinit var phoneEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var flagImage: ImageView
    private lateinit var dialCodeText: TextView
    private lateinit var loginMethodText: TextView
    private lateinit var emailLayout: RelativeLayout
    private lateinit var phoneLayout: RelativeLayout
    /**
     * Progress HUD for the login request. It cannot be cancelled and is dismissed when the answer
     * arrives.
     */
    private var dialog: KProgressHUD? = null

    /**
     * Request code for the country picker; onActivityResult checks only this code.
     */
    private val COUNTRY_CODE_RESULT = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Notification taps open this screen also when a session is stored: go straight on.
        if (!SharedPreferencesHelper(this).token.isNullOrEmpty()) {
            proceed()
            return
        }
        setContentView(R.layout.activity_login)
        emailEditText = findViewById(R.id.email_edit_text)
        phoneEditText = findViewById(R.id.phone_edit_text)
        passwordEditText = findViewById(R.id.password_edit_text)
        flagImage = findViewById(R.id.flag_image)
        dialCodeText = findViewById(R.id.dial_code_tv)
        loginMethodText = findViewById(R.id.login_method)
        emailLayout = findViewById(R.id.email_layout)
        phoneLayout = findViewById(R.id.phone_layout)
        loginMethodText.setOnClickListener { changeLoginMethod() }
        findViewById<View>(R.id.country_code_layout).setOnClickListener {
            startActivityForResult(Intent(this, CountryCodeActivity::class.java), COUNTRY_CODE_RESULT)
        }
        findViewById<View>(R.id.forgot_password).setOnClickListener {
            startActivity(Intent(this, ResetPasswordActivity::class.java).putExtra("username", username()))
        }
        findViewById<View>(R.id.login_btn).setOnClickListener { loginTapped() }
        // Draws the form from the stored login method and country before the user types.
        setUpLoginView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result, cancelled or not, redraws the form from preferences, which is where the
        // country is read from.
        if (requestCode == COUNTRY_CODE_RESULT) {
            setUpLoginView()
        }
    }

    private fun setUpLoginView() {
        val prefs = SharedPreferencesHelper(this)
        val byEmail = prefs.loginMethod == LoginMethod.Email
        emailLayout.visibility = if (byEmail) View.VISIBLE else View.GONE
        phoneLayout.visibility = if (byEmail) View.GONE else View.VISIBLE
        loginMethodText.text = getString(if (byEmail) R.string.use_mobile_number else R.string.use_email)
        // The stored dial code is shown with a plus added; for example, a stored 44 appears as
        // +44.
        val dialCode = "+" + prefs.countryDialCode
        // The country name is passed empty; the view model is used here only for its flag
        // drawable.
        flagImage.setImageDrawable(CountryCodeViewModel(CountryCode("", prefs.countryAbbreviation, dialCode), this).flagImage)
        dialCodeText.text = dialCode
    }

    private fun changeLoginMethod() {
        val prefs = SharedPreferencesHelper(this)
        // Toggles between the two methods. The choice is kept in preferences, so it carries over
        // to later launches.
        prefs.loginMethod = if (prefs.loginMethod == LoginMethod.Email) LoginMethod.Phone else LoginMethod.Email
        setUpLoginView()
    }

    /**
     * An email is trimmed, while a phone number goes through sanitizedPhone.
     */
    private fun username(): String = when (SharedPreferencesHelper(this).loginMethod) {
        LoginMethod.Email -> emailEditText.text.toString().trim()
        LoginMethod.Phone -> sanitizedPhone(phoneEditText.text.toString())
    }

    private fun loginTapped() {
        val password = passwordEditText.text.toString()
        // When the password is empty, no request is made and the field is marked instead.
        if (password.isEmpty()) {
            passwordEditText.error = getString(R.string.enter_password)
            return
        }
        val prefs = SharedPreferencesHelper(this)
        val byEmail = prefs.loginMethod == LoginMethod.Email
        // Built anew on each attempt and kept in dialog so the callback can dismiss it.
        dialog = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false)
        dialog?.show()
        // Only one of the first two arguments carries the username. The other goes as an empty
        // string, and so does the dial code for email login.
        LoginHelper(this).login(
            if (byEmail) username() else "",
            if (byEmail) "" else username(),
            if (byEmail) "" else prefs.countryDialCode,
            password
        ) { error, body ->
            runOnUiThread {
                dialog?.dismiss()
                // Branches on the error code. No error proceeds, 103 asks for a company, 8 shows
                // the error and restores the flavor's default company, and any other code only
                // shows the error.
                when (error?.code) {
                    null -> proceed()
                    103 -> showCompanyPicker(body)
                    8 -> {
                        errorDialog(error)
                        prefs.setCompanyUUID(FlavorDefines.defaultCompanyUUID)
                    }
                    else -> errorDialog(error)
                }
            }
        }
    }

    /**
     * The server answers 103 when the account exists in several companies: data holds
     * "CompanyUUIDs" (or "CompanyIds") as {id: name}.
     */
    private fun showCompanyPicker(body: String?) {
        // With no body or no data object, no picker is shown and the screen stays as it is.
        val data = body?.getDataJSONFromServerJSONString() ?: return
        // CompanyUUIDs is tried before CompanyIds; when neither map is present, nothing happens.
        val ids = data.optJSONObject("CompanyUUIDs") ?: data.optJSONObject("CompanyIds") ?: return
        val picker = SelectCompanyDialogFragment()
        // Each key is an id and its value a name, passed as Company(value, key); for example,
        // {"a1":"North"} gives Company("North", "a1").
        ids.keys().forEach { picker.companies.add(Company(ids.getString(it), it)) }
        // The choice comes back through companySelected below.
        picker.listener = this
        picker.show(supportFragmentManager, SelectCompanyDialogFragment.TAG)
    }

    override fun companySelected(company: Company) {
        SharedPreferencesHelper(this).setCompanyUUID(company.uuid)
        // Logs in again with the form's current values, now that the chosen company is stored in
        // preferences.
        loginTapped()
    }

    private fun proceed() {
        // The first unmet step wins: the tutorial until it has been seen, then site selection when
        // the permission helper asks for it, otherwise the main screen.
        val next = when {
            !SharedPreferencesHelper(this).seenTutorial -> WelcomeIntroActivity::class.java
            PermissionHelper(this).shouldShowInstallerSiteSelection() -> InstallerSiteSelectionActivity::class.java
            else -> MainActivity::class.java
        }
        startActivity(Intent(this, next))
        // Finishing keeps the login screen out of the back stack.
        finish()
    }

    companion object {
        val TAG: String = LoginActivity::class.java.simpleName
    }
}
