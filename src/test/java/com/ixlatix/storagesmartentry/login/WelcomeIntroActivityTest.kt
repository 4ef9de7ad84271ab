/*
 * Tests the intro slides without signing in. The user type or permissions stored beforehand decide
 * which slides show and where Done or Skip leads. A "tutorials" extra of Tutorial parcelables
 * supplies server pages instead. Before reading a server page's link view, those tests idle the
 * main looper so the page has been built.
 */
package com.ixlatix.storagesmartentry.login

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.Tutorial
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.login.InstallerSiteSelectionActivity
import com.ixlatix.storagesmartentry.ui.welcome.WelcomeIntroActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeIntroActivityTest {

    @Test
    fun clientSlidesMarkTheTutorialSeenAndEndInTheApp() {
        SharedPreferencesHelper(RuntimeEnvironment.getApplication()).userType = PermissionHelper.UserType.Client
        val activity = Robolectric.buildActivity(WelcomeIntroActivity::class.java).setup().get()
        // seenTutorial is already true right after setup, before any slide has been passed.
        assertTrue(SharedPreferencesHelper(activity).seenTutorial)
        // Four client slides: three Next taps reach the last one, where the button reads Done, and
        // the fourth tap opens MainActivity.
        assertEquals(4, activity.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        val next = activity.findViewById<TextView>(R.id.next_text)
        repeat(3) { next.performClick() }
        assertEquals(activity.getString(R.string.done), next.text)
        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /** A server tutorial with HTML shows its external link beside the page, and tapping it opens the browser. */
    @Test
    fun htmlTutorialLinkShowsAndOpensTheBrowser() {
        val tutorial = Tutorial("tutorial-html", "", "", "https://example.com/guide.pdf", "<p>Guide</p>", "")
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeIntroActivity::class.java).putParcelableArrayListExtra("tutorials", arrayListOf(tutorial))
        val activity = Robolectric.buildActivity(WelcomeIntroActivity::class.java, intent).setup().get()
        // Runs posted main-thread work so the page has been filled before the link is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val link = activity.findViewById<TextView>(R.id.external_link_tv)
        assertTrue(link.isShown)
        link.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // Compared as one pair, so a failure shows the action and the data together.
        assertEquals(Intent.ACTION_VIEW to tutorial.externalLink, opened.action to opened.dataString)
    }

    /** A server tutorial's page keeps its tutorial when the screen is recreated, e.g. on rotation. */
    @Test
    fun tutorialPageSurvivesRecreation() {
        val tutorial = Tutorial("tutorial-html", "", "", "https://example.com/guide.pdf", "<p>Guide</p>", "")
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeIntroActivity::class.java).putParcelableArrayListExtra("tutorials", arrayListOf(tutorial))
        // Rebuilds the activity from its saved state. If the link is hidden afterwards, takeIf
        // turns it into the text "null", so this assertion fails.
        val activity = Robolectric.buildActivity(WelcomeIntroActivity::class.java, intent).setup().recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(tutorial.externalLink, activity.findViewById<TextView>(R.id.external_link_tv).takeIf { it.isShown }?.text.toString())
    }

    /** An installer's first start goes from the slides to the choice of site. */
    @Test
    fun installerSkipsTheSlidesToTheSiteChoice() {
        // With only the InstallerAccount permission stored, Skip leads to site selection and the
        // slides finish.
        SharedPreferencesHelper(RuntimeEnvironment.getApplication()).permissions = listOf(PermissionHelper.Permission.InstallerAccount.name)
        val activity = Robolectric.buildActivity(WelcomeIntroActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.skip_text).performClick()
        assertEquals(InstallerSiteSelectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
