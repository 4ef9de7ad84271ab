/*
 * Room data access for the devices table. Writes replace whole rows by uuid, and targeted UPDATE
 * queries change single columns. Reads return plain lists or values on the calling thread, or
 * LiveData that Room refreshes when the table changes. Some methods find rows by uuid and others
 * by mac, so callers must pass the matching key. Keypads are told apart only by a K in
 * hwVersionString and fobs by hwType 'Fob', with enum columns compared as their constant names.
 */
package com.ixlatix.storagesmartentry.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.ixlatix.storagesmartentry.database.entities.ConnectionState;
import com.ixlatix.storagesmartentry.database.entities.HardwareType;
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice;

import java.util.List;

/** Java, since callers read getAll()/.all and both nullable and non-null LiveData lists. Keypads: "K" hardware versions. */
@Dao
public interface PersistedNokeDeviceDao {
    /**
     * REPLACE makes this an upsert: a row with the same uuid primary key is deleted and the new
     * object inserted, so every column takes the new object's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) void upsert(PersistedNokeDevice nokeDevice);
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insertAll(List<PersistedNokeDevice> devices);
    @Update void update(PersistedNokeDevice device);
    @Delete void delete(PersistedNokeDevice device);
    @Query("DELETE FROM devices") void deleteAll();
    @Query("DELETE FROM devices WHERE uuid = :uuid") void deleteByUUID(String uuid);
    @Query("SELECT * FROM devices") List<PersistedNokeDevice> getAll();
    /**
     * SQLite LIKE ignores ASCII case, so a lowercase k in the version also counts as a keypad; the
     * count, observe and NOT LIKE filters below use the same test.
     */
    @Query("SELECT * FROM devices WHERE hwVersionString LIKE '%K%'") List<PersistedNokeDevice> getAllKeypads();
    @Query("SELECT COUNT(*) FROM devices WHERE hwVersionString LIKE '%K%'") int getKeypadCount();
    @Query("SELECT COUNT(*) FROM devices") int getCount();
    @Query("SELECT uuid FROM devices") List<String> allDeviceUUIDs();
    /**
     * Returns stored fobs whose uuid is absent from the given list, that is, fobs no longer in the
     * caller's current set.
     */
    @Query("SELECT * FROM devices WHERE hwType = 'Fob' AND uuid NOT IN (:fobUUIDs)")
    List<PersistedNokeDevice> outdatedFobs(List<String> fobUUIDs);
    @Query("SELECT * FROM devices WHERE uuid = :uuid") PersistedNokeDevice deviceByUUID(String uuid);
    @Query("SELECT * FROM devices WHERE mac = :mac") PersistedNokeDevice deviceByMac(String mac);
    /**
     * The caller supplies the LIKE wildcards in pattern; only one row comes back even if several
     * macs match, and null when none does.
     */
    @Query("SELECT * FROM devices WHERE mac LIKE :pattern") PersistedNokeDevice deviceByShortMac(String pattern);
    @Query("SELECT connectionState FROM devices WHERE mac = :mac") ConnectionState connectionStateByMac(String mac);
    /**
     * Any state but Disconnected counts, so Discovered and Connecting devices are included.
     */
    @Query("SELECT * FROM devices WHERE connectionState != 'Disconnected'") List<PersistedNokeDevice> getConnectedDevices();
    @Query("SELECT * FROM devices WHERE hwType != 'Fob'") List<PersistedNokeDevice> getAllUnitControllers();
    @Query("SELECT * FROM devices WHERE hwType != 'Fob' AND hwVersionString NOT LIKE '%K%'")
    List<PersistedNokeDevice> getAllUnitControllersNoKeypads();
    @Query("SELECT * FROM devices WHERE hwVersionString NOT LIKE '%K%'") LiveData<List<PersistedNokeDevice>> observeDevicesNoKeypads();
    @Query("SELECT * FROM devices WHERE hwVersionString LIKE '%K%'") LiveData<List<PersistedNokeDevice>> observeKeypads();
    @Query("SELECT * FROM devices WHERE uuid = :uuid") LiveData<PersistedNokeDevice> observeDeviceWithUUID(String uuid);
    @Query("SELECT * FROM devices WHERE unitUUID = :unitUUID") LiveData<List<PersistedNokeDevice>> observeDevicesForUnitUUID(String unitUUID);
    @Query("SELECT * FROM devices WHERE hwType = :type") LiveData<List<PersistedNokeDevice>> observeDevicesWithType(HardwareType type);
    /**
     * observedEntities ties the LiveData to the devices table, so the raw query re-runs after any
     * change to it; the query must select columns that map onto PersistedNokeDevice.
     */
    @RawQuery(observedEntities = PersistedNokeDevice.class)
    LiveData<List<PersistedNokeDevice>> observeDevicesWithFilter(SimpleSQLiteQuery query);
    /**
     * A battery value of 0 marks low; the entity defaults it to 1, so new rows are not listed
     * here.
     */
    @Query("SELECT * FROM devices WHERE battery = 0") List<PersistedNokeDevice> lowBatteryDevices();
    @Query("SELECT uuid FROM devices WHERE battery = 0") List<String> lowBatteryDeviceUUIDs();
    @Query("SELECT * FROM devices WHERE gwDelinquent = 1") List<PersistedNokeDevice> badGatewayDevices();
    @Query("SELECT * FROM devices WHERE hwState IN ('Open', 'Unlocked', 'HoldOpen')") List<PersistedNokeDevice> openDevices();
    @Query("SELECT COUNT(*) FROM devices WHERE hwVersionString LIKE :pattern") int countForVersionString(String pattern);
    /**
     * Clears the unlock key and command on every row but leaves offlineRebootCmd and
     * offlineExpiration, so hasOfflineUnlock turns false while hasOfflineReboot may stay true.
     */
    @Query("UPDATE devices SET offlineKey = NULL, offlineUnlockCmd = NULL") void removeOfflineKeys();
    @Query("UPDATE devices SET offlineKey = :key, offlineUnlockCmd = :command WHERE mac = :mac")
    void updateMasterOfflineKey(String key, String command, String mac);
    @Query("UPDATE devices SET batteryStatus = :batteryStatus WHERE uuid = :uuid") void updateBatteryStatusByUUID(String batteryStatus, String uuid);
    /**
     * Room binds parameters by name, but the Java argument order differs between methods: uuid
     * comes first here and in updateInstallStep, while the other updates take it last.
     */
    @Query("UPDATE devices SET linkQuality = :linkQuality, linkCost = :linkCost, radioPower = :radioPower, nextHopRssi = :nextHopRssi WHERE uuid = :uuid")
    void updateMeshNetworkInfo(String uuid, int linkQuality, int linkCost, int radioPower, int nextHopRssi);
    @Query("UPDATE devices SET fwVersionString = :fwVersion WHERE uuid = :uuid") void updateFwVersion(String fwVersion, String uuid);
    @Query("UPDATE devices SET wpVersion = :wpVersion WHERE uuid = :uuid") void updateWpVersion(String wpVersion, String uuid);
    @Query("UPDATE devices SET connectionState = :state WHERE mac = :mac") void updateConnectionStateByMac(ConnectionState state, String mac);
    @Query("UPDATE devices SET connectionState = 'Disconnected'") void setDevicesToDisconnected();
    @Query("UPDATE devices SET installStep = :step WHERE uuid = :uuid") void updateInstallStep(String uuid, int step);
}
