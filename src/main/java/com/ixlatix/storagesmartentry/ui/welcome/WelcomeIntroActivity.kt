/*
 * Shows an onboarding carousel in a ViewPager with a dot indicator, filled either from tutorials
 * passed in the launching Intent or from built-in slides picked by the user's role. onCreate marks
 * the tutorial as seen, binds the views, reads the "tutorials" extra and only then builds the
 * adapter, because setupViewPager chooses its slides from that list. The page-change listener
 * keeps currentPage current and relabels the next button on the last page. Both the skip button
 * and a next press on the last page end in switchToMainActivity, which decides where the user
 * goes.
 */
package com.ixlatix.storagesmartentry.ui.welcome

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.FragmentPagerAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.Tutorial
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.login.InstallerSiteSelectionActivity

class WelcomeIntroActivity : AppCompatActivity(), WelcomeFragment.OnFragmentInteractionListener {

    companion object {
        val TAG = WelcomeIntroActivity::class.java.simpleName
    }
    /**
     * Stays empty unless the Intent carries a "tutorials" extra; a non-empty list selects both the
     * server-driven slides and the close-only exit path.
     */
    private var tutorials = arrayListOf<Tutorial>()
    /**
     * Set from the adapter's count in setupViewPager; before that it is 0, so maxPages - 1 is -1
     * and no page counts as the last.
     */
    private var maxPages = 0
    private var currentPage = 0

    private lateinit var main: RelativeLayout
    private lateinit var viewpager: ViewPager
    private lateinit var tabs: TabLayout
    private lateinit var skipBtn: TextView
    private lateinit var nextBtn: TextView

