/*
 * Room row of the activityLogs table, keyed by uuid. The non-null columns start as empty text or
 * Unknown, so a freshly built row meets their NOT NULL constraints; only createdAt may stay null.
 */
package com.ixlatix.storagesmartentry.database.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One activity-log row. Java, since callers read both isSupport() and .isSupport. */
@Entity(tableName = "activityLogs")
public class ActivityLog {
    public static final String TAG = "ActivityLog";

    @PrimaryKey @NonNull public String uuid = "";
    @NonNull public ActivityType activityType = ActivityType.Unknown;
    @NonNull public String byUserName = "";
    @NonNull public String forUserName = "";
    @NonNull public String deviceName = "";
    @NonNull public String unitName = "";
    @NonNull public String accessCode = "";
    public String createdAt;
    public boolean support;

    public boolean isSupport() { return support; }
}
