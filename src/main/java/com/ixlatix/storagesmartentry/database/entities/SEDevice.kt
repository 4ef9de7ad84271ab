package com.ixlatix.storagesmartentry.database.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Relation

/** The devices table as the entity of SEUnitandDevices' device relation. */
@Entity(tableName = PersistedNokeDevice.TABLE_NAME)
class SEDevice : PersistedNokeDevice()

class SEDeviceAndHold {
    @Embedded
    var device: PersistedNokeDevice = PersistedNokeDevice()

    @Relation(parentColumn = "uuid", entityColumn = "lockUUID")
    var holds: List<SEHold> = listOf()
}
