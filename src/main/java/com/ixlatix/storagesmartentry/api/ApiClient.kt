/*
 * Each server endpoint the app uses is one method. Almost all of them go through call(), which
 * copies the body, adds the selected site and company, sends it with the bearer token, and turns
 * the status into an SEError or the response's data object. Some methods hand the parsed results
 * straight to the caller. Others first write them through the lazily built DatabaseHelper,
 * starting each save in the callback of the one before. Completions are posted to the main thread
 * with ui(). afterStoring() queues a read behind pending writes, so that a callback runs after the
 * stored data is in place.
 */
package com.ixlatix.storagesmartentry.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Method
import com.google.gson.Gson
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.PersistedSEZone
import com.ixlatix.storagesmartentry.database.entities.SEAccessCode
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.database.entities.SEHold
import com.ixlatix.storagesmartentry.database.entities.SEHoliday
import com.ixlatix.storagesmartentry.database.entities.SEShare
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.database.entities.SESiteMap
import com.ixlatix.storagesmartentry.database.entities.SESiteMapSVG
import com.ixlatix.storagesmartentry.database.entities.SESupportTicket
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.database.entities.SiteImage
import com.ixlatix.storagesmartentry.extensions.toServerDateString
import com.ixlatix.storagesmartentry.helpers.ImageType
import com.ixlatix.storagesmartentry.helpers.NotificationHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.AccountSetupProgressItem
import com.ixlatix.storagesmartentry.models.ActivityQuery
import com.ixlatix.storagesmartentry.models.FailedHardwareReason
import com.ixlatix.storagesmartentry.models.InstallChecklist
import com.ixlatix.storagesmartentry.models.InternalNotification
import com.ixlatix.storagesmartentry.models.NoteComment
import com.ixlatix.storagesmartentry.models.NotificationPreference
import com.ixlatix.storagesmartentry.models.ReleaseNote
import com.ixlatix.storagesmartentry.models.Role
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.models.SEZone
import com.ixlatix.storagesmartentry.models.SiteAudit
import com.ixlatix.storagesmartentry.models.Tutorial
import com.ixlatix.storagesmartentry.models.UnitNote
import com.ixlatix.storagesmartentry.viewmodels.ActivityLogViewModel
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Date

/**
 * The app's client for the storage-site server: JSON over HTTP (Fuel) to the base URL of the environment in the
 * preferences, carrying the session token. Server errors become SEError (raw body in jsonReceived). Results are
 * stored through DatabaseHelper where the screens read them; every completion runs on the main thread, after storing.
 */
class ApiClient(private val context: Context) {
    /**
     * The base URL, token, selected site, company and device uuid are read from prefs when each
     * request is built, so any change to them applies from the next call onward.
     */
    private val prefs = SharedPreferencesHelper(context)
    /**
     * The helper is built on the first answer that stores or reads data, so methods that only send
     * never create it.
     */
    private val db by lazy { DatabaseHelper(context) }
    /**
     * Shared by list() and the single-object parses, which map JSON fields onto the entity classes
     * by name.
     */
    private val gson = Gson()

