package com.ixlatix.storagesmartentry.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.ui.install.InstallerResourcesActivity

/** Home's lower panel in installer mode: what is installed at the site, and the way to the installer tools. */
class InstallerView : Fragment() {
    private lateinit var counts: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_installer_view, container, false)
        counts = view.findViewById(R.id.install_counts)
        updateCounts()
        view.findViewById<View>(R.id.installer_tools_button).setOnClickListener {
            startActivity(Intent(requireActivity(), InstallerResourcesActivity::class.java))
        }
        return view
    }

    /** Counts what the selected site has; Home calls it again once a switched site's data is loaded. */
    fun updateCounts() {
        val activity = activity ?: return
        // The site's gateways are fetched first, as Installer Tools does, so they are counted.
        ApiClient(activity).gatewayStats {
            DatabaseHelper(activity).getInstallToolCounts { map ->
                activity.runOnUiThread {
                    counts.text = activity.getString(R.string.install_counts, map["unitCount"] ?: 0, map["deviceCount"] ?: 0, map["gatewayCount"] ?: 0, map["keypadCount"] ?: 0)
                }
            }
        }
    }
}
