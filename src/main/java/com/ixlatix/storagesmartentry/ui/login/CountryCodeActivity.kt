/*
 * Shows a searchable list of country codes and hands the tapped one back to the calling activity
 * as a result. The codes are read once from a bundled JSON file. The list is built from those
 * codes. Typing in the search view asks the list's adapter to filter on the lowercased text. A
 * selection returns through countryCodeSelected only when the activity is registered as the
 * adapter's delegate, which happens when the "setPreferences" extra is false.
 */
package com.ixlatix.storagesmartentry.ui.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.CountryCodeAdapter
import com.ixlatix.storagesmartentry.controllers.JsonLoader
import com.ixlatix.storagesmartentry.models.CountryCode

class CountryCodeActivity : AppCompatActivity(), SearchView.OnQueryTextListener, CountryCodeAdapter.CountryCodeSelectedListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView

    /**
     * Defaults to true when the launching intent has no "setPreferences" extra, so the delegate
     * stays unset unless a caller passes false.
     */
    private var setPreferences: Boolean = true
    private var countryCodes: Array<CountryCode> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_code)
        // Must run before setViews, because the adapter is built from countryCodes at that point
        // and later loads would not reach it.
        loadCountryCodesFromJson()
        setPreferences = intent?.getBooleanExtra("setPreferences", true) ?: true
        setViews()
        searchView.setOnQueryTextListener(this)
    }

    /**
     * Returning false leaves the submit action to the SearchView's default handling.
     */
    override fun onQueryTextSubmit(query: String?): Boolean { return false }

    override fun onQueryTextChange(newText: String?): Boolean {
        // The cast holds because setViews always installs a CountryCodeAdapter. A null text, which
        // the listener contract allows, filters nothing.
        newText?.let {
            (this.recyclerView.adapter as CountryCodeAdapter).filter(it.lowercase())
        }
        return true
    }

    override fun countryCodeSelected(countryCode: CountryCode) {
        val resultIntent = Intent()
        // The CountryCode is put straight into the intent extras, so it must be a Parcelable or
        // Serializable type for putExtra to accept it.
        resultIntent.putExtra("selectedCountryCode", countryCode)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun loadCountryCodesFromJson() {
        val jsonString = JsonLoader(this).loadJsonIntoMemory("countryCodes.json")
        // A null result from deserialization becomes an empty array, so a bad or empty file gives
        // an empty list instead of a crash.
        this.countryCodes = CountryCode.Deserializer().deserializeArray(jsonString) ?: arrayOf()
    }

    private fun setViews() {
        this.recyclerView = findViewById(R.id.country_code_recycler_view)
        this.recyclerView.layoutManager = LinearLayoutManager(this)
        val countryCodeAdapter = CountryCodeAdapter(this.countryCodes, this)
        if (!setPreferences) {
            countryCodeAdapter.delegate = this
        }
        this.recyclerView.adapter = countryCodeAdapter
        this.searchView = findViewById(R.id.country_code_search_view)
    }
}
