/*
 * Lists the QR locks stored in the local database and lets the user open one, discard them all,
 * leave, add another unit, or upload them all. A database observer keeps the list adapter in step
 * with stored locks. Uploading reads every stored lock, turns each into JSON and sends them in one
 * ApiClient.createLocks call. On success it clears the local table, requests the user's locks and
 * closes the screen. On error it shows a dialog and, for one error code, hands the reported failed
 * MAC values to the database helper. showLoading and hideLoading bracket the upload with a
 * progress overlay and a performance trace.
 */
package com.ixlatix.storagesmartentry.ui.qrscanner

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.QRLock
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getDataJSONFromServerJSONString
import com.ixlatix.storagesmartentry.extensions.getOptionalJsonArray
import com.ixlatix.storagesmartentry.extensions.map
import com.ixlatix.storagesmartentry.ui.more.ScanLockActivity

import org.json.JSONArray

class QRLocksActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<QRLock> {

    companion object {
        val TAG = QRLocksActivity::class.java.simpleName

    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter<QRLock>
    private lateinit var discardButton: TextView
    private lateinit var uploadButton: TextView
    private lateinit var laterButton: TextView
    private lateinit var addUnitButton: TextView
    /**
     * Comes from the "fromHome" extra and stays false when that extra is absent; it shows the
     * add-unit button and is passed on to ScanLockActivity.
     */
    private var fromHome = false
    /**
     * Both this and trace are set by showLoading; hideLoading uses null-safe calls, so calling it
     * first does nothing.
     */
    private var dialog: KProgressHUD? = null
    private var trace: Trace? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrlocks)

        if (intent != null && intent.hasExtra("fromHome")) {
            fromHome = intent.getBooleanExtra("fromHome", false)
        }

        // setViews must run before setObserver, because the observer writes to the lateinit
        // adapter, which would throw if it were not yet assigned.
        setViews()
        setObserver()
    }

    private fun setViews() {
        discardButton = findViewById(R.id.discard_button)
        uploadButton = findViewById(R.id.upload_button)
        laterButton = findViewById(R.id.later_button)
        recyclerView = findViewById(R.id.recycler_view)
        addUnitButton = findViewById(R.id.add_unit)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Starts empty; the database observer supplies the rows.
        adapter = RecyclerViewAdapter<QRLock>(listOf(), this, R.layout.smart_entry_cell)
        recyclerView.adapter = adapter

        addUnitButton.setOnClickListener { addUnit() }
        discardButton.setOnClickListener { discardTapped() }
        laterButton.setOnClickListener { laterTapped() }
        uploadButton.setOnClickListener { uploadTapped() }

        if (fromHome) {
            addUnitButton.visibility = View.VISIBLE
        }
    }

    private fun setObserver() {
        DatabaseHelper(this).observeAllQRLocks {
            // The helper's callback may arrive off the main thread, while LiveData.observe must be
            // called on the main thread.
            runOnUiThread {
                // A null LiveData is skipped; updates are tied to this activity's lifecycle, and
                // each update replaces the adapter's whole list.
                it?.observe(this, Observer {
                    debugLog(TAG, "LOCKS: ${it.size}")
                    adapter.setItems(it.toList())
                })
            }
        }
    }

    override fun onItemClick(item: QRLock, position: Int?) {
        val intent = Intent(this, QRLockDetailActivity::class.java)
        intent.putExtra("lock", item)
        startActivity(intent)
    }

    /**
     * This screen finishes after launching the scanner, so going back from the scanner does not
     * return here.
     */
    private fun addUnit() {
        val intent = Intent(this, ScanLockActivity::class.java)
        intent.putExtra("mode", "Add")
        intent.putExtra("bulkUpload", true)
        intent.putExtra("fromHome", fromHome)
        startActivity(intent)
        finish()
    }

    private fun discardTapped() {
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.discard_all_confirm)
            .setPositiveButton(R.string.discard) { _, _ ->
                DatabaseHelper(this).deleteAllQrLocks {
                    // Runs only from the delete callback, so the screen closes after the helper
                    // reports the deletion.
                    finish()
                }
            }.setNegativeButton(R.string.cancel) { _, _ ->

            }.create()

        dialog.show()
    }

    private fun uploadTapped() {
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.upload_all)
            .setPositiveButton(R.string.upload) { _, _ ->
                uploadLockData()
            }.setNegativeButton(R.string.cancel) { _, _ ->

        }.create()

        dialog.show()
    }

    private fun laterTapped() {
        finish()

    }

    private fun uploadLockData() {
        showLoading()

        // Locks whose toJsonObject returns null are left out, so the array can hold fewer entries
        // than the stored list.
        DatabaseHelper(this).allQrLocks { locks ->
            val unitsArray = JSONArray()

            if (locks != null) {
                locks.forEach {
                    it.toJsonObject(this)?.let { jsonObj -> unitsArray.put(jsonObj) }
                }

                ApiClient(this).createLocks(unitsArray) { error ->

                    if (error == null) {
                        // Local rows are deleted before the user's locks are requested again and
                        // before the overlay is hidden.
                        DatabaseHelper(this).deleteAllQrLocks()
                        ApiClient(this).getLocksByUser()
                        runOnUiThread {
                            hideLoading()
                            finish()
                        }

                    } else {
                        // The API callback may run off the main thread, and dialogs and the
                        // overlay must be handled on it.
                        runOnUiThread {
                            errorDialog(error)
                            hideLoading()

                            // Some locks could not be created
                            if (error.code == 133) {
                                deleteUploadedQrLocks(error.jsonReceived)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Show loading with default blue color
     */
    fun showLoading() {
        // Each call creates and starts a new trace; the matching hideLoading call stops it.
        trace =  FirebasePerformance.getInstance().newTrace("createLocks")
        trace?.start()


        dialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.nokeBlue))
            .show()
    }

    /**
     * Hide loading
     */
    fun hideLoading() {
        trace?.stop()
        dialog?.dismiss()
    }


    /**
     * Parses the server JSON string and collects the "mac" value of each entry in "failedLocks".
     * For example, [{"mac":"A"},{"mac":"B"}] gives ["A","B"]. If the data or the array is absent,
     * the chain yields null and the database is not called.
     */
    internal fun deleteUploadedQrLocks(json: String) {
        val data = json.getDataJSONFromServerJSONString()
        data?.getOptionalJsonArray("failedLocks")?.map<String>("mac")
            ?.also { addresses ->
                DatabaseHelper(this).deleteUploadedQrLocks(addresses)
            }
    }
}
