/*
 * Collects a phone number typed after the stored country dial code and starts sharing storage
 * units with that number. On create, the activity reads an optional unit id, binds the views and
 * loads the user whose id is stored in preferences as the owner. Every resume redraws the flag and
 * resets the field to the dial code. Next strips the dial code and formatting and refuses the
 * owner's own number. With a unit id, it asks for a duration and a confirmation, then creates the
 * share through the API or, in demo mode, stores a local user and share; without one, it hands off
 * to SelectUnitActivity.
 */
package com.ixlatix.storagesmartentry.ui.users

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEShare
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.extensions.addingDays
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.toServerDateString
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.models.CountryCode
import com.ixlatix.storagesmartentry.ui.login.CountryCodeActivity
import com.ixlatix.storagesmartentry.viewmodels.CountryCodeViewModel
import com.ixlatix.storagesmartentry.views.ActionSheetDialog
import com.ixlatix.storagesmartentry.views.ActionSheetDialogAction

import java.util.Date

class AddUserActivity : AppCompatActivity() {

    private lateinit var phoneEditText: EditText
    private lateinit var countryCodeLayout: LinearLayout
    private lateinit var flagImage: ImageView
    private lateinit var nextButton: TextView
    private lateinit var shareManagerText: TextView
    private lateinit var phoneLayout: RelativeLayout
    private lateinit var shareUnderline: View
    /**
     * Stays null until the database callback in setUser assigns it; while null, nextTapped only
     * shows the generic error.
     */
    private var owner: SEUser? = null
    /**
     * When present, the unit is already chosen, so nextTapped goes straight to the duration sheet
     * instead of SelectUnitActivity.
     */
    private var unitUUID: String? = null
    /**
     * Not reassigned in this class; it is only forwarded to SelectUnitActivity together with the
     * phone and dial code.
     */
    private var shareType = "User"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the extra is absent, unitUUID stays null and nextTapped takes the unit-selection
        // path.
        intent?.let {
            if (it.hasExtra("unitUUID")) {
                unitUUID = it.getStringExtra("unitUUID")
            }
        }

