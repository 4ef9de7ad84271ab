/*
 * Shows the account of the user whose UUID is in shared preferences, loading it from the local
 * database and turning it into a list of rows that a SectionedAdapter shows through the data
 * source and delegate callbacks below. Each row is known only by its localized title: viewType,
 * bindData, itemTapped, saveTapped and accessoryTapped all branch on that string. The user must be
 * loaded and the rows built before the adapter is attached, and setUser does these in that order.
 * Name edits go to the API and then the database, and the biometric switch runs a BiometricPrompt
 * whose result is kept as a shared preferences flag.
 */
package com.ixlatix.storagesmartentry.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.DetailObject
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.ui.more.AdvancedAccountSettingsActivity
import com.ixlatix.storagesmartentry.views.AccessoryTappedDelegate
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.DetailCell
import com.ixlatix.storagesmartentry.views.DetailCellDelegate
import com.ixlatix.storagesmartentry.views.NextCell
import com.ixlatix.storagesmartentry.views.SwitchCell
import java.util.concurrent.Executor

/**
 * Acts as the adapter's data source and as the delegate of its cells, so row count, cell types,
 * binding, taps, saves, switch changes and accessory taps all come back to this activity.
 */
class AccountActivity: AppCompatActivity(), AdapterDataSource, AdapterDelegate, DetailCellDelegate, SwitchCell.SwitchCellDelegate, AccessoryTappedDelegate {

    /**
     * Assigned only in the setUser callback; setRows and updateUser read it, so they must not run
     * before the fetch has returned a user.
     */
    private lateinit var user: SEUser

    private lateinit var recyclerView: RecyclerView

    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    /**
     * View type ids returned by viewType and mapped to cell classes in viewHolder; any other value
     * gets a DetailCell.
     */
    private var DETAIL_CELL = 0
    private var BASIC_CELL = 1
    private var SWITCH_CELL = 2

    /**
     * Display order of the list, indexed by indexPath.row; replaced in setRows and then grown by
     * inserts and appends.
     */
    private var rows = mutableListOf<DetailObject>()

