/*
 * Shows a tenant's name and phone from the launching Intent and guides them through getting a PIN
 * code. The screen starts with the request panel showing. A successful userPin call from the
 * request button swaps it for the PIN entry panel, where the SMS and voice buttons ask the API to
 * send the code again. Entering six characters hides the keyboard, and the next button returns the
 * typed PIN to the caller as an activity result and closes the screen. Every API call uses
 * userUUID, which is read once in onCreate.
 */
package com.ixlatix.storagesmartentry.ui.fobs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.chaos.view.PinView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.errorDialog

class FobUserActivity : AppCompatActivity() {

    @get:JvmName("fobUserId") var userId: Int = 0
    /**
     * UUID of the tenant, taken from the "uuid" extra. It is empty when the extra is missing and
     * is sent as-is with every PIN request.
     */
    var userUUID: String = ""

    private lateinit var nameView: TextView
    private lateinit var phoneView: TextView
    private lateinit var requestView: LinearLayout
    private lateinit var pinLayout: LinearLayout
    private lateinit var pinView: PinView
    private lateinit var requestBtn: Button
    private lateinit var resendVoiceBtn: Button
    private lateinit var resendSMSBtn: Button
    private lateinit var nextBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fob_user)

        val firstName = intent.getStringExtra("firstName")
        val lastName = intent.getStringExtra("lastName")
        val phone = intent.getStringExtra("phone")
        userUUID = intent.getStringExtra("uuid") ?: ""

        requestView = findViewById(R.id.requestView)
        pinLayout = findViewById(R.id.pinLayout)

        // Only one of the two panels is visible at a time, and the request panel comes first until
        // a PIN has been sent.
        requestView.visibility = View.VISIBLE
        pinLayout.visibility = View.GONE

        nameView = findViewById(R.id.name_view)
        phoneView = findViewById(R.id.phone_view)
        pinView = findViewById(R.id.pin_view)
        pinView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Hides the keyboard once six characters are entered, for example after the last
                // digit of 123456; shorter input leaves it open.
                if (s?.length == 6) {
                    hideKeyboard(this@FobUserActivity)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
        requestBtn = findViewById(R.id.request_btn)
        requestBtn.setOnClickListener { requestPinTapped() }

        nextBtn = findViewById(R.id.next_btn)
        nextBtn.setOnClickListener{ nextTapped() }

        resendSMSBtn = findViewById(R.id.resend_text)
        resendSMSBtn.setOnClickListener { clickResendSMS() }

        resendVoiceBtn = findViewById(R.id.resend_voice)
        resendVoiceBtn.setOnClickListener { clickResendPhone() }

        // A missing name extra shows as the word null, because Kotlin string templates print null
        // references that way.
        nameView.text = "$firstName $lastName"
        phoneView.text = phone
    }

    private fun clickResendSMS() {
        val client = ApiClient(this)

        // A null error means the PIN was sent; otherwise the API error is shown in a dialog and
        // the panels stay as they are.
        client.userPin(userUUID) { error ->
            error?.let {
                errorDialog(it)
            } ?: run {
                this.basicDialog(getString(R.string.success), getString(R.string.pin_code_sent_successfully))
            }
        }
    }

    private fun clickResendPhone() {
        val client = ApiClient(this)

        // Works like the SMS resend but by voice call, and error code 48 gets its own dialog
        // instead of the generic error dialog.
        client.userPinVoice(userUUID) { error ->
            error?.let {
                // 48: the user has no phone number
                if (it.code == 48) {
                    noPhoneNumberDialog()
                } else {
                    errorDialog(it)
                }
            } ?: run {
                this.basicDialog(getString(R.string.success), getString(R.string.pin_code_sent_successfully))
            }
        }
    }

    private fun noPhoneNumberDialog() {
        val builder = AlertDialog.Builder(this)
            .setMessage(R.string.no_phone_number)
            .setPositiveButton(R.string.ok) {dialog, id ->
                //no action
            }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Hides the soft keyboard for whichever view currently has focus in the given activity.
     */
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus
        if (view == null) {
            View(activity)
        } else {
            hideKeyboard(activity, view)
        }
    }

    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun requestPinTapped() {
        val client = ApiClient(this)

        client.userPin(userUUID) { error ->
            error?.let {
                errorDialog(it)
            } ?: run {
                // display pin view
                runOnUiThread {
                    pinLayout.visibility = View.VISIBLE
                    requestView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Returns the PIN text as typed under the "pin" key with RESULT_OK. Its length is not checked,
     * so fewer than six digits can be returned.
     */
    fun nextTapped() {
        val resultIntent = Intent()
        resultIntent.putExtra("pin", pinView.text.toString())
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
