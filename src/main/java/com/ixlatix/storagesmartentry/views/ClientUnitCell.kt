/*
 * Renders one row of a unit list, either a storage unit with its devices or a single lock device,
 * and wires the row's buttons to unlock, remote unlock, hold and locate actions. After inflation
 * binds the child views and caches the user's UUID and two permissions, showData picks the display
 * path by item type. Unit rows split on whether the user is a client: clients get the locate
 * button, while managers get price, size, hold and tenant name. The tenant name is filled in later
 * from a database callback. Locate chooses between the self-locate API and the general locate API,
 * and both report back through a dialog built on the UI thread.
 */
package com.ixlatix.storagesmartentry.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.extensions.getColorHelper
import com.ixlatix.storagesmartentry.extensions.getDrawableHelper
import com.ixlatix.storagesmartentry.helpers.FeatureFlagHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.ui.errors.ErrorDetailActivity
import com.ixlatix.storagesmartentry.viewmodels.ClientUnitViewModel
import com.ixlatix.storagesmartentry.viewmodels.ManagerUnitViewModel
import com.ixlatix.storagesmartentry.viewmodels.PersistedNokeDeviceViewModel
import com.ixlatix.storagesmartentry.viewmodels.SEHoldViewModel

import org.jetbrains.anko.runOnUiThread

class ClientUnitCell : LinearLayout, RecyclerViewCell<Any> {
    /**
     * When true, client unit rows remove the unlock button entirely with GONE, overriding whatever
     * shouldShowUnlock decided.
     */
    var sharing = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    lateinit var name: TextView
    lateinit var detail: TextView
    lateinit var tenantDetail: TextView
    lateinit var icon: ImageView
    lateinit var button: ConnectionStateButton
    lateinit var managerView: LinearLayout
    lateinit var price: TextView
    lateinit var size: TextView
    lateinit var offline: TextView
    lateinit var syncIcon: SyncIcon
    lateinit var moreBtn: ImageView
    lateinit var checkMark: ImageView
    lateinit var holdButton: Button
    lateinit var locateButton: Button
    lateinit var accessory: ImageView

    /**
     * Filled once at inflation with whichever of OpenManagerShares and InstallerAccount the user
     * holds, then handed to the unlock-visibility check for each unit row.
     */
    private val permissions: MutableList<PermissionHelper.Permission> = mutableListOf()
    /**
     * Read once at inflation, so rows shown later still compare against the value held when the
     * cell was created.
     */
    private var currentUserUUID: String = ""

    var delegate: ClientUnitCellDelegate? = null
    var remoteUnlockDelegate: RemoteUnlockDelegate? = null

    /**
     * Binds every lateinit view; showData must not run before this, or the first property access
     * throws UninitializedPropertyAccessException.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        name = findViewById(R.id.name_view)
        detail = findViewById(R.id.detail_view)
        tenantDetail = findViewById(R.id.tenant_detail)
        icon = findViewById(R.id.image_view)
        button = findViewById(R.id.unlock_btn)
        managerView = findViewById(R.id.manager_details)
        price = findViewById(R.id.price_text)
        size = findViewById(R.id.size_text)
        offline = findViewById(R.id.offline_text)
        syncIcon = findViewById(R.id.sync_icon)
        moreBtn = findViewById(R.id.btn_more)
        checkMark = findViewById(R.id.check_mark)
        holdButton = findViewById(R.id.hold_button)
        locateButton = findViewById(R.id.locate_btn)
        accessory = findViewById(R.id.accessory)

        currentUserUUID = SharedPreferencesHelper(context).userUUID
        if (PermissionHelper(context).has(PermissionHelper.Permission.OpenManagerShares))
            permissions.add(PermissionHelper.Permission.OpenManagerShares)
        if (PermissionHelper(context).has(PermissionHelper.Permission.InstallerAccount))
            permissions.add(PermissionHelper.Permission.InstallerAccount)
    }

    /**
     * Items that are neither type fall through the when and leave the row showing whatever it
     * displayed before.
     */
    override fun showData(item: Any) {
        when (item) {
            is SEUnitandDevices -> {
                displayClientUnit(item)
            }
            is PersistedNokeDevice -> {
                displayDevice(item)
            }
        }
    }

