/*
 * Performs a login request through ApiClient. On success it copies the session token, company,
 * site, user details, permissions and, optionally, feature flags out of the server's data object
 * into SharedPreferencesHelper, and saves the user record in the database. The caller's handler
 * runs once: directly on failure, or after the follow-up site fetch completes on success.
 */
package com.ixlatix.storagesmartentry.helpers

import android.content.Context
import com.google.gson.Gson
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.getDataJSONFromServerJSONString
import com.ixlatix.storagesmartentry.models.SEError
import org.json.JSONArray

class LoginHelper(private val context: Context) {
    /**
     * Logs in with email, or phone and dial code (the other ones empty), stores the session in
     * the preferences and the user in the database, fetches the user's sites and then calls handler (error null on success).
     */
    fun login(email : String, phone : String, countryDialCode: String, password : String, observeFeatureFlags : Boolean = true, handler: (error : SEError?, body : String?) -> Unit) {
        val prefs = SharedPreferencesHelper(context)
        val api = ApiClient(context)
        // A blank dial code becomes null; otherwise a plus sign is prefixed, so "44" is sent as
        // "+44".
        val dialCode = if (countryDialCode.isEmpty()) null else "+$countryDialCode"
        api.login(email.ifEmpty { null }, phone.ifEmpty { null }, dialCode, password, prefs.companyUUID.ifEmpty { null }) { error, body ->
            val data = body?.getDataJSONFromServerJSONString()
            if (error != null || data == null) {
                handler(error, body)
            } else {
                // getJSONObject and getString throw JSONException when a key is absent. Only
                // loginUrl, email and roleName use opt calls, which fall back to an empty string.
                val user = data.getJSONObject("user")
                // The stored username is the email, or the phone when no email was given.
                prefs.username = email.ifEmpty { phone }
                prefs.token = data.getString("token")
                prefs.setCompanyUUID(data.getString("companyUUID"))
                prefs.siteUUID = data.getString("siteUUID")
                prefs.mainColor = data.getString("mainColor")
                prefs.loginUrl = data.optString("loginUrl")
                prefs.userUUID = user.getString("uuid")
                DatabaseHelper(context).saveUser(Gson().fromJson(user.toString(), SEUser::class.java))
                prefs.userEmail = user.optString("email")
                // Server user types are mapped to enum names. An unknown type becomes UNHANDLED,
                // matches no constant, and leaves userType null.
                prefs.userType = PermissionHelper.UserType.values().firstOrNull { it.name == PermissionHelper.userTypeName(user.getString("userType")) }
                prefs.roleName = user.optString("roleName")
                // Permissions are stored as enum-name strings, and any unknown key is stored as
                // UNHANDLED.
                prefs.permissions = strings(user.getJSONArray("permissions")).map { PermissionHelper.permissionName(it) }
                if (observeFeatureFlags) {
                    prefs.setFeatureFlags(strings(user.getJSONArray("featureFlags")).map { FeatureFlagHelper.featureName(it) })
                }
                // The handler receives the site fetch error, if any, together with the original
                // login body.
                api.getSites { siteError -> handler(siteError, body) }
            }
        }
    }

    /**
     * Copies a JSONArray into a list of strings by index; an empty array gives an empty list.
     */
    private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }

    private fun shouldAskBiometrics(username: String, context: Context) : Boolean {
       val prefs = (SharedPreferencesHelper(context))

        var shouldAskBiometrics = true
        debugLog("BIOMETRICS", "IS ${prefs.username} = ${username}?")
        if ((prefs.username != username)) {
            prefs.hasStoredPassword = false
            prefs.didAskBiometrics = false
        } else if (prefs.didAskBiometrics) {
            shouldAskBiometrics = false
        }

        return shouldAskBiometrics
    }
}
