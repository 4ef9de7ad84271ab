package com.ixlatix.storagesmartentry.login

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.CountryCode
import com.ixlatix.storagesmartentry.ui.login.CountryCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountryCodeActivityTest {

    /** Searches the asset's list and taps the one row left, as the adapter binds it. */
    private fun pick(activity: CountryCodeActivity, query: String) {
        activity.findViewById<SearchView>(R.id.country_code_search_view).setQuery(query, false)
        val list = activity.findViewById<RecyclerView>(R.id.country_code_recycler_view)
        val adapter = list.adapter!!
        assertEquals(1, adapter.itemCount)
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 0)
        holder.itemView.findViewById<View>(R.id.country_code_cell_layout).performClick()
    }

    @Test
    fun pickingACountryStoresItsDialCodeAndAbbreviation() {
        val activity = Robolectric.buildActivity(CountryCodeActivity::class.java).setup().get()
        pick(activity, "sweden")
        val prefs = SharedPreferencesHelper(activity)
        assertEquals("46", prefs.countryDialCode)
        assertEquals("se", prefs.countryAbbreviation)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutSetPreferencesTheChoiceIsReturned() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CountryCodeActivity::class.java)
            .putExtra("setPreferences", false)
        val activity = Robolectric.buildActivity(CountryCodeActivity::class.java, intent).setup().get()
        pick(activity, "united kingdom")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(CountryCode("United Kingdom", "GB", "+44"), shadowOf(activity).resultIntent.getParcelableExtra<CountryCode>("selectedCountryCode"))
    }
}