    fun displayClientUnit(unit: SEUnitandDevices) {
        val vm = ClientUnitViewModel(unit, context)
        name.text = vm.name
        icon.setImageDrawable(vm.icon)
        button.setHardwareType(unit.unit.iconType)
        // The state is read from the first device at bind time; if the unit has no device, the
        // button keeps its previous state.
        val connectionState = unit.getFirstDevice(context)?.connectionState
        connectionState?.let {
            // Tenants with remote unlock see Noke One locks as available even when out of range
            if (SharedPreferencesHelper(context).hasOpenedEntry && unit.getFirstDevice(context)
                      ?.isNokeOne == true
            ) {
                // The forced Discovered state needs the flag plus the client role: a client with
                // the flag on sees Discovered even when the lock reports Disconnected, while a
                // manager in the same case sees the real Disconnected state.
                if (FeatureFlagHelper(context).has(FeatureFlagHelper.Feature.TenantRemoteUnlock)) {
                    if (PermissionHelper(context).isClient) {
                        button.setConnectionState(ConnectionState.Discovered.ordinal)
                    } else {
                        button.setConnectionState(connectionState.ordinal)
                    }
                } else {
                    button.setConnectionState(connectionState.ordinal)
                }
            } else {
                button.setConnectionState(connectionState.ordinal)
            }
        }

        // The device is looked up again at tap time, so the branch below uses the connection state
        // current when the user taps, not the one shown at bind time.
        button.setOnClickListener {
            unit.getFirstDevice(context)?.let {
                if (SharedPreferencesHelper(context).hasOpenedEntry && it.isNokeOne) {
                    if (FeatureFlagHelper(context).has(FeatureFlagHelper.Feature.TenantRemoteUnlock)) {
                        // Only a client tapping a Disconnected Noke One goes to the remote-unlock
                        // delegate; every other case, including a connected Noke One, falls
                        // through to the controller's clickUnlock.
                        if (PermissionHelper(context).isClient && it.connectionState == ConnectionState.Disconnected) {
                            remoteUnlockDelegate?.remoteUnlockTapped(it.mac, it.isNokeOne)
                            return@setOnClickListener
                        }
                    }
                }
                NokeDeviceController.getInstance(context).clickUnlock(it, context)
            }
        }


        // The installer-account input is always false for this row.
        if (vm.shouldShowUnlock(
                installerAccountEnabled = false,
                isSharedWithCurrentUser = unit.isSharedWithCurrentUser(
                  userUUID = currentUserUUID
                ),
                permissions = permissions,
                currentUserUUID = currentUserUUID
            )
        ) {
            button.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the button's layout space.
            button.visibility = View.INVISIBLE
        }

        if (PermissionHelper(context).isClient) {
            managerView.visibility = View.VISIBLE
            moreBtn.visibility = View.VISIBLE
            size.visibility = View.GONE
            price.visibility = View.GONE
            if (unit.unit.accessType == AccessType.Site) {
                detail.visibility = View.GONE
            } else {
                detail.visibility = View.VISIBLE
            }
            // This runs after the visibility check above, so sharing mode wins and the button is
            // GONE even when shouldShowUnlock returned true.
            if (sharing)
                button.visibility = View.GONE

            offline.text = vm.offlineString
            locateButton.visibility = vm.locateButtonVisibility
            locateButton.setOnClickListener {
                // Locate uses the first entry of the unit's device list, looked up at tap time; a
                // unit with no devices makes the tap do nothing.
                unit.devices.firstOrNull()?.let {
                    this.locateTapped(it.device)
                }
            }
        } else {
            // Manager rows always hide the more button and show the manager details block filled
            // in below.
            moreBtn.visibility = View.GONE
            managerView.visibility = View.VISIBLE
            displayManagerDetails(unit)
        }
    }