    /**
     * This posts the block rather than running it, so even on the main thread the completion runs
     * only after the current code returns. Every completion passed to this class reaches the
     * caller through here or through afterStoring.
     */
    private fun ui(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** Sends [body] (with the selected site and company) to [path]; [done] gets the error or the "data" object and raw body, off the main thread. */
    private fun call(path: String, json: JSONObject = JSONObject(), done: (SEError?, JSONObject, String) -> Unit) {
        // Copying through toString leaves the caller's object unchanged when the site and company
        // keys are added below.
        val body = JSONObject(json.toString())
        // Keys the caller set are kept. For example, getSites sends no siteUUID, so the selected
        // site is used, while fetchSiteAudits passes its own siteUUID and that value goes out.
        if (!body.has("siteUUID")) body.put("siteUUID", prefs.siteUUID)
        if (!body.has("companyUUID")) body.put("companyUUID", prefs.companyUUID)
        request(Method.POST, path).body(body.toString()).response { _, response, result ->
            val text = String(response.data)
            // Any 2xx status is a success, even with an empty body. A 404 with no body becomes
            // SEError(404, Fuel's failure message), while a 400 with a body is parsed by
            // SEError.fromServer.
            val error = when {
                response.statusCode in 200..299 -> null
                // result.component2() is Fuel's error for the failed request, or null.
                text.isEmpty() -> SEError(response.statusCode, result.component2()?.message)
                else -> SEError.fromServer(text, response.statusCode)
            }
            // data is the response's "data" object only on success. On error, on an unparseable
            // body, or when the "data" key is missing, it is an empty JSONObject, so callers can
            // read it with opt* calls and get their defaults.
            done(error, (if (error == null) try { JSONObject(text).optJSONObject("data") } catch (e: Exception) { null } else null) ?: JSONObject(), text)
        }
    }

    /**
     * The path is appended directly to the environment's base URL. downloadFirmware and saveImage
     * use this directly, so they skip call's site and company fields and its status handling.
     */
    private fun request(method: Method, path: String) = Fuel.request(method, prefs.environment.baseUrl(context) + path)
        .header("Authorization", "Bearer ${prefs.token}").header("Content-Type", "application/json")

    /**
     * Used for endpoints whose answer only means success or failure; the data and the raw body are
     * dropped.
     */
    private fun send(path: String, body: JSONObject, completion: (SEError?) -> Unit) = call(path, body) { e, _, _ -> ui { completion(e) } }

    /**
     * putOpt skips null values, so an optional argument left null leaves its key out. For example,
     * json("email" to null, "phone" to p) sends only phone. JSONObject and JSONArray values are
     * nested as they are.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { putOpt(it.first, it.second) } }

    /**
     * With a null array the range is 0 until 0, so the !! is never reached and the result is
     * empty.
     */
    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    /**
     * reified T gives Gson the element class; each object is turned back into a string for it to
     * parse.
     */
    private inline fun <reified T> list(array: JSONArray?): List<T> = objects(array).map { gson.fromJson(it.toString(), T::class.java) }

    // -- Session and user

    fun login(email: String?, phone: String?, countryCode: String?, password: String, companyUUID: String?, completion: (SEError?, String?) -> Unit) =
        call("user/login/", json("email" to email, "phone" to phone, "countryCode" to countryCode, "password" to password,
            "companyUUID" to (companyUUID ?: prefs.companyUUID))) { e, _, raw -> ui { completion(e, raw) } }

    /**
     * The raw body is passed back so the caller can read the server's reply. Contact fields left
     * null are not sent.
     */
    fun resetPassword(email: String?, phone: String?, countryCode: String?, completion: (SEError?, String?) -> Unit) =
        call("user/password/reset/", json("email" to email, "phone" to phone, "countryCode" to countryCode)) { e, _, raw -> ui { completion(e, raw) } }

    /**
     * Same shape as resetPassword, but all three contact fields are required.
     */
    fun resetPinPhone(email: String, phone: String, countryCode: String, completion: (SEError?, String?) -> Unit) =
        call("user/pin/reset/", json("email" to email, "phone" to phone, "countryCode" to countryCode)) { e, _, raw -> ui { completion(e, raw) } }

    /**
     * Null names or email are left out of the body, so only the given fields reach user/edit/.
     */
    fun updateUser(firstName: String?, lastName: String?, email: String?, completion: (SEError?) -> Unit) =
        send("user/edit/", json("firstName" to firstName, "lastName" to lastName, "email" to email), completion)

    fun userSettings(language: String, timeZone: String, temperature: String, useSiteTime: String, completion: (SEError?) -> Unit) =
        send("user/settings/", json("language" to language, "timeZone" to timeZone, "temperature" to temperature, "useSiteTime" to useSiteTime), completion)

    fun setUserNotificationsActive(active: Boolean, completion: (SEError?) -> Unit) = send("user/notifications/active/", json("active" to active), completion)

    /**
     * On success the steps array goes to AccountSetupProgressItem.parseArrayWithValuesSet, which
     * answers through its own callback. Only then is the completion posted. A missing "steps" key
     * is parsed as an empty array.
     */
    fun getUserAccountSetupStatus(completion: (SEError?, List<AccountSetupProgressItem>) -> Unit) = call("user/setup/") { e, data, _ ->
        if (e != null) ui { completion(e, emptyList()) }
        else AccountSetupProgressItem.parseArrayWithValuesSet(context, data.optJSONArray("steps") ?: JSONArray()) { ui { completion(null, it) } }
    }

    fun updateUserAccountSetup(item: AccountSetupProgressItem, completion: (SEError?) -> Unit) =
        send("user/setup/edit/", json("uuid" to item.uuid, "name" to item.name), completion)

    /**
     * Fire and forget: the answer is ignored. The device uuid here comes from NotificationHelper,
     * while unregisterDevice reads prefs.deviceUUID.
     */
    fun registerDevice(token: String) = call("device/register/", json("token" to token, "deviceUUID" to NotificationHelper().getDeviceUUID(context))) { _, _, _ -> }

    fun unregisterDevice(token: String) = call("device/unregister/", json("token" to token, "deviceUUID" to prefs.deviceUUID)) { _, _, _ -> }

    /**
     * Fire and forget, like registerDevice.
     */
    fun onSite(onSite: Boolean) = call("user/onsite/", json("onSite" to onSite)) { _, _, _ -> }

    /**
     * On error data is empty, so the user is null. Note that the error is the second argument
     * here.
     */
    fun getUser(mac: String, completion: (JSONObject?, SEError?) -> Unit) = call("user/fob/", json("mac" to mac)) { e, data, _ ->
        ui { completion(data.optJSONObject("user"), e) }
    }

    fun userPin(userUUID: String, completion: (SEError?) -> Unit) = send("user/pin/", json("userUUID" to userUUID), completion)

    fun userPinVoice(userUUID: String, completion: (SEError?) -> Unit) = send("user/pin/voice/", json("userUUID" to userUUID), completion)

    fun userServiceAccountCreate(user: JSONObject, completion: (SEError?) -> Unit) = send("user/service/create/", user, completion)

    /**
     * On error data is an empty object, so the list is empty.
     */
    fun fetchRoles(completion: (SEError?, List<Role>) -> Unit) = call("roles/") { e, data, _ ->
        ui { completion(e, objects(data.optJSONArray("roles")).map { Role.parse(it) }) }
    }

    // -- Sites

    /** The user's sites with their hours (saveSites) and the selected site's holidays (saveHolidays). */
    fun getSites(completion: (SEError?) -> Unit) = call("sites/") { e, data, _ ->
        if (e != null) ui { completion(e) } else {
            // A missing "sites" key is passed as an empty array.
            db.saveSites(SESite.Deserializer().deserializeArray((data.optJSONArray("sites") ?: JSONArray()).toString()))
            // The completion hangs on saveHolidays, which is issued after saveSites. A null result
            // from deserializeList is stored as an empty list.
            db.saveHolidays(SEHoliday.Deserializer().deserializeList(data.optJSONArray("holidays") ?: JSONArray()) ?: emptyList()) { ui { completion(null) } }
        }
    }

    /** The selected site's image, stored with saveSiteImage. */
    fun getSiteImage(completion: (SEError?) -> Unit) = call("site/image/") { e, data, _ ->
        if (e != null) ui { completion(e) }
        else Fuel.get(data.optString("imageURL")).response { _, response, _ ->
            if (response.statusCode == 200) db.saveSiteImage(SiteImage(response.data))
            // The image URL is fetched with a plain Fuel.get, without the bearer header, and only
            // status 200 counts as success. On failure nothing is stored and the error carries
            // only the status. afterStoring holds the callback until the saveSiteImage write has
            // run.
            afterStoring { completion(if (response.statusCode == 200) null else SEError(response.statusCode, null)) }
        }
    }

    /**
     * The body starts empty; call() still adds the selected site and company.
     */
    fun syncUnitDetails(completion: (SEError?) -> Unit) = send("site/sync/", JSONObject(), completion)

    /**
     * Errors are dropped: an error, a missing code and an empty code all give null.
     */
    fun checkForDailyAccessCode(completion: (String?) -> Unit) = call("site/accesscode/daily/") { _, data, _ ->
        ui { completion(data.optString("code").ifEmpty { null }) }
    }

    fun getInternalNotifications(completion: (SEError?, List<InternalNotification>) -> Unit) = call("notifications/internal/") { e, data, _ ->
        ui { completion(e, list(data.optJSONArray("notifications"))) }
    }

    fun getReleaseNotes(completion: (SEError?, List<ReleaseNote>) -> Unit) = call("releasenotes/") { e, data, _ ->
        ui { completion(e, list(data.optJSONArray("releaseNotes"))) }
    }

    /**
     * On success the whole data object is passed; on error it is null.
     */
    fun getSiteWeather(completion: (SEError?, JSONObject?) -> Unit) = call("site/weather/") { e, data, _ -> ui { completion(e, if (e == null) data else null) } }

    // -- Units and locks

    /** Fetches the user's units, their devices, holds and zones (and a manager's tenants) and stores them before calling back. */
    fun getLocksByUser(completion: (() -> Unit)? = null) = call("locks/user/") { e, data, raw ->
        if (e != null) ui { completion?.invoke() } else {
            // Tenants are stored only when PermissionHelper says the user is not a client;
            // otherwise the "users" list is ignored.
            if (!PermissionHelper(context).isClient) db.saveTenants(list(data.optJSONArray("users")))
            // Each save starts in the previous one's callback, so units, devices, zones and holds
            // are written in that order and the completion runs after the holds. On error nothing
            // is stored, and the completion runs with no error information.
            db.saveUnits(list<SEUnit>(data.optJSONArray("units"))) {
                db.saveDevices(list<PersistedNokeDevice>(data.optJSONArray("locks"))) {
                    db.saveZones(list<PersistedSEZone>(data.optJSONArray("zones"))) {
                        // Holds are parsed from the whole raw body, not from data.
                        db.saveHolds(SEHold.Deserializer().deserializeArray(raw)) { ui { completion?.invoke() } }
                    }
                }
            }
        }
    }

    /**
     * The unit is saved alone, then its locks, then the holds from the raw body.
     */
    fun getLockDetails(unitUUID: String, completion: (SEError?) -> Unit) = call("unit/details/", json("unitUUID" to unitUUID)) { e, data, raw ->
        if (e != null) ui { completion(e) }
        else db.saveUnit(gson.fromJson(data.getJSONObject("unit").toString(), SEUnit::class.java)) {
            // deleteOutdated is false here, unlike getLocksByUser's full list, because this answer
            // carries only this unit's locks.
            db.saveDevices(list<PersistedNokeDevice>(data.optJSONArray("locks")), deleteOutdated = false) {
                db.saveHolds(SEHold.Deserializer().deserializeArray(raw)) { ui { completion(null) } }
            }
        }
    }

    /**
     * Two overloads share this endpoint, and each sends only its one field.
     */
    fun editUnit(unitUUID: String, name: String, completion: (SEError?) -> Unit) = send("unit/edit/", json("unitUUID" to unitUUID, "name" to name), completion)

    fun editUnit(unitUUID: String, isExit: Boolean, completion: (SEError?) -> Unit) = send("unit/edit/", json("unitUUID" to unitUUID, "isExit" to isExit), completion)

    fun userCheckout(unitUUID: String, completion: (SEError?) -> Unit) = send("unit/checkout/", json("unitUUID" to unitUUID), completion)

    fun unlockRequestPin(userUUID: String, completion: (SEError?) -> Unit) = send("unit/unlock/pin/", json("userUUID" to userUUID), completion)

    fun unlockWithPin(unitUUID: String, pin: String, completion: (SEError?) -> Unit) = send("unit/unlock/withpin/", json("unitUUID" to unitUUID, "pin" to pin), completion)

    fun requestManagerAccess(ownerUUID: String, unitUUID: String, completion: (SEError?) -> Unit) =
        send("unit/access/request/", json("ownerUUID" to ownerUUID, "unitUUID" to unitUUID), completion)

    fun removeManagerShare(unitUUID: String, completion: (SEError?) -> Unit) = send("unit/share/manager/remove/", json("unitUUID" to unitUUID), completion)

    fun requestRemoteUnlock(mac: String, completion: (SEError?) -> Unit) = send("lock/unlock/remote/", json("mac" to mac), completion)

    /** Answers a motion alert: [keep] the lock's motion delay running, or end it. */
    fun motionDelay(mac: String, keep: Boolean, completion: (SEError?) -> Unit) = send("lock/motion/delay/", json("mac" to mac, "keep" to keep), completion)

    fun locateLock(lockUUID: String, completion: (SEError?) -> Unit) = send("lock/locate/", json("lockUUID" to lockUUID), completion)

    fun selfLockLocate(lockUUID: String, completion: (SEError?) -> Unit) = send("lock/locate/self/", json("lockUUID" to lockUUID), completion)

    /** Battery, mesh and version state of the site's devices, stored with updateBatteryStatuses. */
    fun getLockInfo(completion: (SEError?) -> Unit) = call("locks/info/") { e, data, _ ->
        if (e != null) ui { completion(e) } else db.updateBatteryStatuses(data.optJSONArray("locks") ?: JSONArray()) { ui { completion(null) } }
    }

    /**
     * The second completion argument is always null, because the response data is not read.
     */
    fun editLock(lockUUID: String, name: String, type: String, sync: String, installLocation: String, completion: (SEError?, Any?) -> Unit) =
        call("lock/edit/", json("lockUUID" to lockUUID, "name" to name, "type" to type, "sync" to sync, "installLocation" to installLocation)) { e, _, _ ->
            ui { completion(e, null) }
        }

    /**
     * putOpt leaves out null flags, so editLock(id, null, true) sends only lockUUID and
     * frontMotion.
     */
    fun editLock(lockUUID: String, alarmsOn: Boolean?, frontMotion: Boolean? = null, completion: (SEError?) -> Unit) =
        send("lock/edit/", JSONObject().put("lockUUID", lockUUID).putOpt("alarmsOn", alarmsOn).putOpt("frontMotion", frontMotion), completion)

    /**
     * Same endpoint as editLock, but it sends only the new MAC.
     */
    fun editLockMac(lockUUID: String, mac: String, completion: (SEError?, Any?) -> Unit) =
        call("lock/edit/", json("lockUUID" to lockUUID, "mac" to mac)) { e, _, _ -> ui { completion(e, null) } }

    fun deleteLock(lockUUID: String, completion: (SEError?) -> Unit) = send("lock/delete/", json("lockUUID" to lockUUID), completion)

    /** Error 133 when some failed: its jsonReceived lists them under data.failedLocks. */
    fun createLocks(locks: JSONArray, completion: (SEError?) -> Unit) = send("locks/create/", json("locks" to locks), completion)

    /**
     * Same endpoint as createLocks, but it returns the first uuid. The result is null when "uuids"
     * is missing, and an empty string when the array is empty, because that is optString's
     * default.
     */
    fun createSingleLock(locks: JSONArray, completion: (SEError?, String?) -> Unit) = call("locks/create/", json("locks" to locks)) { e, data, _ ->
        ui { completion(e, data.optJSONArray("uuids")?.optString(0)) }
    }

    /**
     * An empty or missing uuid becomes null. The uuid comes first and the error second.
     */
    fun createKeypad(keypad: JSONObject, completion: (String?, SEError?) -> Unit) = call("keypad/create/", keypad) { e, data, _ ->
        ui { completion(data.optString("uuid").ifEmpty { null }, e) }
    }

    /** The raw body: {"data": {<settings>, "lockUUID"}}; setLockSettings sends that object back. */
    fun getLockSettings(lockUUID: String, completion: (SEError?, String?) -> Unit) =
        call("lock/settings/", json("lockUUID" to lockUUID)) { e, _, raw -> ui { completion(e, raw) } }

    /**
     * The settings object is nested under the "settings" key, not merged into the body.
     */
    fun setLockSettings(settings: JSONObject, completion: (SEError?) -> Unit) = send("lock/settings/edit/", json("settings" to settings), completion)

    /**
     * On error data is empty, so the array is null.
     */
    fun getManufacturingData(mac: String, hwVersion: String, completion: (SEError?, JSONArray?) -> Unit) =
        call("lock/manufacturing/", json("mac" to mac, "hwVersion" to hwVersion)) { e, data, _ -> ui { completion(e, data.optJSONArray("manufacturing")) } }

    fun lockUpdateFirmwareVersion(lockUUID: String, fwVersion: String, completion: (SEError?) -> Unit) =
        send("lock/firmware/", json("lockUUID" to lockUUID, "fwVersion" to fwVersion), completion)

    /**
     * An error yields false, because data is empty and optBoolean defaults to false.
     */
    fun fobVersionCheck(version: String, completion: (Boolean) -> Unit) =
        call("fob/version/", json("version" to version)) { _, data, _ -> ui { completion(data.optBoolean("needsUpdate")) } }

    /**
     * The array is read before the error check. On error data is empty, so it is null and never
     * used.
     */
    fun getZones(completion: (SEError?, List<SEZone>?) -> Unit) = call("zones/") { e, data, _ ->
        val zones = data.optJSONArray("zones")
        // On success the same array is stored as PersistedSEZone rows and also parsed into SEZone
        // for the callback.
        if (e != null) ui { completion(e, null) }
        else db.saveZones(list<PersistedSEZone>(zones)) { ui { completion(null, objects(zones).map { SEZone.parse(it) }) } }
    }

    /** The commands a lock takes for [type] ("unlock", "unshackle", "reboot", "test", "firmware", "fobSetup", "fobSync"). */
    fun requestLockCommands(type: String, mac: String, session: String, extra: JSONObject?, completion: (JSONObject?, SEError?) -> Unit) {
        val body = json("type" to type, "mac" to mac, "session" to session)
        // Keys in extra are copied on top, so an extra key named type, mac or session replaces the
        // value set above.
        extra?.keys()?.forEach { body.put(it, extra.get(it)) }
        // The data object is passed only on success.
        call("lock/commands/", body) { e, data, _ -> ui { completion(if (e == null) data else null, e) } }
    }

    /**
     * This goes through request, not call: no site or company is added, and only status 200 counts
     * as success.
     */
    fun downloadFirmware(request: JSONObject, destination: File, completion: (SEError?) -> Unit) =
        request(Method.POST, "firmware/download/").body(request.toString()).response { _, response, _ ->
            val error = if (response.statusCode == 200) null else SEError.fromServer(String(response.data), response.statusCode)
            // The whole body replaces the destination's contents. On error the file is left as it
            // was.
            if (error == null) destination.writeBytes(response.data)
            ui { completion(error) }
        }

    // -- Shares

    /** Shares the user received, stored with updateReceivedShares. */
    fun sharesForUser(completion: () -> Unit) = call("shares/received/") { e, _, raw ->
        if (e == null) db.updateReceivedShares(SEShare.Deserializer().deserializeArray(raw))
        // This runs on success and on error alike, and the completion takes no error argument.
        afterStoring(completion)
    }

    /** Shares the user gave, stored with saveShares, and their recipients. */
    fun sharesByUser(completion: (() -> Unit)? = null) = call("shares/given/") { e, data, raw ->
        if (e == null) {
            // Recipients are saved first, then the shares; nothing is stored on error.
            db.saveSharedUsers(list(data.optJSONArray("users")), false)
            db.saveShares(SEShare.Deserializer().deserializeArray(raw))
        }
        // Reached on error too, and the callback gets no error.
        afterStoring { completion?.invoke() }
    }

    /**
     * unitUUIDs becomes a JSONArray. A null endDate leaves "endDate" out of the body.
     */
    fun createShares(email: String, phone: String, countryCode: String, unitUUIDs: List<String>, endDate: Date?, callback: (SEError?) -> Unit) =
        send("shares/create/", json("email" to email, "phone" to phone, "countryCode" to countryCode, "unitUUIDs" to JSONArray(unitUUIDs),
            "endDate" to endDate?.toServerDateString()), callback)

    /**
     * The same endpoint serves both directions, chosen by the share flag.
     */
    fun shareWithManager(unitUUIDs: List<String>, share: Boolean = true, callback: (SEError?) -> Unit) =
        send("shares/manager/", json("unitUUIDs" to JSONArray(unitUUIDs), "share" to share), callback)

    /**
     * Only the contact fields given are sent; null ones are left out.
     */
    fun deleteShare(unitUUID: String, email: String?, phone: String?, countryCode: String?, completion: (SEError?) -> Unit) =
        send("share/delete/", json("unitUUID" to unitUUID, "email" to email, "phone" to phone, "countryCode" to countryCode), completion)

    // -- Holds: each answer carries every hold the user sees, stored with saveHolds

    private fun hold(path: String, body: JSONObject, completion: (SEError?) -> Unit) = call(path, body) { e, _, raw ->
        if (e != null) ui { completion(e) } else db.saveHolds(SEHold.Deserializer().deserializeArray(raw)) { ui { completion(null) } }
    }

    /** Holds the lock open until [endDate] (indefinitely without one); error 130 outside site hours unless [forceOpen]. */
    fun holdOpen(lockUUID: String, endDate: Date? = null, forceOpen: Boolean = false, completion: (SEError?) -> Unit) =
        hold("hold/open/", json("lockUUID" to lockUUID, "endTime" to endDate?.toServerDateString(), "forceOpen" to forceOpen), completion)

    /**
     * Both times go through toServerDateString; unlike in holdOpen, neither one is optional.
     */
    fun scheduleHold(lockUUID: String, startDate: Date, endDate: Date, completion: (SEError?) -> Unit) =
        hold("hold/schedule/", json("lockUUID" to lockUUID, "startTime" to startDate.toServerDateString(), "endTime" to endDate.toServerDateString()), completion)

    /**
     * This goes through hold(), so the holds in the answer are saved before the completion runs.
     */
    fun cancelHold(holdUUID: String, completion: (SEError?) -> Unit) = hold("hold/cancel/", json("holdUUID" to holdUUID), completion)

    // -- Notes

    private fun comments(path: String, body: JSONObject, completion: (SEError?, List<NoteComment>) -> Unit) = call(path, body) { e, data, _ ->
        ui { completion(e, objects(data.optJSONArray("comments")).map { NoteComment.parse(it) }) }
    }

    /** A new task on the selected site (on [unitUUID] when given). */
    fun createNote(heading: String, description: String, unitUUID: String? = null, completion: (SEError?) -> Unit) =
        send("note/create/", json("heading" to heading, "description" to description, "unitUUID" to unitUUID), completion)

    /**
     * Each entry of the "notes" array is built with UnitNote.parse; on error the list is empty.
     */
    fun getUnitNotes(unitUUID: String, completion: (SEError?, List<UnitNote>) -> Unit) = call("notes/", json("unitUUID" to unitUUID)) { e, data, _ ->
        ui { completion(e, objects(data.optJSONArray("notes")).map { UnitNote.parse(it) }) }
    }

    fun editNote(note: JSONObject, completion: (SEError?) -> Unit) = send("note/edit/", json("note" to note), completion)

    fun deleteNote(noteUUID: String, completion: (SEError?) -> Unit) = send("note/delete/", json("noteUUID" to noteUUID), completion)

    /**
     * Reading, creating, editing and deleting comments all go through comments(). Each hands back
     * the parsed "comments" array of its own answer, or an empty list on error.
     */
    fun readNoteComments(noteUUID: String, completion: (SEError?, List<NoteComment>) -> Unit) = comments("note/comments/", json("noteUUID" to noteUUID), completion)

    fun createNoteComment(noteUUID: String, comment: String, completion: (SEError?, List<NoteComment>) -> Unit) =
        comments("note/comment/create/", json("noteUUID" to noteUUID, "comment" to comment), completion)

    /**
     * The comment is addressed by its Int id, with the note uuid sent alongside.
     */
    fun editNoteComment(commentId: Int, noteUUID: String, comment: String, completion: (SEError?, List<NoteComment>) -> Unit) =
        comments("note/comment/edit/", json("id" to commentId, "noteUUID" to noteUUID, "comment" to comment), completion)

    fun deleteNoteComment(commentId: Int, noteUUID: String, completion: (SEError?, List<NoteComment>) -> Unit) =
        comments("note/comment/delete/", json("id" to commentId, "noteUUID" to noteUUID), completion)

    // -- Gateways

    /** The site's gateways with their stats, stored with saveGateways. */
    fun gatewayStats(completion: (SEError?) -> Unit) = call("gateways/") { e, _, raw ->
        if (e == null) db.saveGateways(SEGateway.Deserializer().deserializeArray(raw))
        // On success saveGateways is issued first and afterStoring makes the callback wait behind
        // it. On error nothing is stored and e is passed on.
        afterStoring { completion(e) }
    }

    /**
     * An empty or missing uuid becomes null.
     */
    fun createGateway(name: String, serial: String, comments: String, completion: (SEError?, String?) -> Unit) =
        call("gateway/create/", json("name" to name, "serial" to serial, "comments" to comments)) { e, data, _ -> ui { completion(e, data.optString("uuid").ifEmpty { null }) } }

    /** Stores the gateway's image URL on its row. */
    fun checkForImageUrl(gatewayUUID: String) = call("gateway/image/", json("gatewayUUID" to gatewayUUID)) { e, data, _ ->
        if (e == null) db.fetchGatewayByUUID(gatewayUUID) { gateway ->
            gateway?.let { it.imageUrl = data.optString("imageURL").ifEmpty { null }; db.updateGateway(it) }
        }
    }

    // -- Access codes

    fun getAccessCodes(completion: (SEError?) -> Unit) = call("accesscodes/") { e, data, _ ->
        if (e != null) ui { completion(e) } else db.saveAccessCodes(list<SEAccessCode>(data.optJSONArray("accessCodes"))) { ui { completion(null) } }
    }

    /**
     * Only the code's uuid is sent.
     */
    fun resendCode(code: SEAccessCode, completion: (SEError?) -> Unit) = send("accesscode/resend/", json("uuid" to code.uuid), completion)

    // -- Activity

    /** Stores the matching activity (clearing the stored rows first when [clearOldActivity]). */
    fun activitySearch(query: ActivityQuery, clearOldActivity: Boolean, completion: (SEError?) -> Unit) =
        call("activity/search/", json("query" to ActivityQuery.Serializer().serialize(query))) { e, data, _ ->
            if (e == null) {
                // Clearing is issued before saving, so the search result replaces the stored rows.
                // With clearOldActivity false, the new rows are added alongside the stored ones.
                if (clearOldActivity) db.deleteAllActivity()
                // Each entry is mapped by Gson, then activityType is set from its "subtype" field
                // through ActivityLogViewModel.activityType.
                db.saveActivity(objects(data.optJSONArray("activity")).map { entry ->
                    gson.fromJson(entry.toString(), ActivityLog::class.java).also { it.activityType = ActivityLogViewModel.activityType(entry.optString("subtype")) }
                })
            }
            // Runs on error too; in that case nothing has been cleared or stored.
            afterStoring { completion(e) }
        }

    // -- Images

    /** Uploads a photo of a lock or note; calls back with its URL, null on failure. */
    fun saveImage(type: ImageType, uuid: String, file: File, completion: (String?) -> Unit) =
        request(Method.POST, "image/upload/?type=${type.name}&uuid=$uuid").header("Content-Type", "image/jpeg").body(file.readBytes()).response { _, response, _ ->
            val url = if (response.statusCode == 200) JSONObject(String(response.data)).optJSONObject("data")?.optString("url") else null
            // The URL is null for any status other than 200; the body is read for data.url only on
            // 200.
            ui { completion(url) }
        }

    fun deleteImage(type: ImageType, uuid: String, completion: (SEError?) -> Unit) = send("image/delete/", json("type" to type.name, "uuid" to uuid), completion)

    /** Downloads [url] into a cache file (left empty on failure). */
    fun downloadImage(url: String, completion: (SEError?, File) -> Unit) {
        // The file is named by the URL's hashCode, so the same URL reuses one cache file and each
        // download overwrites it. hashCode can be negative, which puts a second dash in the name.
        val file = File(context.cacheDir, "image-${url.hashCode()}")
        Fuel.get(url).response { _, response, _ ->
            val error = if (response.statusCode == 200) null else SEError(response.statusCode, null)
            // On failure the file is truncated to zero bytes, so no image from an earlier download
            // of the same URL remains.
            file.writeBytes(if (error == null) response.data else ByteArray(0))
            ui { completion(error, file) }
        }
    }

    // -- Notifications

    fun getNotificationPreferences(completion: (SEError?, List<NotificationPreference>) -> Unit) = call("notifications/preferences/") { e, data, _ ->
        ui { completion(e, objects(data.optJSONArray("preferences")).mapNotNull { NotificationPreference.parse(it) }) }
    }

    fun setNotificationPreferences(body: JSONObject, completion: (SEError?) -> Unit) = send("notifications/preferences/edit/", body, completion)

    // -- Install

    fun fetchSiteAudits(siteUUID: String, completion: (SEError?, List<SiteAudit>) -> Unit) = call("audits/", json("siteUUID" to siteUUID)) { e, data, _ ->
        ui { completion(e, objects(data.optJSONArray("audits")).map { SiteAudit.parse(it) }) }
    }

    /**
     * A missing "audit" object gives null.
     */
    fun createSiteAudit(completion: (SEError?, SiteAudit?) -> Unit) = call("audit/create/") { e, data, _ ->
        ui { completion(e, data.optJSONObject("audit")?.let { SiteAudit.parse(it) }) }
    }

    /** Access codes to try on a keypad (its device uuid). */
    fun getTestAccessCodes(lockUUID: String, completion: (SEError?, List<String>) -> Unit) = call("lock/accesscodes/test/", json("lockUUID" to lockUUID)) { e, data, _ ->
        ui { completion(e, data.optJSONArray("codes")?.let { codes -> (0 until codes.length()).map { codes.getString(it) } } ?: emptyList()) }
    }

    fun getFailedHardwareReasons(completion: (SEError?, List<FailedHardwareReason>) -> Unit) = call("hardware/failed/reasons/") { e, data, _ ->
        ui { completion(e, list(data.optJSONArray("reasons"))) }
    }

    fun reportFailedHardware(body: JSONObject, completion: (SEError?) -> Unit) = send("hardware/failed/report/", body, completion)

    /**
     * Reading and updating both go through checklists(), and each parses the "checklists" array of
     * its answer.
     */
    fun installChecklistRead(completion: (SEError?, List<InstallChecklist>) -> Unit) = checklists("install/checklists/", JSONObject(), completion)

    fun installChecklistUpdate(body: JSONObject, completion: (SEError?, List<InstallChecklist>) -> Unit) = checklists("install/checklist/edit/", body, completion)

    private fun checklists(path: String, body: JSONObject, completion: (SEError?, List<InstallChecklist>) -> Unit) = call(path, body) { e, data, _ ->
        ui { completion(e, objects(data.optJSONArray("checklists")).map { InstallChecklist.parse(it) }) }
    }

    // -- Support, feedback, tutorials, site maps

    fun editTicket(id: Int, content: String, completion: (SEError?) -> Unit) = call("ticket/edit/", json("id" to id, "content" to content)) { e, data, _ ->
        if (e != null) ui { completion(e) }
        else db.saveSupportTicket(gson.fromJson(data.getJSONObject("ticket").toString(), SESupportTicket::class.java)) { ui { completion(null) } }
    }

    fun getSupportTickets(completion: (SEError?) -> Unit) = call("tickets/") { e, data, _ ->
        if (e != null) ui { completion(e) } else db.saveSupportTickets(list<SESupportTicket>(data.optJSONArray("tickets"))) { ui { completion(null) } }
    }

    fun createTicket(content: String, completion: (SEError?) -> Unit) = call("ticket/create/", json("content" to content)) { e, data, _ ->
        if (e != null) ui { completion(e) }
        else db.saveSupportTicket(gson.fromJson(data.getJSONObject("ticket").toString(), SESupportTicket::class.java)) { ui { completion(null) } }
    }

    fun changePassword(currentPassword: String, newPassword: String, completion: (SEError?) -> Unit) =
        send("user/password/", json("currentPassword" to currentPassword, "newPassword" to newPassword), completion)

    /**
     * The raw body is passed back, as login does.
     */
    fun submitFeedback(body: JSONObject, completion: (SEError?, String?) -> Unit) = call("feedback/", body) { e, _, raw -> ui { completion(e, raw) } }

    /** Tutorials the user hasn't seen yet, or all of them when [unseenOnly] is false. */
    fun getTutorials(unseenOnly: Boolean = true, completion: (SEError?, List<Tutorial>?) -> Unit) = call("tutorials/", json("all" to !unseenOnly)) { e, data, _ ->
        ui { completion(e, if (e == null) objects(data.optJSONArray("tutorials")).map { Tutorial.parse(it) } else null) }
    }

    /**
     * Fire and forget: the answer is ignored.
     */
    fun setTutorialToSeen(uuid: String) = call("tutorial/seen/", json("uuid" to uuid)) { _, _, _ -> }

    /** The selected site's maps and their layers, replacing the stored map data. */
    fun getSiteMap(completion: (SEError?, List<SESiteMap>?) -> Unit) = call("sitemaps/") { e, data, _ ->
        val maps = list<SESiteMap>(data.optJSONArray("maps"))
        // maps is parsed before the error check; on error it is empty and thrown away.
        if (e == null) {
            // All stored map rows are deleted first, so maps missing from this answer do not
            // remain. The SVG layers come from each map's own "svgs" array, flattened into one
            // list.
            db.deleteAllMapData()
            db.insertSiteMaps(maps)
            db.insertSVGs(objects(data.optJSONArray("maps")).flatMap { list<SESiteMapSVG>(it.optJSONArray("svgs")) })
        }
        // On error the stored maps are left untouched and the list is null.
        afterStoring { completion(e, if (e == null) maps else null) }
    }

    /** DatabaseHelper runs its tasks one at a time in order: a read posted now completes after the writes posted before it. */
    private fun afterStoring(then: () -> Unit) = db.fetchAllShares { ui(then) }
}
