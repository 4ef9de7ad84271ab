/*
 * Lets a user request a password reset by email or by phone number, following the login method
 * stored in SharedPreferencesHelper. onCreate binds the views, shows the layout for that method,
 * fills the phone field with the stored dial code and then any passed username. Next sends the
 * request through ApiClient, and the callback shows a company picker, an error dialog or a success
 * alert. Picking a company stores its UUID and sends the request again. Login method, dial code
 * and company UUID are read from preferences at each step, and the dialog field holds the progress
 * HUD between showLoading and hideLoading.
 */
package com.ixlatix.storagesmartentry.ui.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.sanitizedPhone
import com.ixlatix.storagesmartentry.flavorDefines.FlavorDefines
import com.ixlatix.storagesmartentry.helpers.LoginMethod
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import com.ixlatix.storagesmartentry.models.Company
import com.ixlatix.storagesmartentry.models.CountryCode
import com.ixlatix.storagesmartentry.viewmodels.CountryCodeViewModel

import org.json.JSONObject

/**
 * Implements CompanySelectedListener so the company picker can hand the chosen company back to
 * this activity.
 */
class ResetPasswordActivity : AppCompatActivity(), CompanySelectedListener {

    private lateinit var emailEditText: EditText
    private lateinit var phoneEditText: EditText
    private lateinit var countryCodeLayout: LinearLayout
    private lateinit var flagImage: ImageView
    private lateinit var nextButton: TextView
    private lateinit var loginMethodText: TextView
    private lateinit var needHelpText: TextView
    private lateinit var phoneLayout: RelativeLayout
    private lateinit var emailLayout: RelativeLayout
    /**
     * Holds the most recent HUD; showLoading replaces it and hideLoading dismisses whichever one
     * is current.
     */
    var dialog: KProgressHUD? = null

