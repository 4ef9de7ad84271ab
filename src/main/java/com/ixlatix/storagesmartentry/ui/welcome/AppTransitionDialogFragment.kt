/*
 * Shows a bottom sheet telling the user this app is being replaced and sends them to the store
 * listing of the app that takes over. onCreateView inflates the layout and then binds the views,
 * adjusts the text for the running build, and wires the clicks, in that order, because the later
 * two steps use the lateinit fields that setViews assigns. The download button tries a market:
 * link first, then a web store link, and shows a toast when neither can be opened.
 */
package com.ixlatix.storagesmartentry.ui.welcome

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixlatix.storagesmartentry.BuildConfig
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.debugLog

class AppTransitionDialogFragment : BottomSheetDialogFragment() {
    /**
     * Each view field is assigned in setViews, so reading one before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var closeButton: ImageView
    private lateinit var downloadButton: TextView
    private lateinit var dialogTitle: TextView
    private lateinit var dialogDetail: TextView
    private lateinit var digitalAccessTextView: TextView
    private lateinit var accountInfoTextView: TextView
    private lateinit var oneLoginTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.ess_app_transition_layout, container, false)

        setViews(view)
        updateUI()
        setListeners()

        return view
    }

    private fun setViews(view: View) {
        closeButton = view.findViewById(R.id.close_button)
        downloadButton = view.findViewById(R.id.download_button)
        dialogTitle = view.findViewById(R.id.dialog_title)
        dialogDetail = view.findViewById(R.id.dialog_detail)
        digitalAccessTextView = view.findViewById(R.id.digital_access_tv)
        accountInfoTextView = view.findViewById(R.id.account_info_tv)
        oneLoginTextView = view.findViewById(R.id.one_login_tv)
    }

    private fun updateUI() {
        // Only this application id gets the retirement copy and a hidden account-info line; every
        // other build keeps the text set in the layout.
        if (BuildConfig.APPLICATION_ID == "com.ixlatix.onguardstorage") {
            dialogTitle.text = getString(R.string.we_are_upgrading)
            dialogDetail.text = this.getString(R.string.app_is_retiring)
            digitalAccessTextView.text = getString(R.string.digital_access)
            accountInfoTextView.visibility = View.GONE
            oneLoginTextView.text = getString(R.string.one_login)
        }
    }

    private fun setListeners() {
        closeButton.setOnClickListener {
            dismiss()
        }
        downloadButton.setOnClickListener {
            downloadTapped()
        }
    }

    private fun downloadTapped() {
        // Nothing happens while the fragment has no activity, since both the package manager and
        // the toast context come from it.
        activity?.let {
            // Maps the running build's application id to the store id of the app to install; any
            // other id yields an empty id.
            val appPackageName = when(BuildConfig.APPLICATION_ID) {
                "com.ixlatix.extraspace" -> "com.extraspace.aspen"
                "com.ixlatix.onguardstorage" -> "com.ixlatix.nokeaccess"
                else -> ""
            }

            val uri: Uri = Uri.parse("market://details?id=$appPackageName")
            debugLog("ESSAPPTRANS", "GOT URI: $uri")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store screen off the back stack once the user leaves it, and
            // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
            val flags: Int =
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            intent.addFlags(flags)
            // resolveActivity returns null when no installed app handles market: links, which
            // moves control to the web fallback below.
            intent.resolveActivity(it.packageManager)?.run {
                startActivity(intent)
            } ?: run {
                val browseIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "http://play.google.com/store/apps/details?id=$appPackageName"
                    )
                )

                // The web intent carries none of the flags above; if nothing resolves it either,
                // the user only sees the toast.
                browseIntent.resolveActivity(it.packageManager)?.run {
                    startActivity(browseIntent)
                } ?: run {
                    Toast.makeText(it, "No Play Store or Browser App", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    companion object {
        val TAG: String = "AppTransitionDialogFragment"
    }
}