    fun displayManagerDetails(unit: SEUnitandDevices) {
        val vm = ManagerUnitViewModel(unit, context)

        icon.setBackgroundColor(vm.iconBackgroundColor)
        detail.text = vm.detail
        size.text = vm.size
        price.text = vm.price
        offline.text = vm.offlineString
        syncIcon.visibility = vm.syncVisibility

        // Comparing with true means only an explicit true shows the hold button; anything else
        // hides it.
        if (unit.canAddHold(context) == true) {
            val holdModel = SEHoldViewModel(context, unit.hold())

            val drawable: Drawable = holdButton.background
            // The tint uses SRC_ATOP on the button's existing background drawable, so the
            // drawable's shape is kept and only its colour changes.
            drawable.setColorFilter(context.getColorHelper(holdModel.backgroundColor), PorterDuff.Mode.SRC_ATOP)
            holdButton.text = holdModel.title

            holdButton.setOnClickListener {
                // The hold state and hold device are read again at tap time rather than captured
                // at bind time.
                delegate?.holdButtonTapped(unit.hold(), unit.getHoldDevice(context)?.uuid)
            }

            holdButton.visibility = View.VISIBLE
        } else {
            holdButton.visibility = View.GONE
        }

        // The user lookup completes through a callback, so the tenant name is set later on the UI
        // thread; until then the view keeps its previous visibility and text.
        DatabaseHelper(context).fetchUser(unit.unit.userUUID) { user ->
            context.runOnUiThread {
                if (user != null) {
                    tenantDetail.visibility = View.VISIBLE
                    tenantDetail.text = user.fullName
                } else {
                    tenantDetail.visibility = View.GONE
                }
            }
        }
    }

    fun displayDevice(device: PersistedNokeDevice) {
        val vm = PersistedNokeDeviceViewModel(device, context)
        name.text = vm.name
        detail.text = vm.mac
        icon.setImageDrawable(vm.icon)
        button.setHardwareType(device.hwType)

        // Only fobs get the more button.
        if (device.hwType == HardwareType.Fob) {
            moreBtn.visibility = View.VISIBLE
        } else {
            moreBtn.visibility = View.GONE
        }

        locateButton.visibility = vm.locateButtonVisibility

        // The displayed state is forced to Discovered for clients with remote unlock on an
        // opened-entry Noke One, but the click handler below still checks device.connectionState
        // to choose remote or local unlock.
        var connectionState = device.connectionState
        if (SharedPreferencesHelper(context).hasOpenedEntry && device.isNokeOne) {
            if (FeatureFlagHelper(context).has(FeatureFlagHelper.Feature.TenantRemoteUnlock)) {
                if (PermissionHelper(context).isClient) {
                    connectionState = ConnectionState.Discovered
                }
            }
        }

        button.setConnectionState(connectionState.ordinal)
        button.setOnClickListener {
            if (SharedPreferencesHelper(context).hasOpenedEntry && device.isNokeOne) {
                if (FeatureFlagHelper(context).has(FeatureFlagHelper.Feature.TenantRemoteUnlock)) {
                    if (PermissionHelper(context).isClient && device.connectionState == ConnectionState.Disconnected) {
                        remoteUnlockDelegate?.remoteUnlockTapped(device.mac, device.isNokeOne)
                        return@setOnClickListener
                    }
                }
            }
            NokeDeviceController.getInstance(context).clickUnlock(device, context)
        }

        locateButton.setOnClickListener {
            locateTapped(device)
        }
    }

