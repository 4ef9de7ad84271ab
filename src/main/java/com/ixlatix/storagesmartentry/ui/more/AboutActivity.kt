/*
 * Fills the help-detail layout's title with the app name and its description with the version
 * label and the installed package's versionName.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R

/** The app's name and version. */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_detail)
        findViewById<TextView>(R.id.title).setText(R.string.app_name)
        findViewById<TextView>(R.id.description).text = getString(R.string.version) + " " + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