    /**
     * Request code that onActivityResult matches to tell that the country code screen has
     * returned.
     */
    private val COUNTRY_CODE_RESULT = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        setViews()
        setUpLoginView()
        setUpCountryCodeView()
        setListeners()
        // This runs after setListeners, so the phone watcher sees the username; in Phone mode it
        // replaces the dial code that setUpCountryCodeView just put in the field.
        intent?.let {
            val username = it.getStringExtra("username")
            if (SharedPreferencesHelper(this).loginMethod == LoginMethod.Email) {
                emailEditText.setText(username)
            } else {
                phoneEditText.setText(username)
            }
        }
    }

    private fun setViews() {
        emailEditText = findViewById(R.id.email_edit_text)
        phoneEditText = findViewById(R.id.phone_edit_text)
        countryCodeLayout = findViewById(R.id.country_code_layout)
        flagImage = findViewById(R.id.flag_image)
        nextButton = findViewById(R.id.next_btn)
        loginMethodText = findViewById(R.id.login_method)
        needHelpText = findViewById(R.id.need_help)
        phoneLayout = findViewById(R.id.phone_layout)
        emailLayout = findViewById(R.id.email_layout)
    }

    private fun setListeners() {
        loginMethodText.setOnClickListener {
            changeLoginMethod()
        }
        countryCodeLayout.setOnClickListener {
            countryCodeTapped()
        }
        needHelpText.setOnClickListener {
            showFaqs()
        }
        nextButton.setOnClickListener {
            nextTapped()
        }
        // Added after setUpCountryCodeView, so the first dial-code fill is not reformatted, but
        // every later edit is.
        phoneEditText.addTextChangedListener(PhoneNumberTextWatcher(this))
    }

    private fun setUpCountryCodeView() {
        val dialCode = SharedPreferencesHelper(this).countryDialCode
        val countryCode =
            SharedPreferencesHelper(this).countryAbbreviation
        // The view model is built only to get the flag drawable for the stored country; its first
        // argument is left empty.
        val viewModel = CountryCodeViewModel(CountryCode("", countryCode, dialCode), this)
        flagImage.setImageDrawable(viewModel.flagImage)
        // The dial code becomes a fixed prefix of the field; the watcher, nextTapped and
        // requestPhoneCall all assume the text starts with it.
        phoneEditText.setText(dialCode)
        // set cursor to end of text
        val currentPosition = phoneEditText.length()
        Selection.setSelection(phoneEditText.text, currentPosition)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode and data are ignored; both views are rebuilt from preferences, which also
        // resets the phone field to the dial code and drops any typed digits.
        if (requestCode == COUNTRY_CODE_RESULT) {
            setUpLoginView()
            setUpCountryCodeView()
        }
    }

    /**
     * Shows only the layout for the current method and labels the link with the other method,
     * which is the one a tap switches to.
     */
    private fun setUpLoginView() {
        val loginMethod = SharedPreferencesHelper(this).loginMethod
        when (loginMethod) {
            LoginMethod.Email -> {
                phoneLayout.visibility = View.GONE
                emailLayout.visibility = View.VISIBLE
                loginMethodText.text = getString(R.string.use_mobile_number)
            }
            LoginMethod.Phone -> {
                phoneLayout.visibility = View.VISIBLE
                emailLayout.visibility = View.GONE
                loginMethodText.text = getString(R.string.use_email)
            }
        }
    }

    private fun countryCodeTapped() {
        val intent = Intent(this, CountryCodeActivity::class.java)
        startActivityForResult(intent, COUNTRY_CODE_RESULT)
    }

    /**
     * Flips the stored method and refreshes the layouts; text already typed in either field is
     * kept.
     */
    private fun changeLoginMethod() {
        val prefs = SharedPreferencesHelper(this)
        val loginMethod = prefs.loginMethod
        when (loginMethod) {
            LoginMethod.Email -> {
                prefs.loginMethod = LoginMethod.Phone
            }
            LoginMethod.Phone -> {
                prefs.loginMethod = LoginMethod.Email
            }
        }
        setUpLoginView()
    }

    /**
     * Opens the flavor's support URL with ACTION_VIEW, so any app that handles the link can show
     * it.
     */
    private fun showFaqs() {
        val url = FlavorDefines.supportURL
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun nextTapped() {
        // The HUD is shown before the request and dismissed at the start of the resetPassword
        // callback.
        showLoading()

        when (SharedPreferencesHelper(this).loginMethod) {
            LoginMethod.Email -> {
                resetPassword(emailEditText.text.toString(), null, null)
            }
            LoginMethod.Phone -> {
                val countryCode = SharedPreferencesHelper(this).countryDialCode
                var phoneNum = phoneEditText.text.toString()
                val end = countryCode.length
                // The dial code is cut off by its length, not by matching it: with dial code "44"
                // and text "447700 900123" this leaves "7700 900123", which sanitizedPhone then
                // cleans.
                phoneNum = phoneNum.removeRange(0, end)
                phoneNum = sanitizedPhone(phoneNum)
                // Phone resets send no email and pass the dial code with a "+" prepended.
                resetPassword(null, phoneNum, "+" + countryCode)
            }
        }
    }

    /**
     * Strips the dial code the same way as nextTapped but sends it without "+", and sends the
     * email field's text as well; error code 48 shows the no-phone-number dialog, and success
     * closes the activity.
     */
    private fun requestPhoneCall() {
        val email = emailEditText.text.toString()
        val countryCode = SharedPreferencesHelper(this).countryDialCode
        var phoneNumber = phoneEditText.text.toString()
        val end = countryCode.length
        phoneNumber = phoneNumber.removeRange(0, end)
        phoneNumber = sanitizedPhone(phoneNumber)
        ApiClient(this).resetPinPhone(email, phoneNumber, countryCode) { error, dataString ->
            runOnUiThread {
                error?.let {
                    if (error.code == 48) {
                        noPhoneNumberDialog()
                    } else {
                        errorDialog(error)
                    }
                } ?: run {
                    // No Error
                    finish()
                }
            }
        }
    }

    private fun noPhoneNumberDialog() {
        val builder = AlertDialog.Builder(this)
        // The OK button only dismisses the dialog.
        builder.setMessage(R.string.no_phone_number)
            .setPositiveButton(R.string.ok) { dialog, id ->
            }

        builder.create()
            .show()
    }

    private fun resetPassword(email: String?, phoneNumber: String?, countryCode: String?) {
        ApiClient(this).resetPassword(email, phoneNumber, countryCode) { error, dataString ->
            hideLoading()
            error?.let {
                when (error.code) {
                    103 -> {
                        // Code 103 hands the raw response to showCompanyPicker, which does its own
                        // UI work on the main thread.
                        showCompanyPicker(dataString)
                    }
                    8 -> {
                        runOnUiThread {
                            errorDialog(error)
                        }
                        // After error 8 the stored company goes back to the flavor default, so the
                        // next attempt starts from it.
                        SharedPreferencesHelper(this).setCompanyUUID(
                            FlavorDefines.defaultCompanyUUID
                        )
                    }
                    else -> {
                        runOnUiThread {
                            errorDialog(error)
                        }
                        debugLog(LoginActivity.TAG, "Unhandled Error ${error.code}")
                    }
                }

            } ?: run {
                runOnUiThread {
                    showSuccessAlert()
                }
            }
        }
    }

    private fun showSuccessAlert() {
        // The message matches the method used: check email or check messages.
        val message = when (SharedPreferencesHelper(this).loginMethod) {
            LoginMethod.Email -> {
                getString(R.string.check_email_password_reset)
            }
            LoginMethod.Phone -> {
                getString(R.string.check_messages_password_reset)
            }
        }

        val defaultCompanyUUID = FlavorDefines.defaultCompanyUUID
        // The "sent" title is used only when the flavor's default company UUID is "22"; every
        // other flavor gets "success".
        var title = if (defaultCompanyUUID == "22") {
            getString(R.string.sent)
        } else {
            getString(R.string.success)
        }

        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, id ->
                finish()
            }
        // The neutral button asks for a PIN by phone; the alert closes, and the activity finishes
        // only if that request succeeds.
        builder.setNeutralButton(R.string.request_pin_phone) { dialog, id ->
            requestPhoneCall()
        }
        builder.create()
            .show()
    }

    /**
     * Reads data.CompanyUUIDs, or data.CompanyIds when that key is absent, treating each key as
     * the id and its value as the name, e.g. {"data":{"CompanyUUIDs":{"abc":"North"}}} gives
     * Company("North", "abc"). Any failure, including a null rawJSON through !!, is caught and
     * logged, and no picker appears.
     */
    private fun showCompanyPicker(rawJSON: String?) {
        try {
            val companyList: MutableList<Company> = ArrayList()
            val jsonObj = JSONObject(rawJSON!!)
            val data = jsonObj.getJSONObject("data")

            val companyIdDict = if (data.has("CompanyUUIDs")) {
                data.getJSONObject("CompanyUUIDs")
            } else {
                data.getJSONObject("CompanyIds")
            }
            val companyIdDictIterator = companyIdDict.keys()
            while (companyIdDictIterator.hasNext()) {
                val companyID = companyIdDictIterator.next()
                val companyName = companyIdDict.getString(companyID)
                val company = Company(companyName, companyID)
                companyList.add(company)
            }
            runOnUiThread {
                val picker = SelectCompanyDialogFragment()
                picker.companies = ArrayList(companyList)
                // Setting the listener to this activity routes the user's choice to
                // companySelected.
                picker.listener = this
                picker.show(supportFragmentManager, "dialog")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception", e)
        }
    }

    // Implement CompanySelectedListener
    override fun companySelected(company: Company) {
        // The UUID is stored before nextTapped rereads the fields and resends the same input.
        SharedPreferencesHelper(this).setCompanyUUID(company.uuid)
        nextTapped()
    }

    private fun showLoading() {
        runOnUiThread {
            // Each call builds a new HUD that the user cannot cancel; it stays up until
            // hideLoading dismisses it.
            dialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .setBackgroundColor(getMainColor(this))
            dialog?.show()
        }
    }

    private fun hideLoading() {
        runOnUiThread {
            dialog?.dismiss()
        }
    }

    companion object {
        val TAG: String = ResetPasswordActivity::class.java.simpleName
    }

    private inner class PhoneNumberTextWatcher(val activity: Activity) : TextWatcher {
        /**
         * Set while the watcher rewrites the Editable, because those edits call afterTextChanged
         * again.
         */
        private var ignoreTextChanges = false
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            if (ignoreTextChanges) {
                return
            }

            val countryCode = SharedPreferencesHelper(activity).countryDialCode
            val editableLength = editable?.length ?: 0
            // Deleting into the dial code restores it, e.g. dial code "44" with text "4" resets to
            // "44" and moves the cursor to the end.
            if (editableLength < countryCode.length) {
                phoneEditText.setText(countryCode)
                phoneEditText.setSelection(countryCode.length)
                return
            }
            // Below API 21 the text is left unformatted after the prefix check.
            val isOlderAndroidVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
            if (isOlderAndroidVersion) {
                return
            }
            ignoreTextChanges = true
            if (editable != null) {
                // The dial code is removed only if the text starts with it, and the rest is always
                // formatted with US rules, so "1" plus "5551234567" becomes "1(555) 123-4567".
                val str = editable.toString().removePrefix(countryCode)
                val formatted = PhoneNumberUtils.formatNumber(str, "US")
                // formatNumber returns null when it cannot format the input; the text is then left
                // as typed.
                if (formatted != null) {
                    editable.clear()
                    editable.append(countryCode)
                    editable.append(formatted)
                }
            }
            // Cleared so that the user's next edit is processed again.
            ignoreTextChanges = false
        }

    }
}