    companion object {
        val TAG: String = AccountActivity::class.java.simpleName

        fun newInstance() = AccountActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        setViews()
        setUser()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 120 is the one itemTapped uses for advanced settings; when that screen
        // returns OK, its result data is passed on and this screen closes too.
        if (resultCode == Activity.RESULT_OK && requestCode == 120) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun setRows() {
        val spHelper = SharedPreferencesHelper(this)
        val userType = spHelper.userType.name.replace("_", "")
        val isClient = PermissionHelper(this).isClient()

        // Clients get four detail rows; everyone else gets a fifth row showing the role name from
        // shared preferences.
        if (isClient) {
            rows = mutableListOf(
                DetailObject(getString(R.string.first_name), true, user.firstName),
                DetailObject(getString(R.string.last_name), true, user.lastName),
                DetailObject(getString(R.string.email), false, user.email),
                DetailObject(getString(R.string.phone), false, user.phone, InputType.TYPE_CLASS_PHONE)
            )
        } else {
            rows = mutableListOf(
                DetailObject(getString(R.string.first_name), true, user.firstName),
                DetailObject(getString(R.string.last_name), true, user.lastName),
                DetailObject(getString(R.string.email), false, user.email),
                DetailObject(getString(R.string.phone), false, user.phone, InputType.TYPE_CLASS_PHONE),
                DetailObject(getString(R.string.role), false, SharedPreferencesHelper(this).roleName)
            )
        }

        // Index 4 falls right after the phone row: for a client it appends, for others it goes
        // before role, so [first, last, email, phone, role] becomes [first, last, email, phone,
        // biometric, role].
        if (canAuthenticate()) { rows.add(4, DetailObject(getString(R.string.enable_biometric_login), false, "")) }
        // Password changes are only offered when no external login URL is configured
        if (SharedPreferencesHelper(this).loginUrl == "") { rows.add(DetailObject(getString(R.string.change_password), false, "")) }
        // Always last; a client with biometrics and no login URL ends with seven rows: four
        // details, biometric, change password, advanced settings.
        rows.add(DetailObject(getString(R.string.advanced_settings), false, ""))
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val cell: RecyclerView.ViewHolder

        // Builds the holder for the type chosen by viewType, inflating without attaching to the
        // parent so the RecyclerView can attach it.
        if (viewType == SWITCH_CELL) {
            cell = SwitchCell(inflater.inflate(R.layout.switch_cell, parent, false))
        } else if (viewType == BASIC_CELL) {
            cell = NextCell(inflater.inflate(R.layout.next_cell, parent, false))
        } else {
            cell = DetailCell(inflater.inflate(R.layout.detail_cell, parent, false))
        }

        return cell
    }

    override fun viewType(indexPath: IndexPath): Int {
        val row = rows[indexPath.row]
        // The type comes from comparing titles, so a row's title must match the string resource
        // used in setRows for it to get a switch or next cell.
        return if (row.title == getString(R.string.enable_biometric_login)) {
            SWITCH_CELL
        } else if (row.title == getString(R.string.change_password) || row.title == getString(R.string.advanced_settings)) {
            BASIC_CELL
        } else {
            DETAIL_CELL
        }
    }

    /**
     * The section index is ignored, since numberOfSections always reports a single section.
     */
    override fun numberOfRows(inSection: Int): Int {
        return rows.size
    }

    private fun setUser() {
        // If no user is found, no rows are built and no adapter is set, so the list stays empty.
        DatabaseHelper(this).fetchUser(SharedPreferencesHelper(this).userUUID) { user ->
            user?.let {
                this.user = it

                setRows()
                // Attaching the adapter is a view change, so it is posted to the UI thread after
                // the rows exist.
                runOnUiThread { setupRecyclerView() }
            }
        }
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val row = rows[indexPath.row]

        when {
            row.title == getString(R.string.change_password) || row.title == getString(R.string.advanced_settings) -> {
                // Safe casts: a holder of another type is left unbound instead of throwing.
                val cell = holder as? NextCell
                cell?.textView?.text = rows[indexPath.row].title
            }
            row.title == getString(R.string.enable_biometric_login) -> {
                val cell = holder as? SwitchCell
                val switchRow = rows[indexPath.row]

                cell?.textView?.text = switchRow.title
                // The switch is drawn from the stored flag, so each notifyDataSetChanged after a
                // prompt redraws it with the latest result; the title is passed as the key for
                // switchValueChanged.
                cell?.setup(SharedPreferencesHelper(this).hasStoredPassword)
                cell?.setDelegate(this, switchRow.title)
            }
            else -> {
                val cell = holder as? DetailCell
                val detailRow = rows[indexPath.row]

                // Only phone and email get an info accessory, which calls back into
                // accessoryTapped; other detail rows get none and no delegate.
                if (detailRow.title == getString(R.string.phone) || detailRow.title == getString(R.string.email)) {
                    cell?.setAccessoryType(AccessoryType.Info, indexPath, this)
                } else {
                    cell?.setAccessoryType(AccessoryType.None, indexPath, null)
                }

                cell?.setup(rows[indexPath.row], this)
            }
        }
    }

    /**
     * Titles other than these two are ignored here; detail and switch rows handle their own input.
     */
    override fun itemTapped(indexPath: IndexPath) {
        val row = rows[indexPath.row]

        when (row.title) {
            getString(R.string.change_password) -> {
                val intent = Intent(this, ChangePasswordActivity::class.java)
                startActivity(intent)
            }
            getString(R.string.advanced_settings) -> {
                val intent = Intent(this, AdvancedAccountSettingsActivity::class.java)
                startActivityForResult(intent, 120)
            }
        }
    }

    /**
     * Only first and last name are sent on; saves from other rows are just logged.
     */
    override fun saveTapped(title: String, value: String) {
        when (title) {
            getString(R.string.first_name) -> updateUser(value, null)
            getString(R.string.last_name) -> updateUser(null, value)
        }

        debugLog(TAG, title)
        debugLog(TAG, value)
    }

    private fun setupRecyclerView() {
        // The activity is handed to the adapter twice in the constructor and again as its
        // delegate.
        val sectionedAdapter = SectionedAdapter(this, this)

        sectionedAdapter.setDelegate(this)
        recyclerView.adapter = sectionedAdapter
    }

    /**
     * Turning the switch on does not set the flag itself; only the prompt callbacks do. Turning it
     * off clears the flag at once.
     */
    override fun switchValueChanged(key: String, value: Boolean, indexPath: IndexPath) {
        debugLog("ACCOUNT", "SWITCH VALUE CHANGED. Key: $key Value: $value")

        if (value) {
            authenticate()
        } else {
            SharedPreferencesHelper(this).hasStoredPassword = false
        }
    }

    private fun authenticate() {
        executor = ContextCompat.getMainExecutor(this)
        // Callbacks run on the main executor, so each can rebind the list directly; success sets
        // the flag true, while an error or a rejected attempt sets it false.
        biometricPrompt = BiometricPrompt(this, executor, object: BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                SharedPreferencesHelper(applicationContext).hasStoredPassword = false
                recyclerView.adapter?.notifyDataSetChanged()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                SharedPreferencesHelper(applicationContext).hasStoredPassword = true
                recyclerView.adapter?.notifyDataSetChanged()
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()

                SharedPreferencesHelper(applicationContext).hasStoredPassword = false
                recyclerView.adapter?.notifyDataSetChanged()
            }
        })

        // The negative button text is needed because the prompt offers no device credential
        // fallback; the title joins two strings, e.g. "Log in for" plus the app name.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("${getString(R.string.log_in_for)} ${getString(R.string.app_name)}")
            .setSubtitle(getString(R.string.confirm_using_biometrics))
            .setNegativeButtonText(getString(R.string.cancel))
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    private fun canAuthenticate(): Boolean {
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, hides
        // the biometric row in setRows.
        return BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun updateUser(firstName: String?, lastName: String?) {
        // Null means "keep the current value". Saving the first name also sends the stored last
        // name, and the reverse. Accepted names are kept in the screen's user and the stored one.
        ApiClient(this).updateUser(firstName ?: user.firstName, lastName ?: user.lastName, null) {
            // A non-null callback value is shown as an error and the local user stays as it was;
            // e.g. saving last name "Smith" for first name "Ann" sends ("Ann", "Smith") and only
            // then changes lastName locally.
            if (it != null) errorDialog(it) else {
                firstName?.let { user.firstName = it }
                lastName?.let { user.lastName = it }
                DatabaseHelper(this).saveUser(user)
            }
        }
    }

    /**
     * A message with an OK button that only dismisses it.
     */
    private fun dialogWithMessage(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ ->

            }.create().show()
    }

    override fun numberOfSections() = 1

    /**
     * Phone and email are not saved from this screen; their info accessory only shows a message
     * about how to update them.
     */
    override fun accessoryTapped(indexPath: IndexPath) {
        val row = rows[indexPath.row]

        when (row.title) {
            getString(R.string.phone) -> {
                val message = getString(R.string.update_phone_message)
                dialogWithMessage(message)
            }
            getString(R.string.email) -> {
                val message = getString(R.string.update_email_message)
                dialogWithMessage(message)
            }
        }
    }
}