        setContentView(R.layout.activity_add_user)
        setViews()
        setUser()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a dial code picked in CountryCodeActivity shows up on return;
        // it also replaces anything already typed with the bare dial code.
        setUpCountryCodeView()
    }

    private fun setUser() {
        DatabaseHelper(this).fetchUser(SharedPreferencesHelper(this).getUserUUID()) {
            it?.let { user ->
                owner = user
            }
        }
    }

    private fun setViews() {
        phoneEditText = findViewById(R.id.phone_edit_text)
        phoneEditText.addTextChangedListener(PhoneNumberTextWatcher(this))
        countryCodeLayout = findViewById(R.id.country_code_layout)
        flagImage = findViewById(R.id.flag_image)
        nextButton = findViewById(R.id.next_btn)
        shareManagerText = findViewById(R.id.manager_share)
        phoneLayout = findViewById(R.id.phone_layout)

        nextButton.setOnClickListener { nextTapped() }
        countryCodeLayout.setOnClickListener { countryCodeTapped() }
        shareManagerText.setOnClickListener { managerShareTapped() }

        shareUnderline = findViewById(R.id.share_underline)

        // The manager-share link and its underline are shown or hidden together.
        if (SiteHelper.allowManagerShares()) {
            shareManagerText.visibility = View.VISIBLE
            shareUnderline.visibility = View.VISIBLE
        } else {
            shareManagerText.visibility = View.GONE
            shareUnderline.visibility = View.GONE
        }
    }

    private fun setUpCountryCodeView() {
        val dialCode = SharedPreferencesHelper(this).getCountryDialCode()
        val abbreviation = SharedPreferencesHelper(this).getCountryAbbreviation()
        // Only the abbreviation and dial code feed the view model here, which is used solely for
        // the flag drawable.
        val countryCodeViewModel = CountryCodeViewModel(CountryCode("", abbreviation, dialCode), this)

        flagImage.setImageDrawable(countryCodeViewModel.getFlagImage())
        // This triggers PhoneNumberTextWatcher. The cursor is then moved to the end so typing
        // continues after the prefix.
        phoneEditText.setText(dialCode)
        phoneEditText.setSelection(phoneEditText.length())
    }

    private fun countryCodeTapped() {
        val intent = Intent(this, CountryCodeActivity::class.java)
        startActivity(intent)
    }

    private fun managerShareTapped() {
        val intent = Intent(this, SelectUnitActivity::class.java)
        // A site share carries no phone or dial code, unlike the user path in nextTapped.
        intent.putExtra("shareType", "Site")
        startActivity(intent)
    }

    private fun nextTapped() {
        try {
            owner?.let { owner ->
                val dialCode = SharedPreferencesHelper(this).getCountryDialCode()
                // Strip the dial code prefix and the formatting characters
                var userPhone = phoneEditText.text.toString()
                    .removeRange(0, dialCode.length)
                    .replace(" ", "").replace("(", "").replace(")", "").replace("-", "")

                debugLog("ADDUSER", "OWNER: ${owner.phone} USER: " + userPhone)

                // The field is cut by the dial code's length and then stripped of spaces,
                // parentheses and dashes, so "+1 (555) 123-4567" with dial code "+1" becomes
                // "5551234567". That string is compared exactly with owner.phone. Text shorter
                // than the dial code makes removeRange throw, and the catch below shows the
                // generic error.
                if (userPhone != owner.phone) {
                    unitUUID?.let {
                        shareDurationDialog(userPhone, dialCode, it)
                    } ?: run {
                        // The digits and the dial code are passed separately so the next screen
                        // can create the share after a unit is chosen.
                        val intent = Intent(this, SelectUnitActivity::class.java)
                        intent.putExtra("shareType", shareType)
                        intent.putExtra("phone", userPhone)
                        intent.putExtra("countryCode", dialCode)
                        startActivity(intent)
                    }
                } else {
                    basicDialog(getString(R.string.error), getString(R.string.cannot_share_with_self))
                }
            } ?: run {
                basicDialog(getString(R.string.error), getString(R.string.error_try_later))
            }
        } catch (e: Exception) {
            basicDialog(getString(R.string.error), getString(R.string.error_try_later))
        }
    }

    private fun shareWithUser(userPhone: String, dialCode: String, unitUUID: String, endDate: Date? = null) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.share_units))
            .setMessage(getString(R.string.share_access_confirm, getString(R.string.these_units)))
            .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                dialog.dismiss()
                // Demo mode makes no network call and writes the share straight to the local
                // database.
                if (SharedPreferencesHelper(this).getDemoMode()) {
                    createDemoShare(userPhone, unitUUID, endDate)
                } else {
                    ApiClient(this).createShares("", userPhone, dialCode, listOf(unitUUID), endDate) { error ->
                        if (error == null) {
                            // The callback's UI work is posted to the main thread. On success, the
                            // shares list is requested again and the screen closes without waiting
                            // for that request.
                            runOnUiThread {
                                ApiClient(this).sharesByUser()
                                finish()
                            }
                        } else {
                            runOnUiThread {
                                errorDialog(error)
                            }
                        }
                    }
                }
            }
            .setNegativeButton(getString(R.string.no)) { _, _ -> }
            .create()

        // Because the dialog is not cancelable, only Yes or No can close it.
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun createDemoShare(userPhone: String, unitUUID: String, endDate: Date?) {
        val user = SEUser()
        DatabaseHelper(this).getDemoModeUserCount {
            // Demo users get negative ids counting down from -10
            user.uuid = (-10 - it).toString()
            user.demoMode = true
            user.firstName = "Demo"
            user.lastName = "Share"
            user.phone = userPhone
            val share = SEShare()
            // Every demo share gets the same id, "-1". Its recipient matches the demo user's id,
            // so with a count of 3 both are "-13".
            share.uuid = "-1"
            share.recipientUUID = (-10 - it).toString()
            share.unitUUID = unitUUID
            // A null endDate stays null, the same value the "indefinitely" choice produces.
            share.endDate = endDate?.toServerDateString()
            DatabaseHelper(this).insertShare(share)
            DatabaseHelper(this).saveUser(user)
            // The activity closes only after both the share and the user have been written inside
            // the count callback.
            finish()
        }
    }

    private fun shareDurationDialog(userPhone: String, dialCode: String, unitUUID: String) {
        val sheet = ActionSheetDialog(getString(R.string.share_unit), getString(R.string.select_duration))
        // Each end date is counted from the moment the option is tapped, so "three days" means now
        // plus 3 days. "Indefinitely" passes no end date, and Cancel has no action.
        sheet.setActions(listOf(
            ActionSheetDialogAction(getString(R.string.one_day)) { shareWithUser(userPhone, dialCode, unitUUID, Date().addingDays(1)) },
            ActionSheetDialogAction(getString(R.string.three_days)) { shareWithUser(userPhone, dialCode, unitUUID, Date().addingDays(3)) },
            ActionSheetDialogAction(getString(R.string.one_week)) { shareWithUser(userPhone, dialCode, unitUUID, Date().addingDays(7)) },
            ActionSheetDialogAction(getString(R.string.indefinitely)) { shareWithUser(userPhone, dialCode, unitUUID) },
            ActionSheetDialogAction(getString(R.string.cancel))
        ))
        sheet.show(supportFragmentManager, "shareDuration")
    }

    private fun shareDurationDialog(unitUUID: String) {

    }

    /**
     * The class is inner so it can reach phoneEditText and reset it.
     */
    private inner class PhoneNumberTextWatcher(private val activity: Activity): TextWatcher {

        /**
         * Rewriting the Editable inside afterTextChanged fires this watcher again; the flag makes
         * that nested call return at once.
         */
        private var ignoreTextChanges = false

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

        override fun afterTextChanged(s: Editable?) {
            if (ignoreTextChanges) return
            val dialCode = SharedPreferencesHelper(activity).getCountryDialCode()
            // The length is read as 0 when s is null. Deleting into the prefix restores the full
            // dial code and puts the cursor after it. That setText call re-enters the watcher with
            // text exactly as long as the dial code, so it falls through to the formatting branch.
            if (s?.length ?: 0 < dialCode.length) {
                phoneEditText.setText(dialCode)
                phoneEditText.setSelection(dialCode.length)
            } else {
                // Below API 21 the text is left as typed, with no formatting applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ignoreTextChanges = true
                    s?.apply {
                        // Only the part after the dial code is formatted, using US rules. If
                        // formatNumber returns null, the text is left untouched. Otherwise it is
                        // rebuilt as the dial code followed by the formatted digits, whose spaces,
                        // parentheses and dashes nextTapped later removes.
                        PhoneNumberUtils.formatNumber(removePrefix(dialCode).toString(), "US")?.let {
                            clear()
                            append(dialCode)
                            append(it)
                        }
                    }
                    // Cleared after the rewrite so that later user edits are formatted again.
                    ignoreTextChanges = false
                }
            }

        }
    }
}
