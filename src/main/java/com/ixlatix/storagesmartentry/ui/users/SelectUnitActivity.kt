/*
 * Lets the user pick one or more storage units and share access to them, either with a person
 * identified by phone and country code or with the site. Units come from the local database as
 * LiveData observed in fetchData and are shown as ClientUnitCell rows. Each tap toggles the unit's
 * uuid in selectedUnitUUIDs, which both bindData and the next button's enabled state read.
 * Pressing next routes by shareType: a user share first picks a duration and then asks for
 * confirmation, while a site share goes straight to confirmation. In demo mode the share is
 * written locally instead of being sent through ApiClient, and every successful path ends by
 * starting MainActivity.
 */
package com.ixlatix.storagesmartentry.ui.users

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.sqlite.db.SimpleSQLiteQuery
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.extensions.addingDays
import com.ixlatix.storagesmartentry.extensions.getDrawableHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.views.ActionSheetDialog
import com.ixlatix.storagesmartentry.views.ActionSheetDialogAction
import com.ixlatix.storagesmartentry.views.ClientUnitCell
import java.util.Date

/**
 * The activity is passed into its own adapter as both the row click listener and the row binder,
 * so selection state and row drawing stay in this class.
 */
class SelectUnitActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<SEUnitandDevices>,
    DataBinder<SEUnitandDevices> {

    private lateinit var adapter: RecyclerViewAdapter<SEUnitandDevices>
    private lateinit var nextButton: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds the uuids in the order they were tapped, and the contains check in onItemClick keeps
     * out duplicates. The share methods receive this same list object, not a copy.
     */
    private val selectedUnitUUIDs = mutableListOf<String>()

    /**
     * Stays empty when the intent has no "phone" extra, and is sent as is to createShares or
     * stored on the demo user.
     */
    var phone: String = ""
    private var countryCode: String = ""
    var shareType = ShareType.User

    enum class ShareType {
        User,
        Site,
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_unit)

        // Every extra is optional, and a missing one leaves its field at the default declared
        // above.
        intent.getStringExtra("phone")?.let {
            phone = it
        }

        intent.getStringExtra("countryCode")?.let {
            countryCode = it
        }

        // valueOf needs the exact constant name, "User" or "Site"; any other string makes it throw
        // IllegalArgumentException.
        intent.getStringExtra("shareType")?.let {
            shareType = ShareType.valueOf(it)
        }

        // Must run before setButtonEnabled and the click listener, because nextButton is lateinit
        // and is assigned only inside setViews.
        setViews()

        setButtonEnabled(false)

        nextButton.setOnClickListener {
            nextTapped()
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        nextButton = findViewById(R.id.next_btn)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Starts with no items; fetchData fills it later through setItems each time the observed
        // LiveData emits.
        adapter = RecyclerViewAdapter(mutableListOf(), this, R.layout.client_unit_cell, this).apply {
            setSharing(true)
        }
        recyclerView.adapter = adapter

        fetchData()
    }

    /**
     * Toggles membership of the tapped unit. For example, tapping A, then B, then A again leaves
     * [B], and next stays enabled while the list is non-empty. The position argument is not used.
     */
    override fun onItemClick(item: SEUnitandDevices, position: Int?) {
        if (selectedUnitUUIDs.contains(item.unit.uuid)) {
            selectedUnitUUIDs.remove(item.unit.uuid)
        } else {
            selectedUnitUUIDs.add(item.unit.uuid)
        }

        setButtonEnabled(selectedUnitUUIDs.isNotEmpty())

        // Rebinds every row so bindData can redraw each check mark from the updated list.
        adapter.notifyDataSetChanged()
    }

    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<SEUnitandDevices>, item: SEUnitandDevices, position: Int?) {
        val cell = holder.cell as? ClientUnitCell
        cell?.let {
            it.showData(item)
            // Hides the per-unit action controls so that a tap only selects or deselects the row.
            it.moreBtn.visibility = View.GONE
            it.button.visibility = View.GONE
            it.locateButton.visibility = View.GONE
            it.checkMark.visibility = if (selectedUnitUUIDs.contains(item.unit.uuid)) View.VISIBLE else View.GONE
        }
    }

    /**
     * Changes both the clickable state and the background, so the look always matches whether next
     * can be pressed.
     */
    private fun setButtonEnabled(enabled: Boolean) {
        nextButton.isEnabled = enabled
        if (enabled) {
            nextButton.background = getDrawableHelper(R.drawable.rounded_button)
        } else {
            nextButton.background = getDrawableHelper(R.drawable.rounded_button_disabled)
        }
    }

    private fun nextTapped() {
        when (shareType) {
            ShareType.User -> {
                shareDurationDialog(selectedUnitUUIDs)
            }
            ShareType.Site -> {
                shareWithSite(selectedUnitUUIDs)
            }
        }
    }

    /**
     * endDate is null only when the indefinite option is chosen. The dialog cannot be cancelled,
     * so only Yes or No closes it.
     */
    private fun shareWithUser(unitUUIDs: List<String>, endDate: Date? = null) {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.share_units))
            .setMessage(getString(R.string.share_access_confirm, getString(R.string.these_units)))
            .setPositiveButton(getString(R.string.yes)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                if (SharedPreferencesHelper(this).demoMode) {
                    createDemoShare(unitUUIDs, endDate)
                } else {
                    // The activity changes only when error is null; otherwise the user stays on
                    // this screen with the same selection.
                    ApiClient(this).createShares("", phone, countryCode, unitUUIDs, endDate) { error ->
                        if (error == null) {
                            // startActivity is posted with runOnUiThread so it runs on the main
                            // thread, whichever thread the callback arrives on.
                            runOnUiThread {
                                startActivity(Intent(this, MainActivity::class.java))
                            }
                        }
                    }
                }
            }
            .setNegativeButton(getString(R.string.no)) { _, _ ->

            }
            .create()
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun shareDurationDialog(unitUUIDs: List<String>) {
        val dialog = ActionSheetDialog(
            getString(R.string.share_unit),
            getString(R.string.select_duration)
        )
        // Date() is created when the action is tapped, so a one-day share ends 24 hours after that
        // tap, not after the screen opened.
        val oneDayAction = ActionSheetDialogAction(getString(R.string.one_day)) {
            shareWithUser(unitUUIDs, Date().addingDays(1))
        }
        val threeDayAction = ActionSheetDialogAction(getString(R.string.three_days)) {
            shareWithUser(unitUUIDs, Date().addingDays(3))
        }
        val oneWeekAction = ActionSheetDialogAction(getString(R.string.one_week)) {
            shareWithUser(unitUUIDs, Date().addingDays(7))
        }
        val foreverAction = ActionSheetDialogAction(getString(R.string.indefinitely)) {
            shareWithUser(unitUUIDs)
        }
        // Has no handler, so choosing it only closes the sheet without sharing.
        val cancelAction = ActionSheetDialogAction(getString(R.string.cancel))

        dialog.setActions(listOf(
            oneDayAction,
            threeDayAction,
            oneWeekAction,
            foreverAction,
            cancelAction
        ))
        dialog.show(supportFragmentManager, "shareDuration")
    }

    /**
     * Site shares take no end date, unlike user shares.
     */
    private fun shareWithSite(unitUUIDs: List<String>) {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.share_units))
            .setMessage(getString(R.string.share_access_facility_confirm, getString(R.string.these_units)))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                if (!SharedPreferencesHelper(this).demoMode) {
                    ApiClient(this).shareWithManager(unitUUIDs, callback = { error ->
                        if (error == null) {
                            runOnUiThread {
                                startActivity(Intent(this, MainActivity::class.java))
                            }
                        }
                    })
                } else {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.addFlags(0)
                    startActivity(intent)
                }
            }
            .setNegativeButton(getString(R.string.no)) { _, _ ->

            }
            .create()
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun fetchData() {
        // Demo mode reads units flagged demoMode through a raw query. A null LiveData from the
        // callback leaves the list empty.
        if (SharedPreferencesHelper(this).demoMode) {
            DatabaseHelper(this).unitsWithFilter(
                SimpleSQLiteQuery("SELECT * FROM units WHERE demoMode == 1")
            ) { unitsLD ->
                if (unitsLD != null) {
                    runOnUiThread {
                        // Observing with this activity as lifecycle owner ties updates to the
                        // screen's lifecycle, and each emission replaces the adapter's whole item
                        // list.
                        unitsLD.observe(this) {
                            adapter.setItems(it)
                        }
                    }
                }
            }
        } else {
            // Otherwise, only the units the stored user uuid may share are observed.
            runOnUiThread {
                AppDatabase.getAppDatabase(this).seUnitDao()
                    .observeSharableUnits(SharedPreferencesHelper(this).userUUID)
                    .observe(this) { units ->
                        units?.let {
                            adapter.setItems(it)
                        }
                    }
            }
        }
    }

    private fun createDemoShare(unitUUIDs: List<String>, endDate: Date?) {
        val user = SEUser()
        // Demo users are counted down from here so they never clash with real ones
        val demoUserIdStart = -10
        DatabaseHelper(this).getDemoModeUserCount { count ->
            user.phone = phone
            // The new user's id is the start value minus the current demo user count. For example,
            // with 2 existing demo users the id is -12, and the next user created gets -13.
            DatabaseHelper(this).createDemoShares(user, demoUserIdStart - count, unitUUIDs, endDate)
            runOnUiThread {
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
    }
}
