/*
 * Shows a searchable list of country codes in a RecyclerView, one card per entry. The filter
 * method swaps the shown list for the matches and redraws it, and binding reads from that filtered
 * list, so positions refer to the current results and not to the full array. A tap goes to the
 * delegate when one is set. Otherwise it saves the dial code and abbreviation in shared
 * preferences and leaves the screen with a back press.
 */
package com.ixlatix.storagesmartentry.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.CountryCode
import com.ixlatix.storagesmartentry.viewmodels.CountryCodeViewModel

class CountryCodeAdapter(val countryCodes: Array<CountryCode>, val activity: Activity): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface CountryCodeSelectedListener {
        fun countryCodeSelected(countryCode: CountryCode)
    }

    var delegate: CountryCodeSelectedListener? = null
    /**
     * Starts as a copy of every code, so the full list shows before any search.
     */
    private var searchResults = countryCodes.toList()

    companion object {
        val TAG: String = CountryCodeAdapter::class.java.simpleName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.country_code_cell, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return searchResults.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindData(holder, searchResults[position])
    }

    private fun bindData(holder: RecyclerView.ViewHolder, item: CountryCode) {
        val viewHolder = holder as ViewHolder
        // The view model turns the entry into display text and an optional flag drawable.
        val viewModel = CountryCodeViewModel(item, activity)
        viewHolder.countryName.text = viewModel.countryName
        viewHolder.dialCode.text = viewModel.dialCode
        // The flag image is only set when the view model yields a drawable.
        viewModel.flagImage?.let {
            viewHolder.imageView.setImageDrawable(it)
        }

        // The listener is set again on each bind, so a reused card reports the entry it now shows.
        viewHolder.layout.setOnClickListener {
            itemTapped(item)
        }
    }

    private fun itemTapped(countryCode: CountryCode) {
        // The run block executes only when delegate is null, because countryCodeSelected returns
        // Unit, which is never null. For dial_code "+1" and code "US", it stores "1" and "us".
        this.delegate?.countryCodeSelected(countryCode) ?: run {
            SharedPreferencesHelper(activity).setCountryDialCode(countryCode.dial_code.replace("+", ""))
            SharedPreferencesHelper(activity).setCountryAbbreviation(countryCode.code.lowercase())
            activity.onBackPressed()
        }
    }

    fun filter(searchText: String) {
        // An empty search brings back every code. Otherwise matching is a case-insensitive
        // substring test on code, dial code or name, so "an" keeps any country whose name contains
        // "an".
        searchResults = if (searchText == "") {
            countryCodes.toList()
        } else {
            countryCodes.toList().filter { countryCode ->
                countryCode.code.lowercase().contains(searchText.lowercase()) ||
                countryCode.dial_code.lowercase().contains(searchText.lowercase()) ||
                countryCode.name.lowercase().contains(searchText.lowercase())
            }
        }
        // The whole list is redrawn, with no per-row change events.
        this.notifyDataSetChanged()
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.flag_image_view)
        val dialCode: TextView = view.findViewById(R.id.dial_code_tv)
        val countryName: TextView = view.findViewById(R.id.country_name_tv)
        val layout: CardView = view.findViewById(R.id.country_code_cell_layout)
    }


}
