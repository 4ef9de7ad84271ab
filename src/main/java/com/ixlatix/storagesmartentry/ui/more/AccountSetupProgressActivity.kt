/*
 * Shows the user's account setup steps as a list fetched from the server and lets them act on each
 * unfinished step. onResume and pull-to-refresh both call fetchProgress, which replaces rows and
 * redraws the list. The activity serves as the SectionedAdapter's data source and delegate, so the
 * row count, cell creation, binding and taps all come back to its own overrides. Tapping an
 * incomplete row or its accessory opens a dialog for that step type. Both the action button and
 * "do this later" end in setItemToComplete, which posts the change to the server and then flips
 * the local flag. UI work inside ApiClient callbacks is posted through runOnUiThread.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.AccountSetupProgressItem
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.UserAccountSetup
import com.ixlatix.storagesmartentry.ui.users.AddUserActivity
import com.ixlatix.storagesmartentry.views.AccessoryTappedDelegate
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.BasicCell

class AccountSetupProgressActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate, AccessoryTappedDelegate {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter
    private lateinit var swipeContainer: SwipeRefreshLayout
    /**
     * Empty until the first fetch returns, so the list shows no rows at first. A fetch replaces
     * the whole list, while setItemToComplete changes items in place.
     */
    private var rows = listOf<AccountSetupProgressItem>()
    /**
     * Holds the HUD shown by showLoading so hideLoading can dismiss it; the safe call skips the
     * dismiss while it is still null.
     */
    private var dialog: KProgressHUD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account_setup_progress)
        setViews()
        setAdapter()
        setListeners()
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume picks up server-side changes after returning from screens this
        // activity launched, such as AddUserActivity or notification settings.
        fetchProgress()
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        swipeContainer = findViewById(R.id.swipe_container)
    }

    private fun setAdapter() {
        // Passing the activity into the adapter routes section and row counts, cell creation,
        // binding and row taps to the overrides below.
        adapter = SectionedAdapter(this, this)
        adapter.setDelegate(this)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setListeners() {
        // The spinner is turned off inside fetchProgress, in its success branch.
        swipeContainer.setOnRefreshListener { fetchProgress() }
    }

    private fun enableNotificationsTapped(progressItem: AccountSetupProgressItem) {
        // If the system already allows notifications, the in-app settings screen is opened and the
        // step is marked done. Otherwise the user is sent to system settings and the step stays
        // open until they come back and tap it again.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            val intent = Intent(this, NotificationSettingsActivity::class.java)
            // The extra carries the result of isClient() from PermissionHelper.
            intent.putExtra("shouldEnableTenantNotifications", PermissionHelper(this).isClient())
            startActivity(intent)
            setItemToComplete(progressItem)
        } else {
            val intent = Intent()

            // Picks the settings screen by API level: on O and later, the public app-notification
            // action with EXTRA_APP_PACKAGE; on Lollipop through Nougat, the same action string
            // with package and uid extras; below that, the generic app details page addressed by a
            // package: URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", packageName)
                intent.putExtra("app_uid", applicationInfo.uid)
            } else {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse("package:$packageName")
            }

            startActivity(intent)
        }
    }

    private fun shareUnitTapped(progressItem: AccountSetupProgressItem) {
        // The step is marked complete right after launching the screen, without waiting for any
        // result from it.
        startActivity(Intent(this, AddUserActivity::class.java))
        setItemToComplete(progressItem)
    }

    private fun showLoading() {
        runOnUiThread {
            // Not cancellable, so the user cannot dismiss it while the site map request is
            // running.
            dialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .show()
        }
    }

    private fun hideLoading() {
        runOnUiThread { dialog?.dismiss() }
    }

    private fun fetchProgress() {
        // On error the old rows stay in place and only the error dialog appears.
        ApiClient(this).getUserAccountSetupStatus { error, rows ->
            if (error != null) {
                errorDialog(error)
            } else {
                runOnUiThread {
                    this.rows = rows
                    adapter.notifyDataSetChanged()
                    swipeContainer.isRefreshing = false
                }
            }
        }
    }

    private fun downloadSiteMap(progressItem: AccountSetupProgressItem) {
        showLoading()

        val client = ApiClient(this)
        client.getSiteMap { error, siteMap ->
            hideLoading()

            if (error != null) {
                errorDialog(error)
            } else {
                // Only a download that went through completes the step.
                setItemToComplete(progressItem)
                // After a successful fetch, this dialog is what the user sees.
                runOnUiThread { mapUnavailableDialog() }
            }
        }
    }

    private fun setItemToComplete(progressItem: AccountSetupProgressItem) {
        // The local flag changes only after the server accepts the update. On error the row keeps
        // its Info accessory and can be tapped again.
        ApiClient(this).updateUserAccountSetup(progressItem) { error ->
            if (error != null) {
                errorDialog(error)
            } else {
                runOnUiThread {
                    progressItem.complete = true
                    // indexOf looks up this item's position in the current rows, so only that one
                    // row is rebound.
                    adapter.notifyItemChanged(rows.indexOf(progressItem))
                }
            }
        }
    }

    override fun numberOfSections(): Int {
        // With one section, IndexPath.row indexes straight into rows.
        return 1
    }

    override fun numberOfRows(inSection: Int): Int {
        return rows.size
    }

    override fun viewHolder(
        viewType: Int,
        context: Context,
        parent: ViewGroup
    ): RecyclerView.ViewHolder {
        // Every row uses the same basic_cell layout, whatever the viewType.
        val view = layoutInflater.inflate(R.layout.basic_cell, parent, false)
        return BasicCell(view)
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        if (holder is BasicCell) {
            val row = rows[indexPath.row]
            // If setupItem() returns null, the text is set to null and the cell shows no label.
            holder.textView.text = row.setupItem()?.displayValue(this)
            // Complete steps get a check and open steps an info icon. Passing this routes
            // accessory taps to accessoryTapped.
            holder.setAccessoryType(if (row.complete) AccessoryType.Check else AccessoryType.Info, indexPath, this)
        }
    }

    override fun itemTapped(indexPath: IndexPath) {
        val item = rows[indexPath.row]

        // Completed steps ignore taps. Setup values other than these four fall through to the
        // empty else.
        if (!item.complete) {
            when (item.setupItem()) {
                UserAccountSetup.DownloadMap -> downloadMapDialog(item)
                UserAccountSetup.EnabledOneStep -> enableOneStepDialog(item)
                UserAccountSetup.SharedUnit -> shareUnitDialog(item)
                UserAccountSetup.SetupNotifications -> setupNotificationsDialog(item)
                else -> { /* Do nothing here */ }
            }
        }
    }

    override fun accessoryTapped(indexPath: IndexPath) {
        val item = rows[indexPath.row]

        // Uses the same dispatch as itemTapped, so tapping the info icon behaves exactly like
        // tapping the row.
        if (!item.complete) {
            when (item.setupItem()) {
                UserAccountSetup.DownloadMap -> downloadMapDialog(item)
                UserAccountSetup.EnabledOneStep -> enableOneStepDialog(item)
                UserAccountSetup.SharedUnit -> shareUnitDialog(item)
                UserAccountSetup.SetupNotifications -> setupNotificationsDialog(item)
                else -> { /* Do nothing here */ }
            }
        }
    }

    private fun setupNotificationsDialog(progressItem: AccountSetupProgressItem) {
        // The app name is substituted into the message format string.
        val message = getString(R.string.enable_notifications_message, getString(
            R.string.app_name))

        val alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.enable_notifications)
            .setMessage(message)
            .setPositiveButton(R.string.enable) { _, _ -> enableNotificationsTapped(progressItem) }
            .setNegativeButton(R.string.do_this_later) { _, _ -> setItemToComplete(progressItem) }
            .create()

        alertDialog.show()
    }

    private fun enableOneStepDialog(progressItem: AccountSetupProgressItem) {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.enable_one_touch)
            .setMessage(R.string.enable_one_touch_description)
            .setPositiveButton(R.string.enable) {_, _ ->
                SharedPreferencesHelper(this).setOneTouchEnabled(true)
                setItemToComplete(progressItem)
            }
            .setNegativeButton(R.string.do_this_later) {_, _ -> setItemToComplete(progressItem) }
            .create()

        alertDialog.show()
    }

    private fun downloadMapDialog(progressItem: AccountSetupProgressItem) {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.download_facility_map)
            .setMessage(R.string.map_not_downloaded)
            .setPositiveButton(R.string.download) {_, _ -> downloadSiteMap(progressItem) }
            .setNegativeButton(R.string.do_this_later) {_, _ -> setItemToComplete(progressItem) }
            .create()

        alertDialog.show()
    }

    private fun shareUnitDialog(progressItem: AccountSetupProgressItem) {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.share_unit)
            .setMessage(R.string.share_unit_description)
            .setPositiveButton(R.string.share) {_, _ -> shareUnitTapped(progressItem) }
            .setNegativeButton(R.string.do_this_later) {_, _ -> setItemToComplete(progressItem) }
            .create()

        alertDialog.show()
    }

    private fun mapUnavailableDialog() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.map_unavailable)
            .setMessage(R.string.map_unavailable_message)
            .setPositiveButton(R.string.ok) { _, _ -> }
            .create()

        alertDialog.show()
    }

}
