/*
 * Room row for users. fullName joins first and last name and trims the result, so a missing half
 * leaves no stray space, and nameString falls back to phone when both are empty.
 */
package com.ixlatix.storagesmartentry.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
class SEUser(
    @PrimaryKey var uuid: String = "",
    var firstName: String = "",
    var lastName: String = "",
    var phone: String = "",
    var email: String = "",
    var onSiteUUID: String? = null,
    var isEmployee: Boolean = false,
    var demoMode: Boolean = false
) {
    val fullName: String
        get() = "$firstName $lastName".trim()

    fun nameString(): String = fullName.ifEmpty { phone }
}
