/*
 * Handles the result of sharing a unit with managers. A non-null error is shown in a dialog; null
 * sets shareWManagers to true, reloads the user's locks and redraws the list, all on the UI
 * thread.
 */
package com.ixlatix.storagesmartentry.ui.units

import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.models.SEError

internal class UnitDetailShareCallback(private val activity: UnitDetailActivity): (SEError?) -> Unit {

    override fun invoke(errorResponse: SEError?) {
        (errorResponse)?.let {
            activity.runOnUiThread {
                activity.errorDialog(it)
            }
        } ?: activity.runOnUiThread {
            activity.unit.shareWManagers = true
            ApiClient(activity).getLocksByUser()
            activity.recyclerView.adapter?.notifyDataSetChanged()
        }
    }

}
