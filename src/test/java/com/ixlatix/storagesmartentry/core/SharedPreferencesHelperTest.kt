/*
 * Writes through SharedPreferencesHelper and reads the raw preferences file back, which pins the
 * key names and the stored form of enum values (their names as strings). It also checks that
 * logout resets the session values but keeps the custom environment.
 */
package com.ixlatix.storagesmartentry.core

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.ixlatix.storagesmartentry.helpers.Environment
import com.ixlatix.storagesmartentry.helpers.PREFS_NAME
import com.ixlatix.storagesmartentry.helpers.PREF_CUSTOM_ENVIRONMENT
import com.ixlatix.storagesmartentry.helpers.PREF_USER_TYPE
import com.ixlatix.storagesmartentry.helpers.PREF_USER_UUID
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SortDirection
import com.ixlatix.storagesmartentry.helpers.PREF_NAME_SORT_DIRECTION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val file = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Test
    fun valuesLiveUnderTheirKeysAndLogoutEndsTheSessionOnly() {
        val prefs = SharedPreferencesHelper(context)
        // commit() writes synchronously, so the helper sees the custom URL, which selects the
        // CustomDev environment.
        file.edit().putString(PREF_CUSTOM_ENVIRONMENT, "http://127.0.0.1:1234/").commit()
        prefs.userUUID = "u1"
        prefs.userType = PermissionHelper.UserType.Client
        prefs.setNameSortDirection(SortDirection.Descending)
        prefs.demoMode = true

        assertEquals("u1", file.getString(PREF_USER_UUID, null))
        assertEquals("Client", file.getString(PREF_USER_TYPE, null))
        assertEquals("Descending", file.getString(PREF_NAME_SORT_DIRECTION, null))
        assertEquals(Environment.CustomDev, prefs.environment)
        assertEquals("http://127.0.0.1:1234/", prefs.environment.baseUrl(context))

        // Logout resets the user UUID, user type, demo mode and sort direction, while the
        // environment's base URL survives.
        prefs.logout()
        assertEquals("", prefs.userUUID)
        assertNull(prefs.userType)
        assertFalse(prefs.demoMode)
        assertEquals(SortDirection.Ascending, prefs.getNameSortDirection())
        assertEquals("http://127.0.0.1:1234/", prefs.environment.baseUrl(context))
    }
}
