/*
 * Room access to the activity log. `insert` overwrites rows whose key already exists. Both reads
 * return LiveData that Room re-runs when the table changes.
 */
package com.ixlatix.storagesmartentry.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ixlatix.storagesmartentry.database.entities.ActivityLog;
import com.ixlatix.storagesmartentry.database.entities.ActivityType;

import java.util.List;

/** Java, since callers read both getAll() and .all. Newest first. */
@Dao
public interface ActivityLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insert(List<ActivityLog> logs);
    @Query("DELETE FROM activityLogs") void deleteAll();
    /**
     * An empty `types` array matches no rows.
     */
    @Query("SELECT * FROM activityLogs WHERE activityType IN (:types) ORDER BY createdAt DESC")
    LiveData<List<ActivityLog>> observeAllWithTypes(ActivityType[] types);
    @Query("SELECT * FROM activityLogs ORDER BY createdAt DESC") LiveData<List<ActivityLog>> getAll();
}