    /**
     * onPageSelected is the only writer of currentPage, so swipes and setCurrentItem both keep it
     * in step; with the four client slides, position 3 turns the button into done.
     */
    var viewPagerPageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            currentPage = position
            if (position == maxPages - 1) {
                nextBtn.text = getString(R.string.done)
            } else {
                nextBtn.text = getString(R.string.next)
            }
        }
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
        override fun onPageScrollStateChanged(state: Int) { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set at creation, so the flag is stored even if the user leaves by back instead of
        // finishing the slides.
        SharedPreferencesHelper(this).seenTutorial = true

        setContentView(R.layout.activity_welcome_intro)
        main = findViewById(R.id.main)
        viewpager = findViewById(R.id.pager)
        tabs = findViewById(R.id.tabDots)
        skipBtn = findViewById(R.id.skip_text)
        skipBtn.setOnClickListener {
            switchToMainActivity()
        }
        nextBtn = findViewById(R.id.next_text)
        nextBtn.setOnClickListener {
            clickNext()
        }
        intent?.let {
            if (it.hasExtra("tutorials")) {
                // A missing list falls back to empty, which leads to the built-in role slides.
                tutorials = it.getParcelableArrayListExtra("tutorials") ?: arrayListOf()
                debugLog("TUTORIAL","GOT TUTORIAL LIST: ${tutorials.map { it.uuid }}")
            }

        }
        // Must follow the Intent read above, since adapter choice depends on tutorials; it also
        // sets maxPages.
        setupViewPager()
        changeStatusBarColor()

    }

    private fun changeStatusBarColor() {
        // Context.getColor(int) exists only from API 23, so older devices keep the theme's status
        // bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = getColor(R.color.colorPrimary);

        }
    }

    /**
     * Left empty; present only to satisfy WelcomeFragment.OnFragmentInteractionListener.
     */
    override fun onFragmentInteraction(uri: Uri) { }

    private fun showInstallerSiteSelection() {
        startActivity(Intent(this, InstallerSiteSelectionActivity::class.java))
    }

    private fun switchToMainActivity() {
        // With server tutorials this screen only closes and returns to whatever started it.
        // MainActivity (or an installer's site choice) is started only for the built-in role slides.
        if (tutorials.isNotEmpty()) {
            // notify server of showed tutorial and finish
            tutorials.forEach {
                // One call per tutorial uuid, all made before finish.
                ApiClient(this).setTutorialToSeen(it.uuid)
            }
            finish()
        } else if (PermissionHelper(this).shouldShowInstallerSiteSelection()) {
            showInstallerSiteSelection()
            finish()
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun clickNext() {
        // With the five manager slides maxPages is 5, so page 4 exits; any earlier page moves one
        // page forward with a smooth scroll.
        if (currentPage == maxPages - 1) {
            switchToMainActivity()
        } else {
            viewpager.setCurrentItem(currentPage + 1, true)
        }
    }

    private fun setupViewPager() {
        // Passed tutorials win over role; otherwise isClient gives the four client slides and
        // everyone else the five manager slides.
        val adapter = when {
            tutorials.isNotEmpty() -> {
                getDynamicAdapter()
            }
            PermissionHelper(this).isClient -> {
                getClientAdapter()
            }
            else -> {
                getManagerAdapter()
            }
        }

        viewpager.adapter = adapter
        // Read once; the adapter gains no pages after this point.
        maxPages = adapter.count
        // Creates one dot tab per adapter page.
        tabs.setupWithViewPager(viewpager)
        viewpager.setOnPageChangeListener(viewPagerPageChangeListener)
    }

    private fun getDynamicAdapter(): FragmentPagerAdapter {
        val adapter = FragmentPagerAdapter(supportFragmentManager)
        tutorials.forEach {
            // One page per tutorial, in list order.
            adapter.addFragment(WelcomeFragment.newInstance(it))
        }
        return adapter
    }

    private fun getClientAdapter(): FragmentPagerAdapter {
        val adapter = FragmentPagerAdapter(supportFragmentManager)
        // The title joins three strings with single spaces and is also written to the debug log.
        val slide1 = WelcomeFragment.newInstance(
                "${getString(R.string.client_slide_title_1)} ${getString(R.string.app_name )} ${getString(R.string.app)}".also {
                    debugLog(TAG, it)
                },
                getString(R.string.client_slide_desc_1),
                R.drawable.ss_client_1)
        val slide2 = WelcomeFragment.newInstance(getString(R.string.client_slide_title_2), getString(R.string.client_slide_desc_2), R.drawable.ss_client_2)
        val slide3 = WelcomeFragment.newInstance(getString(R.string.client_slide_title_3), getString(R.string.client_slide_desc_3), R.drawable.ss_client_3)
        val slide4 = WelcomeFragment.newInstance(getString(R.string.client_slide_title_4), getString(R.string.client_slide_desc_4), R.drawable.ss_client_4)

        adapter.addFragment(slide1)
        adapter.addFragment(slide2)
        adapter.addFragment(slide3)
        adapter.addFragment(slide4)
        return adapter
    }

    private fun getManagerAdapter(): FragmentPagerAdapter {
        val adapter = FragmentPagerAdapter(supportFragmentManager)
        // The manager's first slide reuses the client title strings with its own description and
        // image.
        val slide1 = WelcomeFragment.newInstance("${getString(R.string.client_slide_title_1)} ${getString(R.string.app_name )} ${getString(R.string.app)}", getString(R.string.manager_slide_desc_1), R.drawable.ss_manager_1)
        val slide2 = WelcomeFragment.newInstance(getString(R.string.manager_slide_title_2), getString(R.string.manager_slide_desc_2), R.drawable.ss_manager_2)
        val slide3 = WelcomeFragment.newInstance(getString(R.string.manager_slide_title_3), getString(R.string.manager_slide_desc_3), R.drawable.ss_manager_3)
        val slide4 = WelcomeFragment.newInstance(getString(R.string.manager_slide_title_4), getString(R.string.manager_slide_desc_4), R.drawable.ss_manager_5)
        val slide5 = WelcomeFragment.newInstance(getString(R.string.manager_slide_title_5), getString(R.string.manager_slide_desc_5), R.drawable.ss_manager_4)

        // Pages show in the order they are added.
        adapter.addFragment(slide1)
        adapter.addFragment(slide2)
        adapter.addFragment(slide3)
        adapter.addFragment(slide4)
        adapter.addFragment(slide5)
        return adapter
    }
}
