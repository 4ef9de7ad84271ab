/*
 * Runs a single-screen form for creating a service user: text fields, a role picker, a zones
 * picker, an expiration date-time picker and a save button, all shown as rows of one RecyclerView
 * section. The `rows` list of string keys drives everything: the adapter callbacks map each
 * position to a key, `formItem` turns the key into a cell configuration, and `reloadRow` finds a
 * position by key. Typed text is collected in `userData`, while picker results come back through
 * `onActivityResult` or date-picker callbacks into separate fields. Every change re-runs
 * `isSaveEnabled`, and save builds a request from a copy of that state.
 */
package com.ixlatix.storagesmartentry.ui.users

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getDate
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.extensions.getTime
import com.ixlatix.storagesmartentry.extensions.hideKeyboard
import com.ixlatix.storagesmartentry.extensions.isValidEmail
import com.ixlatix.storagesmartentry.extensions.putList
import com.ixlatix.storagesmartentry.extensions.setTime
import com.ixlatix.storagesmartentry.extensions.toDateTimeString
import com.ixlatix.storagesmartentry.extensions.toServerDateString
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import com.ixlatix.storagesmartentry.models.CountryCode
import com.ixlatix.storagesmartentry.models.CountryCodeConfiguration
import com.ixlatix.storagesmartentry.models.CountryCodeTappedDelegate
import com.ixlatix.storagesmartentry.models.FormItem
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.Role
import com.ixlatix.storagesmartentry.models.SEZone
import com.ixlatix.storagesmartentry.models.Validation
import com.ixlatix.storagesmartentry.ui.login.CountryCodeActivity
import com.ixlatix.storagesmartentry.ui.units.SelectItemActivity
import com.ixlatix.storagesmartentry.ui.units.SelectType
import com.ixlatix.storagesmartentry.views.ButtonCell
import com.ixlatix.storagesmartentry.views.ButtonTappedDelegate
import com.ixlatix.storagesmartentry.views.FormCell
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * Acts as the data source, form-cell delegate, country-code delegate and save-button delegate for
 * its own list, so all cell events come back to this one object.
 */
