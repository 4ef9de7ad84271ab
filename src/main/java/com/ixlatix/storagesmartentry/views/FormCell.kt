/*
 * A RecyclerView row holder that binds one FormItem to a title, a required marker, an error label
 * and either a single-line or a multi-line field. setup() must run on each bind: it detaches the
 * shared watcher, clears the delegate and then reattaches the watcher to whichever field is shown.
 * After each edit the watcher formats phone numbers, updates the error label and reports the value
 * to the delegate. Callers assign the delegate after setup(), because setup() clears it.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.models.FormItem
import com.ixlatix.storagesmartentry.viewmodels.CountryCodeViewModel

class FormCell(val view: View) : RecyclerView.ViewHolder(view) {
    interface FormCellDelegate {
        fun textDidChange(key: String, value: String?)
        fun requiredFieldDidChange()
    }

    companion object {
        val TAG = FormCell::class.java.simpleName
    }

    /**
     * Set while the watcher edits the Editable itself, so the nested afterTextChanged calls those
     * edits cause return early instead of formatting and reporting again.
     */
    private var ignoreTextChanges = false

    private lateinit var formItem: FormItem

    private val invalidTextView = view.findViewById<TextView>(R.id.invalid_label)
    private val countryCodeLayout = view.findViewById<LinearLayout>(R.id.country_code_layout)
    private val flagImage = view.findViewById<ImageView>(R.id.flag_image)

    var title = view.findViewById<TextView>(R.id.text_view)
    private val requiredLabel = view.findViewById<TextView>(R.id.required_tv)

    var editText = view.findViewById<EditText>(R.id.edit_text)
    private val multiLineEditText = view.findViewById<EditText>(R.id.multi_line_edit_text)

    /**
     * Renames the generated setter on the JVM so it does not clash with the explicit setDelegate
     * method below, which has the same signature.
     */
    @set:JvmName("assignDelegate")
    var delegate: FormCellDelegate? = null

    fun setDelegate(delegate: FormCellDelegate?) {
        this.delegate = delegate
    }

    private var textWatcher: FormTextWatcher? = null
    /**
     * Lazily creates one watcher per holder and reuses it, so removeTextChangedListener in setup()
     * detaches the same instance an earlier bind attached.
     */
    private fun getTextWatcher(): FormTextWatcher {
        val t = textWatcher
        if (t == null){
            val newTextWatcher = FormTextWatcher();
            textWatcher = newTextWatcher
            return newTextWatcher
        } else {
            return t
        }
    }

    private inner class FormTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            var text: String? = null
            // An empty field yields null, so the delegate receives null rather than "" for a
            // cleared field.
            s?.let { if (it.isNotEmpty()) text = it.toString() }

            if (ignoreTextChanges) {
                return
            }


            // Only phone-keyboard items are reformatted; every other type goes straight to
            // validation and reporting.
            when (formItem.keyboardType) {
                InputType.TYPE_CLASS_PHONE -> {
                    // The two-argument PhoneNumberUtils.formatNumber needs API 21 or later.
                    if (formItem.isPhone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        formItem.countryCodeConfiguration?.let {
                            val dialCode = it.countryCode.dial_code

                            // The field must always start with the dial code. If the user deletes
                            // into it (dial code "+1", text "+"), it is put back with the cursor
                            // at the end. That `setText` calls this watcher again and takes the
                            // formatting branch, which also reports the restored text.
                            if ((s?.length ?: 0) < dialCode.length) {
                                editText.setText(dialCode)
                                editText.setSelection(dialCode.length)
                                return
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    ignoreTextChanges = true
                                    s?.let {
                                        // The dial code is stripped, the rest is formatted as a US
                                        // number, and the Editable is rebuilt as dial code plus
                                        // formatted digits. If formatting returns null, the text
                                        // is left as typed.
                                        val withoutDialCode = it.removePrefix(dialCode)
                                        PhoneNumberUtils.formatNumber(withoutDialCode.toString(), "US")?.let {
                                            s.clear()
                                            s.append(dialCode)
                                            s.append(it)
                                        }
                                    }
                                    ignoreTextChanges = false
                                }
                            }
                        } ?: run {
                            ignoreTextChanges = true
                            s?.let {
                                PhoneNumberUtils.formatNumber(it.toString(), "US")?.let {
                                    s.clear()
                                    s.append(it)
                                }
                            }
                            ignoreTextChanges = false
                        }
                    }
                }
            }
            // `text` was read before any formatting above, so validation and the delegate see the
            // characters as they were before reformatting. An empty field hides the error label.
            formItem.validation?.let { validation ->
                invalidTextView.text = validation.validationText
                text?.let {
                    if (validation.validationMethod(it)) {
                        invalidTextView.visibility = View.GONE
                    } else {
                        invalidTextView.visibility = View.VISIBLE
                    }
                } ?: run {
                    invalidTextView.visibility = View.GONE
                }
            }
            delegate?.textDidChange(formItem.key, text)
            // Required fields also trigger a second callback so the owner can recheck whether all
            // required fields are filled.
            if (formItem.required) {
                delegate?.requiredFieldDidChange()
            }
        }
    }

    fun setup(formItem: FormItem) {
        // A recycled holder may still have the watcher on either field. It is removed first so the
        // setText calls below do not fire for the new item.
        multiLineEditText.removeTextChangedListener(getTextWatcher())
        editText.removeTextChangedListener(getTextWatcher())
        // The delegate is cleared, so changes made during setup(), such as the dial-code setText,
        // are not reported.
        this.delegate = null;
        this.formItem = formItem
        title.text = formItem.title
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        multiLineEditText.imeOptions = EditorInfo.IME_ACTION_DONE

        // A recycled cell may carry the Enter-key listener from a last row. It is reset here so
        // only the current last item gets it.
        editText.isFocusable = true
        editText.setOnClickListener(null)
        editText.setOnKeyListener(null)
        editText.isFocusableInTouchMode = true

        requiredLabel.visibility = if (formItem.required) View.VISIBLE else View.GONE

        when {
            formItem.usesTextView -> {

                multiLineEditText.setEnabled(formItem.enabled)
                // The text is set before the watcher is attached, so loading the stored value is
                // not reported as an edit.
                multiLineEditText.setText(formItem.displayValue)
                multiLineEditText.hint = formItem.hint
                multiLineEditText.addTextChangedListener(getTextWatcher())

                editText.visibility = View.GONE
                multiLineEditText.visibility = View.VISIBLE
            }
            else -> {
                editText.inputType = formItem.keyboardType
                editText.setEnabled(formItem.enabled)
                editText.setText(formItem.displayValue)
                editText.addTextChangedListener(getTextWatcher())
                editText.hint = formItem.hint
                editText.visibility = View.VISIBLE
                multiLineEditText.visibility = View.GONE

                // When a country code is configured, the picker and flag are shown and the field
                // is prefilled with the dial code. The watcher is already attached, so that
                // setText passes through the phone formatting.
                formItem.countryCodeConfiguration ?. apply {
                    // if this value is nil, then this form item is using the default country code
                    countryCodeLayout.visibility = View.VISIBLE
                    countryCodeLayout.setOnClickListener {
                        delegate.countryCodeTapped()
                    }

                    val countryCodeViewModel = CountryCodeViewModel(countryCode, view.context);

                    flagImage.setImageDrawable(countryCodeViewModel.getFlagImage())
                    editText.setText(countryCodeViewModel.getDialCode())

                    // Puts the cursor after the prefilled dial code so typing continues from
                    // there.
                    val position = editText.getText().length
                    Selection.setSelection(editText.text, position)
                } ?: run {
                    countryCodeLayout.visibility = View.GONE
                }
            }
        }

        // Only the last item hides the keyboard on Enter.
        if (formItem.isLast) {
            setEditorInteractionListener()
        }
    }

    fun setEditorInteractionListener() {
        editText.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                hideKeyboard()
            }
            // Only Enter is consumed; other keys go on to the field.
            keyCode == KeyEvent.KEYCODE_ENTER
        }
    }

    fun hideKeyboard() {
        val inputManager: InputMethodManager =
                view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Shows an error decided outside the watcher. A valid result only hides the label and leaves
     * its text as it was.
     */
    fun setValid(isValid: Boolean, text: String) {
        if (isValid) {
            invalidTextView.visibility = View.GONE
        } else {
            invalidTextView.visibility = View.VISIBLE
            invalidTextView.setText(text)
        }
    }
}