    private fun locateTapped(device: PersistedNokeDevice) {
        // Demo mode always goes straight to the general locate call without checking ownership.
        if (SharedPreferencesHelper(context).demoMode) {
            locateLock(device.uuid)
        } else {
            // Local helper that calls the self-locate endpoint; as in locateLock, a null result
            // means success and a non-null error object means failure.
            fun displaySelfLockAlert() {
                ApiClient(context).selfLockLocate(device.uuid) {
                    if (it == null) {
                            // Inside the Anko runOnUiThread block the receiver is the Context, so
                            // this, getString and startActivity below refer to the Context rather
                            // than the cell.
                            context.runOnUiThread {
                                val alert = AlertDialog.Builder(this)
                                    .setTitle(R.string.locating_unit)
                                    .setMessage(R.string.unit_controller_beep)
                                    .setNegativeButton(R.string.ok) { _, _ -> }
                                    .create()

                            // A failure to show the dialog is logged instead of propagating.
                            try {
                                alert.show()
                            } catch (e: Exception) {
                                Log.e("DIALOG", "Bad Token Exception")
                            }
                        }
                    } else {
                        context.runOnUiThread {
                            val alert = AppCompatAlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setPositiveButton(R.string.ok) { _, _ -> }
                                .setMessage(it.message)
                                .create()

                            // The Details button is added only for errors that ask for it, and
                            // passes the error to ErrorDetailActivity under the extra key error.
                            if (it.shouldShowDetails()) {
                                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.details)) { _, _ ->
                                    val i = Intent(this, ErrorDetailActivity::class.java)
                                    i.putExtra("error", it)
                                    startActivity(i)
                                }
                            }

                            alert.show()
                        }
                    }
                }
            }

            // Units the user owns or that are shared with them use the self-locate call
            DatabaseHelper(context).fetchUnitByUUID(device.unitUUID) { unit ->
            DatabaseHelper(context).unitIsSharedWithUser(
                userUUID = SharedPreferencesHelper(context).userUUID,
                unitUUID = device.unitUUID,
            ) { sharedWithCurrentUser ->
                if (unit?.unit?.userUUID != SharedPreferencesHelper(context).userUUID && !sharedWithCurrentUser) {
                    // Worked case: when the unit's owner UUID differs from the current user and
                    // the share lookup returns false, the general locate call is used; a unit that
                    // is not found gives a null owner and so also takes this branch.
                    locateLock(device.uuid)
                } else {
                    displaySelfLockAlert()
                }
            }
            }
        }
    }

    /**
     * Sets the trailing icon and routes its taps to the delegate with this row's index path;
     * because the listener is replaced on every call, a recycled row reports its new position.
     */
    fun setAccessoryType(type: AccessoryType, indexPath: IndexPath, delegate: AccessoryTappedDelegate? = null) {
        when (type) {
            AccessoryType.Check -> {
                accessory.visibility = View.VISIBLE
                accessory.setImageDrawable(context.getDrawableHelper(R.drawable.ic_check_black_24dp))
            }
            AccessoryType.Info -> {
                accessory.visibility = View.VISIBLE
                accessory.setImageDrawable(context.getDrawableHelper(R.drawable.ic_baseline_info_24))
            }
            AccessoryType.None -> {
                accessory.visibility = View.GONE
            }
            else -> {}
        }
        // The listener is set for every type, including None; with no delegate the tap does
        // nothing.
        accessory.setOnClickListener {
            delegate?.accessoryTapped(indexPath)
        }
    }

    /**
     * Calls the general locate endpoint for the lock; the callback receives null on success, which
     * shows the beep notice, or an error shown in an error dialog with an optional Details button.
     */
    fun locateLock(uuid: String) {
        ApiClient(context).locateLock(uuid) {
            if (it == null) {
                context.runOnUiThread {
                    val alert = AlertDialog.Builder(this)
                        .setTitle(R.string.locating_unit)
                        .setMessage(R.string.unit_controller_beep)
                        .setNegativeButton(R.string.ok) { _, _ -> }
                        .create()

                    try {
                        alert.show()
                    } catch (e: Exception) {
                        Log.e("DIALOG", "Bad Token Exception")
                    }
                }
            } else {
                context.runOnUiThread {
                    val alert = AppCompatAlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setPositiveButton(R.string.ok) { _, _ -> }
                        .setMessage(it.message)
                        .create()

                    if (it.shouldShowDetails()) {
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.details)) { _, _ ->
                            val i = Intent(this, ErrorDetailActivity::class.java)
                            i.putExtra("error", it)
                            startActivity(i)
                        }
                    }

                    alert.show()
                }
            }
        }
    }
}
