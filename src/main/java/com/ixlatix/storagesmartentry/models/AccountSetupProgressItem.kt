/*
 * Builds an account-setup checklist by merging server-reported progress with local device state.
 * parseArrayWithValuesSet asks the API for notification preferences, then fetches local maps, then
 * shares, nesting each step in the previous callback so all three results are available together.
 * In the innermost callback it parses the JSON array, adds any required setup items the server
 * left out, drops the one-step item when its feature flag is off, and marks unfinished items
 * complete from local state before calling completion.
 */
package com.ixlatix.storagesmartentry.models

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.helpers.FeatureFlagHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * complete is a var so parseArrayWithValuesSet can set it after parsing; uuid is null for items
 * created by fromSetupItem.
 */
class AccountSetupProgressItem(val uuid: String? = null, val name: String, var complete: Boolean) {

    /**
     * The result can be null; such items fall into the else branch below and keep the server's
     * completion value.
     */
    fun setupItem(): UserAccountSetup? {
        return UserAccountSetup.fromRawValue(name)
    }

    companion object {

        fun parseArrayWithValuesSet(context: Context, jsonArray: JSONArray, completion: (items: List<AccountSetupProgressItem>) -> Unit) {
            val requiredSetupItems = UserAccountSetup.setupRequirements(context)
            val databaseHelper = DatabaseHelper(context)
            // completion is reached only after the preferences, maps and shares lookups have all
            // returned.
            ApiClient(context).getNotificationPreferences { error, notificationPreferences ->
                val notificationManager = NotificationManagerCompat.from(context)
                // True when at least one preference is enabled; an empty list gives false.
                val mobileNotificationsEnabled = notificationPreferences.map { it.enabled() }.contains(true)
                val devicePushNotificationEnabled = notificationManager.areNotificationsEnabled()
                databaseHelper.fetchAllMaps {
                    val maps = it
                    databaseHelper.fetchAllShares {
                        val mapsCount = maps.size
                        val sharesCount = it.size
                        val items: MutableList<AccountSetupProgressItem> = mutableListOf<AccountSetupProgressItem>()
                        // Entries missing any required key are skipped; duplicate names from the
                        // server are kept as given.
                        for (index in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(index)

                            val item = AccountSetupProgressItem.parse(jsonObject)
                            if (item != null) {
                                items.add(item)
                            }
                        }

                        // Add any required setup items the server did not report
                        requiredSetupItems.forEach { setupItem ->
                            if (!items.map { it.name }.contains(setupItem.rawValue)) {
                                items.add(AccountSetupProgressItem.fromSetupItem(setupItem))
                            }
                        }

                        val featureFlagHelper = FeatureFlagHelper(context)
                        // Removal happens before completion is derived, so a hidden one-step item
                        // is never returned, even if the server sent it.
                        if (!featureFlagHelper.has(FeatureFlagHelper.Feature.OneStepUnlock)) {
                            items.removeAll { it.setupItem() == UserAccountSetup.EnabledOneStep }
                        }

                        // Derive completion of unfinished items from local state
                        items.forEach { item ->
                            if (!item.complete) {
                                // Only items still incomplete are updated, so a server "true" is
                                // never turned false; e.g. an incomplete DownloadMap item with 2
                                // local maps becomes complete.
                                when (item.setupItem()) {
                                    UserAccountSetup.SetupNotifications -> {
                                        item.complete = devicePushNotificationEnabled && mobileNotificationsEnabled
                                    }
                                    UserAccountSetup.DownloadMap -> {
                                        item.complete = (mapsCount > 0)
                                    }
                                    UserAccountSetup.EnabledOneStep -> {
                                        val sharedPreferencesHelper = SharedPreferencesHelper(context)
                                        item.complete = sharedPreferencesHelper.oneTouchEnabled
                                    }
                                    UserAccountSetup.SharedUnit -> {
                                        item.complete = (sharesCount > 0)
                                    }
                                    else -> {}
                                }
                            }
                        }
                        completion(items)
                    }
                }
            }
        }

        fun parse(data: JSONObject): AccountSetupProgressItem? {
            // All three keys must be present or the entry yields null.
            return if (data.has("uuid") && data.has("name") && data.has("complete")) {
                AccountSetupProgressItem(
                    data.getString("uuid"),
                    data.getString("name"),
                    data.getBoolean("complete")
                )
            } else {
                null
            }
        }

        /**
         * A placeholder marked incomplete; the local checks above may still mark it complete.
         */
        fun fromSetupItem(setupItem: UserAccountSetup): AccountSetupProgressItem {
            return AccountSetupProgressItem(null, setupItem.rawValue, false)
        }

    }
}
