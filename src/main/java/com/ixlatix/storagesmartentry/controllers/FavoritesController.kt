/*
 * Keeps the Home favourites bar in step with the unit table. A LiveData observer on the units
 * triggers a fresh favourites query, and its result rebuilds the bar on the UI thread.
 */
package com.ixlatix.storagesmartentry.controllers

import android.app.Activity
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.views.FavoriteView

/** Fills the Home favourites bar with the most used units, refreshed whenever the units change. */
class FavoritesController(private val activity: Activity, owner: LifecycleOwner, private val bar: LinearLayout) {
    init {
        activity.runOnUiThread {
            // LiveData.observe must be called on the main thread, so registration is posted with
            // runOnUiThread; each change to the units re-runs the query.
            AppDatabase.getAppDatabase(activity).seUnitDao().observeAllNoAlarm().observe(owner) { checkShouldUpdate() }
        }
    }

    fun checkShouldUpdate() {
        DatabaseHelper(activity).favoriteUnits { units ->
            activity.runOnUiThread {
                bar.removeAllViews()
                // At most four units are shown. Each view has width 0 and weight 1, so they share
                // the bar evenly; a null result leaves the bar empty.
                units?.take(4)?.forEach {
                    bar.addView(FavoriteView(activity).apply { showData(it) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
            }
        }
    }
}