class CreateUserActivity : AppCompatActivity(), AdapterDataSource, CountryCodeTappedDelegate,
    ButtonTappedDelegate, FormCell.FormCellDelegate {

    /**
     * Ordered row keys; a key's index here is also its adapter position, because there is only one
     * section.
     */
    private var rows: List<String> = listOf()
    /**
     * Holds only free-text answers keyed by row key, written by `textDidChange`; picker answers
     * live in the fields below.
     */
    private var userData = JSONObject()
    private var selectedRole: Role? = null
    private var selectedZones: List<SEZone> = listOf()
    /**
     * Assigned in `setCountryCode` before `setAdapter`, so it is ready before any phone row can be
     * bound.
     */
    private lateinit var selectedCountryCode: CountryCode
    /**
     * Captured when the save row is bound and stays null until then; used to refresh the button's
     * enabled state from outside the adapter.
     */
    private var buttonCell: ButtonCell? = null
    internal var selectedExpirationDate: Date? = null

    // loading
    private var dialog: KProgressHUD? = null

    // RecyclerView
    private lateinit var adapter: SectionedAdapter
    private lateinit var recyclerView: RecyclerView

    // constants
    companion object {
        /**
         * Values 1 and 2 are view types for the adapter; values 5 and 6 are request codes for
         * `onActivityResult`.
         */
        const val FORM_CELL         = 1
        const val BUTTON_CELL       = 2
        const val SELECT_ITEM       = 5
        const val SELECT_COUNTRY_CODE = 6
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_user)

        // The extra carries an enum name; a missing extra falls back to `Service`, and an unknown
        // name makes `enumValueOf` throw.
        val createType = intent.getStringExtra("createType")?.let { enumValueOf<UserCreateType>(it) }
            ?: UserCreateType.Service
        // Rows and the country code must exist before the adapter is attached, because binding
        // reads both.
        setRows(createType)
        setViews()
        setCountryCode()
        setAdapter()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and empty results change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return

        if (requestCode == SELECT_ITEM) {
            // Both pickers share `SELECT_ITEM`, so the `selectType` extra on the result decides
            // whether it was a role or a zone pick.
            val selectEnum = enumValueOf<SelectType>(data.getStringExtra("selectType")!!)
            when (selectEnum) {
                SelectType.Role -> {
                    selectedRole = data.getParcelableExtra("selectedRole")
                    reloadRow("role")
                }
                SelectType.Zone -> {
                    // A null list becomes empty, which keeps save disabled.
                    selectedZones = data.getParcelableArrayListExtra<SEZone>("selectedZones")?.toList() ?: emptyList()
                    reloadRow("zones")
                }
                else -> {}
            }
        }
        if (requestCode == SELECT_COUNTRY_CODE) {
            // On a new country, the stored phone and country code are removed, because
            // `cleanPhoneNumber` strips a prefix the length of the selected dial code. Passing
            // null to `JSONObject.put` removes the key.
            data.getParcelableExtra<CountryCode>("selectedCountryCode")?.let {
                selectedCountryCode = it
                userData.put("phone", null)
                userData.put("countryCode", null)
                reloadRow("phone")
            }
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
    }

    private fun setCountryCode() {
        val pref = SharedPreferencesHelper(this)
        // Builds the starting country from the dial code and abbreviation saved in shared
        // preferences.
        selectedCountryCode = CountryCode("", pref.countryAbbreviation, pref.countryDialCode)
    }

    private fun setAdapter() {
        adapter = SectionedAdapter(this, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setRows(createType: UserCreateType) {
        rows = when (createType) {
            UserCreateType.Service -> listOf(
                "firstName", "lastName", "phone", "email", "role",
                "zones", "accessCode", "expiration", "save"
            )
        }
    }

    /**
     * Builds each row's configuration from current state and returns null for `save` and unknown
     * keys. Text rows read back from `userData`, so a rebound cell shows what was typed.
     */
    private fun formItem(row: String): FormItem? = when (row) {
        "firstName" -> FormItem(
            key = row, title = title(row), placeholder = title(row),
            inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS, text = userData.getOptionalString(row), required = true)
        "lastName" -> FormItem(
            key = row, title = title(row), placeholder = title(row),
            inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS, text = userData.getOptionalString(row), required = true)
        "phone" -> FormItem(
            key = row, title = title(row), placeholder = title(row),
            text = userData.getOptionalString(row), inputType = InputType.TYPE_CLASS_PHONE, required = false,
            countryCodeConfiguration = CountryCodeConfiguration(selectedCountryCode, this))
        "email" -> FormItem(
            key = row, title = title(row), placeholder = title(row),
            text = userData.getOptionalString(row), inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            required = false,
            validation = Validation({ text -> validateEmail(text) }, getString(R.string.invalid_email)))
        "accessCode" -> FormItem(
            key = row, title = title(row), placeholder = title(row),
            text = userData.getOptionalString(row), inputType = InputType.TYPE_CLASS_PHONE, required = true,
            validation = Validation({ text -> validateAccessCode(text) }, getString(R.string.access_code_invalid_length)),
            secure = false)
        "role" -> FormItem(
            key = row, title = title(row), text = selectedRole?.name,
            placeholder = title(row), required = true)
        "zones" -> FormItem(
            key = row, title = title(row),
            text = when {
                // No zones leaves the text null so the placeholder shows; one zone shows its name,
                // and three zones show `3` followed by the zones string.
                selectedZones.isEmpty() -> null
                selectedZones.size == 1 -> selectedZones.firstOrNull()?.name
                else -> "${selectedZones.size} ${getString(R.string.zones)}"
            },
            placeholder = title(row), required = true)
        "expiration" -> FormItem(
            key = row, title = title(row),
            text = selectedExpirationDate?.toDateTimeString(),
            placeholder = title(row), required = true)
        else -> null
    }

    /**
     * Unknown keys, including `save`, get an empty title.
     */
    private fun title(row: String): String = when (row) {
        "firstName"   -> getString(R.string.first_name)
        "lastName"    -> getString(R.string.last_name)
        "phone"       -> getString(R.string.phone)
        "email"       -> getString(R.string.email)
        "accessCode"  -> getString(R.string.access_code)
        "role"        -> getString(R.string.role)
        "zones"       -> getString(R.string.zones)
        "expiration"  -> getString(R.string.expiration)
        else          -> ""
    }

    /**
     * Lists only the free-text fields that must be filled; role, zones and expiration are checked
     * separately in `isSaveEnabled`.
     */
    private fun requiredRows() = listOf("firstName", "lastName", "accessCode")

    /**
     * A key not in `rows` does nothing; otherwise the row is redrawn and the save button
     * re-evaluated.
     */
    internal fun reloadRow(row: String) {
        val index = rows.indexOf(row)
        if (index != -1) {
            adapter.notifyItemChanged(index)
            buttonCell?.setEnabled(isSaveEnabled())
        }
    }

    /**
     * Save is enabled when all of these hold: each required text field has a non-space character,
     * any email is valid, any access code is 4 to 12 characters long, and a role, at least one
     * zone and an expiration are chosen.
     */
    private fun isSaveEnabled(): Boolean {
        var valid = true
        for (key in requiredRows()) {
            val value = userData.getOptionalString(key)
            // Spaces are stripped first, so a value of three spaces counts as empty.
            if (value == null || value.replace(" ", "") == "") valid = false
        }
        // The email is optional, but once entered it must pass validation.
        userData.getOptionalString("email")?.let { if (!validateEmail(it)) valid = false }
        userData.getOptionalString("accessCode")?.let { if (!validateAccessCode(it)) valid = false }
        if (selectedRole == null) valid = false
        if (selectedZones.isEmpty()) valid = false
        if (selectedExpirationDate == null) valid = false
        return valid
    }

    private fun validateEmail(email: String) = email.isValidEmail()
    /**
     * The bounds are inclusive: `123` fails, `1234` passes and a 13-character code fails.
     */
    private fun validateAccessCode(code: String) = code.length in 4..12

    private fun selectRole() {
        val intent = Intent(this, SelectItemActivity::class.java)
        intent.putExtra("selectType", SelectType.Role.name)
        startActivityForResult(intent, SELECT_ITEM)
    }

    /**
     * Asks the shared picker for several zones at once.
     */
    private fun selectZones() {
        val intent = Intent(this, SelectItemActivity::class.java)
        intent.putExtra("selectType", SelectType.Zone.name)
        intent.putExtra("multiSelect", true)
        startActivityForResult(intent, SELECT_ITEM)
    }

    // --- Override AdapterDataSource ---
    override fun viewType(indexPath: IndexPath): Int = when (rows[indexPath.row]) {
        "save" -> BUTTON_CELL
        else   -> FORM_CELL
    }

    /**
     * The section argument is ignored, since there is only one section.
     */
    override fun numberOfRows(inSection: Int) = rows.size

    /**
     * Inflates the save button for `BUTTON_CELL` and a form cell for every other view type.
     */
    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        return if (viewType == BUTTON_CELL) {
            val view = layoutInflater.inflate(R.layout.button_cell, parent, false)
            ButtonCell(view, getString(R.string.save))
        } else {
            val view = layoutInflater.inflate(R.layout.form_cell, parent, false)
            FormCell(view)
        }
    }

    /**
     * Binds by row key. The save cell is kept in `buttonCell`; form cells are set up, and picker
     * rows are given tap handlers.
     */
    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val row = rows[indexPath.row]
        if (row == "save") {
            (holder as? ButtonCell)?.let { cell ->
                buttonCell = cell
                cell.delegate = this
                cell.setEnabled(isSaveEnabled())
            }
        } else {
            (holder as? FormCell)?.apply {
                // The delegate is detached while `setup` fills the cell, so changes made during
                // binding do not reach this activity's callbacks. It is reattached at the end.
                delegate = null
                formItem(row)?.let { setup(it) }
                when (row) {
                    "role" -> {
                        // Not focusable, so a tap opens the picker instead of the keyboard; the
                        // same applies to the zones and expiration rows below.
                        editText.isFocusable = false
                        editText.setOnClickListener { selectRole() }
                    }
                    "zones" -> {
                        editText.isFocusable = false
                        editText.setOnClickListener { selectZones() }
                    }
                    "expiration" -> {
                        editText.isFocusable = false
                        editText.setOnClickListener {
                            // The minimum date is now and there is no maximum; the result is saved
                            // and the row reloaded.
                            selectDate(selectedExpirationDate, Date(), null) { date ->
                                selectedExpirationDate = date
                                reloadRow(row)
                            }
                        }
                    }
                }
                delegate = this@CreateUserActivity
            }
        }
    }

    /**
     * Drops the first N characters, where N is the dial code's length, then removes brackets,
     * dashes and spaces. With dial code `+44` (3 characters), `+44 (20) 1234-5678` becomes
     * `2012345678`.
     */
    private fun cleanPhoneNumber(phoneNumber: String): String {
        val dialLength = selectedCountryCode.dial_code.length
        return phoneNumber
            .removeRange(0, dialLength)
            .replace("(", "")
            .replace(")", "")
            .replace("-", "")
            .replace(" ", "")
    }

    // --- CountryCodeTappedDelegate ---
    override fun countryCodeTapped() {
        // Passes `setPreferences` as false to the country picker, whose result comes back under
        // `SELECT_COUNTRY_CODE`.
        val intent = Intent(this, CountryCodeActivity::class.java)
        intent.putExtra("setPreferences", false)
        startActivityForResult(intent, SELECT_COUNTRY_CODE)
    }

    // --- ButtonTappedDelegate ---
    override fun buttonTapped() {
        // The request is built on a copy of userData, so the form keeps the phone as typed if the
        // request fails and save is tapped again.
        val userData = JSONObject(this.userData.toString())
        // Adds the company from preferences and fixes `dailyAccessCodes` to false; neither is a
        // form field.
        userData.put("companyUUID", SharedPreferencesHelper(this).companyUUID)
        userData.put("dailyAccessCodes", false)

        userData.getOptionalString("phone")?.let { phone ->
            val cleaned = phone.replace(" ", "").replace("+", "")
            // A phone holding only the dial code counts as empty. With dial code `+1`, the input
            // `+1 ` reduces to `1`, which matches, so the phone is removed.
            if (cleaned == selectedCountryCode.dial_code.replace("+", "")) {
                userData.put("phone", null)
            } else {
                // Sends the local number without the dial code and sends the dial code separately,
                // always with one leading plus.
                userData.put("phone", cleanPhoneNumber(phone))
                val dial = selectedCountryCode.dial_code.replace("+", "")
                userData.put("countryCode", "+$dial")
            }
        }
        // The `!!` is reached only from the save button, and `isSaveEnabled` requires an
        // expiration date before enabling it.
        userData.put("expiration", selectedExpirationDate!!.toServerDateString())
        // An unset role is sent as an empty string.
        userData.put("roleUUID", selectedRole?.uuid ?: "")
        // Sends the chosen zones as a list of their UUIDs.
        userData.putList("zoneUUIDs", selectedZones.map { it.uuid })
        createUser(userData)
    }

    /**
     * Shows a date dialog and then a time dialog, then calls `completion` with the combined value.
     * The clear button, or a missing date or time, yields null.
     */
    private fun selectDate(currentDate: Date?, minDate: Date? = null, maxDate: Date? = null, completion: (Date?) -> Unit) {
        hideKeyboard()
        val calendar = Calendar.getInstance()
        // Opens on the current value, or on today if nothing is chosen yet.
        calendar.time = currentDate ?: Date()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DATE)

        val dateDialog = DatePickerDialog(
            this,
            { view, _, _, _ ->
                val date = view.getDate()
                // The date is read from the dialog view, and the time step runs only after a date
                // is picked.
                selectTime { time ->
                    if (date != null && time != null) completion(date.setTime(time))
                    else completion(null)
                }
            },
            year, month, day
        )
        // The neutral button clears the value by reporting null.
        dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear)) { _, _ -> completion(null) }
        minDate?.let { dateDialog.datePicker.minDate = it.time }
        maxDate?.let { dateDialog.datePicker.maxDate = it.time }
        dateDialog.show()
    }

    /**
     * Starts at the current hour and minute in 12-hour mode; the final false disables the 24-hour
     * view.
     */
    private fun selectTime(completion: (Date?) -> Unit) {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val timeDialog = TimePickerDialog(
            this,
            { view, _, _ -> completion(view.getTime()) },
            hour, minute, false
        )
        timeDialog.show()
    }

    // --- FormCellDelegate ---
    override fun requiredFieldDidChange() {
        // Re-evaluates save whenever a cell reports a change in a required field.
        buttonCell?.setEnabled(isSaveEnabled())
    }

    /**
     * Stores text only for these keys and ignores any others. Only an email change re-evaluates
     * save here.
     */
    override fun textDidChange(key: String, value: String?) {
        when (key) {
            "firstName", "lastName", "phone", "accessCode" -> userData.put(key, value)
            "email" -> { userData.put(key, value); buttonCell?.setEnabled(isSaveEnabled()) }
        }
    }

    // --- KProgressHUD loading ---
    private fun showLoading() {
        // The dialog cannot be cancelled, so the form stays blocked until the request returns.
        dialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .setBackgroundColor(getMainColor(this))
            .show()
    }

    fun hideLoading() {
        // Posts the dismissal to the UI thread, so it works from whatever thread calls it.
        runOnUiThread { dialog?.dismiss() }
    }

    /**
     * Shows the loading dialog and sends the request. On error it shows an error dialog and leaves
     * the form filled for retry; on success it closes the screen.
     */
    private fun createUser(userData: JSONObject) {
        showLoading()
        ApiClient(this).userServiceAccountCreate(userData) { error ->
            hideLoading()
            if (error != null) {
                errorDialog(error)
            } else {
                finish()
            }
        }
    }
    /**
     * The whole form is one section.
     */
    override fun numberOfSections() = 1
}
