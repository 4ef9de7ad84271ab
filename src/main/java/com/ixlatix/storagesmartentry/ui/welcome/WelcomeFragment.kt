/*
 * Shows one welcome page, built either from plain title, detail and drawable arguments or from a
 * Tutorial parcelable. A newInstance overload stores one form in the arguments, onCreate reads
 * them back into fields, and onCreateView binds the views and picks the path. A tutorial with
 * embedded HTML is shown in a WebView. Otherwise its title and description are shown, it is marked
 * as seen through ApiClient, and its GIF is downloaded and set on the UI thread. The hosting
 * context must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.ixlatix.storagesmartentry.ui.welcome

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.models.Tutorial

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [WelcomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 * Activities that contain this fragment must implement the
 * [WelcomeFragment.OnFragmentInteractionListener] interface.
 */
class WelcomeFragment : Fragment() {
    /**
     * These public views are assigned in onCreateView; touching them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleLabel: TextView
    lateinit var detailLabel: TextView
    lateinit var screenshotView: ImageView
    lateinit var gifView: GifImageView
    private lateinit var tutorialLayout: LinearLayout
    private lateinit var webView: WebView
    private lateinit var externalLinkTextView: TextView
    /**
     * Filled from the arguments in onCreate; when tutorial is set it takes precedence, and the
     * three plain values are not shown.
     */
    private var titleText: String? = null
    private var detailText: String? = null
    private var screenShotImage: Int? = null
    private var listener: OnFragmentInteractionListener? = null
    private var tutorial: Tutorial? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            titleText = it.getString("title")
            detailText = it.getString("detail")
            // getInt returns 0 when "image" is absent, so this field is non-null whenever
            // arguments exist, even for a tutorial page.
            screenShotImage = it.getInt("image")
            tutorial = it.getParcelable("tutorial")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_welcome, container, false)
        titleLabel = view.findViewById(R.id.title)
        detailLabel = view.findViewById(R.id.detail)
        screenshotView = view.findViewById(R.id.screenshot)
        gifView = view.findViewById(R.id.gif_view)
        tutorialLayout = view.findViewById(R.id.tutorial_layout)
        webView = view.findViewById(R.id.web_view)
        externalLinkTextView = view.findViewById(R.id.external_link_tv)

        // setup depends on the views bound just above, so it must run after those assignments.
        tutorial?.run {
            setup(this)
        } ?: run {
            titleLabel.text = titleText
            detailLabel.text = detailText
            // Without a context the drawable resolves to null and the screenshot view is cleared.
            screenshotView.setImageDrawable(screenShotImage?.let { id ->
                this.context?.let {
                    ContextCompat.getDrawable(it,
                        id
                    )
                }
            })
        }

        return view
    }

    /**
     * Public, so it can be called again once the view exists; it only makes views visible or gone
     * and never hides an external link that an earlier call showed.
     */
    fun setup(tutorial: Tutorial) {
        if (tutorial.externalLink != "") {
            externalLinkTextView.visibility = View.VISIBLE
            externalLinkTextView.text = tutorial.externalLink
            externalLinkTextView.setOnClickListener {
                externalLinkTapped(tutorial.externalLink)
            }
        }

        // HTML replaces the whole tutorial layout, and this branch neither marks the tutorial as
        // seen nor downloads its GIF.
        if (tutorial.embeddedHTML != "") {
            tutorialLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
            loadHtmlString(tutorial.embeddedHTML)
        } else {
            gifView.visibility = View.VISIBLE
            screenshotView.visibility = View.GONE

            titleLabel.text = tutorial.title
            detailLabel.text = tutorial.description

            // Skipped when no activity is attached; each request builds its own ApiClient from the
            // activity.
            activity?.run {
                ApiClient(this).setTutorialToSeen(tutorial.uuid)

                ApiClient(this).downloadImage(tutorial.gifUrl) { error, file ->
                    this.runOnUiThread {
                        try {
                            val gifFromDisk = GifDrawable(file)
                            gifView.setImageDrawable(gifFromDisk)
                        } catch (e: Exception) {
                            Log.e("GIF", "CAN'T SET GIF IMAGE")
                        }
                    }
                }
            }
        }
    }

    private fun loadHtmlString(htmlString: String) {
        // Overview mode with a wide viewport scales the page to fit the screen width, and
        // JavaScript is enabled so scripts in the HTML run.
        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        // Putting the charset in the MIME type makes non-ASCII text in the HTML decode as UTF-8.
        webView.loadData(htmlString, "text/html; charset=utf-8", "UTF-8")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time, so a host that is not a listener is caught before any page is
        // shown.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference stops the fragment from holding on to a host it has left.
        listener = null
    }

    private fun externalLinkTapped(link: String) {
        // The link is parsed as given, so any scheme the device can open, web or file, is passed
        // to the system.
        val pdfIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // A link that no installed app opens does nothing.
        try {
            startActivity(pdfIntent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param title Title text.
         * @param detail Detail text.
         * @param image Drawable resource id of the screenshot.
         * @return A new instance of fragment WelcomeFragment.
         */
        @JvmStatic
        fun newInstance(title: String, detail: String, image: Int): WelcomeFragment {
            // These keys must match the ones onCreate reads, or the page shows empty text.
            val fragment = WelcomeFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("detail", detail)
            args.putInt("image", image)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(tutorial: Tutorial): WelcomeFragment {
            // The tutorial goes in the arguments, so onCreate reads it back when the system
            // recreates the fragment.
            return WelcomeFragment().apply { arguments = Bundle().apply { putParcelable("tutorial", tutorial) } }
        }
    }
}
