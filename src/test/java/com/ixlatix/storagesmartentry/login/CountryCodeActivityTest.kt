/*
 * Checks the country picker: a search query narrows the list, and tapping the only row stores that
 * country's dial code and abbreviation through SharedPreferencesHelper and closes the screen.
 */
package com.ixlatix.storagesmartentry.login

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.login.CountryCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountryCodeActivityTest {

    @Test
    fun searchingAndTappingACountryStoresItsDialCodeAndAbbreviation() {
        val activity = Robolectric.buildActivity(CountryCodeActivity::class.java).setup().get()
        // Passing false means the query is not submitted. Typing "sweden" in lowercase must still
        // leave exactly one row.
        activity.findViewById<SearchView>(R.id.country_code_search_view).setQuery("sweden", false)
        val list = activity.findViewById<RecyclerView>(R.id.country_code_recycler_view)
        val adapter = list.adapter!!
        assertEquals(1, adapter.itemCount)
        // The row is created with view type 0 and bound by hand instead of laid out. The stored
        // dial code is 46 without a plus sign, and the abbreviation is lowercase.
        val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }.itemView
        row.findViewById<View>(R.id.country_code_cell_layout).performClick()
        assertEquals("46", SharedPreferencesHelper(activity).countryDialCode)
        assertEquals("se", SharedPreferencesHelper(activity).countryAbbreviation)
        assertTrue(activity.isFinishing)
    }
}
