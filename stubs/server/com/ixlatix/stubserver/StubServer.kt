/*
 * Stands in for the storage-site backend that the app's api.ApiClient talks to (the real service can't be had):
 * a JDK HttpServer on 127.0.0.1 at a free port, state in memory, seeded from stubs/server/seed.json. Every route
 * does its work on that state. Bodies: {"result":"success","data":{...}} or
 * {"result":"failure","errorCode":N,"message":"..."(,"data")}; calls other than login/reset carry "Authorization: Bearer <token>".
 */
package com.ixlatix.stubserver

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class StubServer private constructor(val state: JSONObject) {
    private class Fail(val code: Int, msg: String, val status: Int = 400, val data: JSONObject? = null) : Exception(msg)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = HashMap<String, String>()
    private val images = HashMap<String, ByteArray>()
    val url get() = "http://127.0.0.1:${http.address.port}/"

    private val open = setOf("/user/login/", "/user/password/reset/", "/user/pin/reset/")
    private val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    init {
        state.optJSONObject("images")?.let { o -> o.keys().forEach { images[it] = Base64.getDecoder().decode(o.getString(it)) } }
        http.createContext("/") { synchronized(this) { handle(it) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val raw = ex.requestBody.readBytes()
        var status = 200
        val out: Any? = try {
            if (path.startsWith("/images/")) images[path.removePrefix("/images/")] ?: throw Fail(404, "No such image", 404)
            else {
                val me = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]?.let { find("users", "uuid", it) }
                if (me == null && path !in open) throw Fail(401, "Not authorized", 401)
                val q = ex.requestURI.query?.split("&")?.associate { it.substringBefore("=") to it.substringAfter("=") } ?: emptyMap()
                val b = if (raw.isEmpty() || q.isNotEmpty()) JSONObject() else JSONObject(String(raw))
                route(path, b, me, q, raw).let { it as? ByteArray ?: JSONObject().put("result", "success").put("data", it ?: JSONObject()) }
            }
        } catch (f: Fail) {
            status = f.status
            JSONObject().put("result", "failure").put("errorCode", f.code).put("message", f.message).putOpt("data", f.data)
        }
        val bytes = out as? ByteArray ?: out.toString().toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun now() = fmt.format(Date())
    private fun id() = UUID.randomUUID().toString()
    private fun a(n: String): JSONArray = state.optJSONArray(n) ?: JSONArray().also { state.put(n, it) }
    private fun all(n: String) = a(n).let { x -> (0 until x.length()).map { x.getJSONObject(it) } }
    private fun find(n: String, k: String, v: Any?) = all(n).firstOrNull { it.opt(k) == v }
    private fun get(n: String, k: String, v: Any?) = find(n, k, v) ?: throw Fail(404, "Unknown ${n.trimEnd('s')}", 404)
    private fun add(n: String, o: JSONObject) = o.also { a(n).put(it) }
    private fun remove(n: String, p: (JSONObject) -> Boolean) = a(n).let { x -> for (i in x.length() - 1 downTo 0) if (p(x.getJSONObject(i))) x.remove(i) }
    private fun copy(o: JSONObject) = JSONObject(o.toString())
    private fun arr(l: List<Any>) = JSONArray().apply { l.forEach { put(it) } }
    private fun strs(x: JSONArray?) = (0 until (x?.length() ?: 0)).map { x!!.get(it).toString() }
    private fun pub(u: JSONObject) = copy(u).apply { remove("password") }
    private fun abs(u: String) = if (u.isEmpty() || u.startsWith("http")) u else url + u
    private fun data(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { putOpt(it.first, it.second) } }

    private fun client(u: JSONObject) = u.optString("userType") == "client"
    private fun staff(u: JSONObject) = u.also { if (client(it)) throw Fail(6, "You do not have permission to do this", 403) }
    private fun active(s: JSONObject) = s.optString("endDate").let { it.isEmpty() || it > now() }
    private fun shared(u: JSONObject, unit: JSONObject) = all("shares").any { it.optString("recipientUUID") == u.optString("uuid") && it.optString("unitUUID") == unit.optString("uuid") && active(it) }
    private fun rents(u: JSONObject, unit: JSONObject) = unit.optString("userUUID") == u.optString("uuid")
    private fun sites(u: JSONObject): List<String> =
        if (client(u)) all("units").filter { rents(u, it) || shared(u, it) }.map { it.optString("siteUUID") }.distinct() else strs(u.optJSONArray("siteUUIDs"))
    private fun canUse(u: JSONObject, unit: JSONObject) = if (client(u)) rents(u, unit) || shared(u, unit) || (unit.optString("accessType") == "Site" && unit.optString("siteUUID") in sites(u))
        else unit.optString("siteUUID") in sites(u)
    private fun site(b: JSONObject, u: JSONObject): String = b.optString("siteUUID").let {
        if (it.isEmpty()) sites(u).firstOrNull() ?: "" else if (it in sites(u)) it else throw Fail(6, "You do not have access to this site", 403)
    }
    private fun deny(): Nothing = throw Fail(6, "You do not have access to this unit", 403)
    private fun unit(u: JSONObject, uuid: String) = get("units", "uuid", uuid).also { if (!canUse(u, it)) deny() }
    private fun lock(u: JSONObject, k: String, v: String) = get("locks", k, v).also { l ->
        val unit = find("units", "uuid", l.optString("unitUUID"))
        if (if (unit != null) !canUse(u, unit) else client(u) || l.optString("siteUUID") !in sites(u)) deny()
    }
    /** The units and locks (fobs too, for staff) the user sees: a client's own, shared and site-access units; the staff's selected site. */
    private fun visible(u: JSONObject, b: JSONObject): Pair<List<JSONObject>, List<JSONObject>> {
        val s = if (client(u)) "" else site(b, u)
        val units = all("units").filter { if (client(u)) canUse(u, it) else it.optString("siteUUID") == s }
        val ids = units.map { it.optString("uuid") }
        return units to all("locks").filter { it.optString("unitUUID") in ids || (it.optString("hwType") == "Fob" &&
            if (client(u)) it.optString("userUUID") == u.optString("uuid") else it.optString("siteUUID") == s) }
    }
    /** Every hold on a lock the user sees: the app replaces its stored holds with this list. */
    private fun holds(u: JSONObject, b: JSONObject) = visible(u, b).second.map { it.optString("uuid") }.let { l -> arr(all("holds").filter { it.optString("lockUUID") in l }) }
    private fun name(u: JSONObject) = "${u.optString("firstName")} ${u.optString("lastName")}".trim()
    private fun log(me: JSONObject, subtype: String, unit: JSONObject?, lock: JSONObject? = null, target: JSONObject? = null) = add("activity", data(
        "uuid" to id(), "siteUUID" to (unit ?: lock)?.optString("siteUUID"), "subtype" to subtype, "unitUUID" to unit?.optString("uuid"),
        "unitName" to unit?.optString("name"), "deviceName" to lock?.optString("name"), "byUUID" to me.optString("uuid"),
        "byUserName" to name(me), "forUserName" to (target?.let { name(it) } ?: ""), "accessCode" to "", "support" to false, "createdAt" to now()))

    private fun company(b: JSONObject): String? = b.optString("companyUUID").let {
        if (it.isEmpty() || it == state.optString("defaultCompanyUUID")) null else get("companies", "uuid", it).let { _ -> it }
    }
    /** Users named by email, else by phone and dial code; an account in several companies is error 103 until one is chosen. */
    private fun account(b: JSONObject): List<JSONObject> {
        val c = try { company(b) } catch (f: Fail) { throw Fail(8, "Company not valid") }
        val email = b.optString("email")
        val phone = b.optString("phone").filter { it.isDigit() }
        val cc = b.optString("countryCode").removePrefix("+")
        val list = all("users").filter {
            (if (email.isNotEmpty()) it.optString("email").equals(email, true)
            else phone.isNotEmpty() && it.optString("phone") == phone && (cc.isEmpty() || it.optString("countryCode") == cc)) &&
                (c == null || it.optString("companyUUID") == c)
        }
        val companies = list.map { it.optString("companyUUID") }.distinct()
        if (companies.size > 1) throw Fail(103, "This account belongs to several companies: choose one", data = data("CompanyUUIDs" to
            JSONObject().apply { companies.forEach { put(it, get("companies", "uuid", it).optString("name")) } }))
        return list
    }
    private fun user(uuid: String) = get("users", "uuid", uuid)
    private fun recipient(b: JSONObject, me: JSONObject) = account(b.put("companyUUID", me.optString("companyUUID"))).firstOrNull()
    private fun siteOpen(site: JSONObject): Boolean {
        val tz = TimeZone.getTimeZone(site.optString("timeZone", "UTC"))
        val day = SimpleDateFormat("EEEE", Locale.US).apply { timeZone = tz }.format(Date()).lowercase()
        val h = site.optJSONObject("hours")?.optJSONObject(day) ?: return false
        val t = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = tz }.format(Date())
        return t >= h.optString("openTime") && t < h.optString("closeTime")
    }
    private fun hw(type: String, default: String) = listOf("Door", "Fob", "Manual", "Unit", "Demo", "Gate", "ExitGate", "Alarm", "Elevator",
        "Repeater", "Padlock", "Slidingdoor").firstOrNull { it.equals(type.replace("_", ""), true) } ?: default
    private fun newLock(site: String, mac: String, name: String, unitName: String, access: String, type: String, hwVersion: String,
                        zone: String, location: String, isExit: Boolean): JSONObject {
        if (mac.isEmpty() || find("locks", "mac", mac) != null) throw Fail(11, "A lock with MAC $mac already exists")
        val kind = hw(type, if (access == "Site") "Gate" else "Unit")
        val unit = all("units").firstOrNull { it.optString("siteUUID") == site && it.optString("name") == unitName } ?: add("units", data(
            "uuid" to id(), "id" to a("units").length() + 1000, "siteUUID" to site, "name" to unitName, "userUUID" to "", "rentalState" to "Vacant",
            "accessType" to access, "iconType" to kind, "isExit" to isExit, "shareWManagers" to false, "zoneUUIDs" to arr(listOfNotNull(zone.ifEmpty { null }))))
        return add("locks", data("uuid" to id(), "unitUUID" to unit.optString("uuid"), "siteUUID" to site, "mac" to mac, "name" to name,
            "hwType" to kind, "hwState" to "Locked", "hwVersionString" to hwVersion, "fwVersionString" to "", "wpVersion" to "", "batteryStatus" to "good",
            "battery" to 1, "gwDelinquent" to 0, "installLocation" to location, "type" to type,
            "gatewayUUID" to (all("gateways").firstOrNull { it.optString("siteUUID") == site }?.optString("uuid") ?: "")))
    }
    private fun note(uuid: String) = get("notes", "uuid", uuid)
    private fun comments(n: JSONObject) = data("comments" to n.optJSONArray("comments"))
    private fun comment(n: JSONObject, id: Int, me: JSONObject) = n.getJSONArray("comments").let { c ->
        (0 until c.length()).firstOrNull { c.getJSONObject(it).optInt("id") == id } ?: throw Fail(404, "Unknown comment", 404)
    }.also { if (n.getJSONArray("comments").getJSONObject(it).optInt("userID") != me.optInt("id")) throw Fail(6, "Only its author can change a comment", 403) }
    private fun checklists(site: String) = data("checklists" to arr(all("installChecklists").filter { it.optString("siteUUID") == site }))
    private fun imageOwner(type: String, uuid: String) = if (type == "Note") note(uuid) else get("locks", "uuid", uuid)

    private fun route(path: String, b: JSONObject, me: JSONObject?, q: Map<String, String>, raw: ByteArray): Any? {
        val u = me ?: JSONObject()
        return when (path) {
            "/user/login/" -> {
                val user = account(b).firstOrNull { it.optString("password") == b.optString("password") && b.optString("password").isNotEmpty() }
                    ?: throw Fail(7, "Invalid email or password")
                val token = id().also { tokens[it] = user.optString("uuid") }
                val c = get("companies", "uuid", user.optString("companyUUID"))
                data("token" to token, "companyUUID" to c.optString("uuid"), "siteUUID" to (sites(user).firstOrNull() ?: ""),
                    "mainColor" to c.optString("mainColor"), "loginUrl" to c.optString("loginUrl"), "user" to pub(user))
            }
            "/user/password/reset/" -> (account(b).firstOrNull() ?: throw Fail(404, "No account was found", 404)).put("passwordResetAt", now()).let { null }
            "/user/pin/reset/" -> (account(b).firstOrNull() ?: throw Fail(404, "No account was found", 404)).let {
                if (it.optString("phone").isEmpty()) throw Fail(48, "This account has no phone number")
                it.put("pinCallAt", now()); null
            }
            "/user/edit/" -> { listOf("firstName", "lastName", "email").forEach { k -> b.optString(k).takeIf { it.isNotEmpty() }?.let { u.put(k, it) } }; null }
            "/user/settings/" -> { u.put("settings", b); null }
            "/user/notifications/active/" -> { u.put("notificationsOn", b.optBoolean("active")); null }
            "/user/setup/" -> data("steps" to (u.optJSONArray("setupSteps") ?: JSONArray()))
            "/user/setup/edit/" -> {
                val steps = u.optJSONArray("setupSteps") ?: JSONArray().also { u.put("setupSteps", it) }
                ((0 until steps.length()).map { steps.getJSONObject(it) }.firstOrNull { it.optString("name") == b.optString("name") }
                    ?: JSONObject().put("uuid", id()).put("name", b.optString("name")).also { steps.put(it) }).put("complete", true); null
            }
            "/device/register/" -> { remove("registeredDevices") { it.optString("deviceUUID") == b.optString("deviceUUID") }
                add("registeredDevices", data("userUUID" to u.optString("uuid"), "token" to b.optString("token"), "deviceUUID" to b.optString("deviceUUID"))); null }
            "/device/unregister/" -> { remove("registeredDevices") { it.optString("userUUID") == u.optString("uuid") && it.optString("deviceUUID") == b.optString("deviceUUID") }; null }
            "/user/onsite/" -> { u.put("onSiteUUID", if (b.optBoolean("onSite")) site(b, u) else ""); null }
            "/user/fob/" -> data("user" to pub(user(get("locks", "mac", b.optString("mac")).optString("userUUID").ifEmpty { throw Fail(404, "No user has this fob", 404) })))
            "/user/pin/", "/user/pin/voice/" -> { staff(u)
                val t = user(b.optString("userUUID"))
                if (path.endsWith("voice/") && t.optString("phone").isEmpty()) throw Fail(48, "This user has no phone number")
                t.put("pinSentAt", now()).put("fobPin", (100000..999999).random().toString()); null }
            "/user/service/create/" -> { staff(u)
                if (b.optString("email").isNotEmpty() && find("users", "email", b.optString("email")) != null) throw Fail(11, "A user with this email already exists")
                add("users", copy(b).put("uuid", id()).put("id", a("users").length() + 1000).put("userType", "employee").put("password", "")
                    .put("siteUUIDs", arr(listOf(site(b, u)))).put("permissions", JSONArray()).put("featureFlags", JSONArray()).put("service", true)); null }
            "/roles/" -> data("roles" to a("roles"))
            "/notifications/internal/" -> site(b, staff(u)).let { s -> data("notifications" to arr(all("internalNotifications").filter { it.optString("siteUUID") == s })) }
            "/releasenotes/" -> data("releaseNotes" to a("releaseNotes"))
            "/site/weather/" -> get("sites", "uuid", site(b, u)).let { x ->
                val day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)
                val lat = x.optString("latitude").toDoubleOrNull() ?: 0.0
                val t = 25 - Math.abs(lat) / 3 + 10 * Math.sin(2 * Math.PI * (day - 110) / 365) * (if (lat < 0) -1 else 1)
                data("temperature" to Math.round(t * 10) / 10.0, "condition" to listOf("Clear", "Cloudy", "Rain")[day % 3]) }
            "/sites/" -> {
                val mine = all("sites").filter { it.optString("uuid") in sites(u) }
                val selected = all("sites").firstOrNull { it.optString("uuid") == site(b, u) }
                data("sites" to arr(mine), "holidays" to (selected?.optJSONArray("holidays") ?: JSONArray()))
            }
            "/site/image/" -> data("imageURL" to abs(get("sites", "uuid", site(b, u)).optString("imageURL")))
            "/site/sync/" -> { get("sites", "uuid", site(b, staff(u))).put("lastSyncDate", now()); null }
            "/site/accesscode/daily/" -> data("code" to get("sites", "uuid", site(b, u)).optString("dailyAccessCode").ifEmpty { null })
            "/locks/user/" -> {
                val (units, locks) = visible(u, b)
                val s = if (client(u)) "" else site(b, u)
                val tenants = if (client(u)) emptyList() else all("users").filter { t -> units.any { rents(t, it) } || t.optString("onSiteUUID") == s }.map { pub(it) }
                data("units" to arr(units), "locks" to arr(locks), "lockHolds" to holds(u, b),
                    "zones" to arr(all("zones").filter { z -> units.any { it.optString("siteUUID") == z.optString("siteUUID") } }), "users" to arr(tenants))
            }
            "/unit/details/" -> {
                val unit = unit(u, b.optString("unitUUID"))
                val locks = all("locks").filter { it.optString("unitUUID") == unit.optString("uuid") }
                data("unit" to unit, "locks" to arr(locks), "lockHolds" to holds(u, b))
            }
            "/unit/edit/" -> { val unit = unit(staff(u), b.optString("unitUUID"))
                if (b.has("name")) unit.put("name", b.getString("name"))
                if (b.has("isExit")) unit.put("isExit", b.getBoolean("isExit"))
                log(u, "unit.edit", unit); null }
            "/unit/checkout/" -> { val unit = unit(u, b.optString("unitUUID"))
                if (!rents(u, unit)) deny()
                unit.put("userUUID", "").put("rentalState", "Vacant").put("shareWManagers", false)
                remove("shares") { it.optString("unitUUID") == unit.optString("uuid") }; null }
            "/unit/unlock/pin/" -> { staff(u); add("pinRequests", data("uuid" to id(), "userUUID" to user(b.optString("userUUID")).optString("uuid"),
                "pin" to (1000..9999).random().toString(), "byUUID" to u.optString("uuid"), "createdAt" to now())); null }
            "/unit/unlock/withpin/" -> { val unit = unit(staff(u), b.optString("unitUUID"))
                val pin = all("pinRequests").lastOrNull { it.optString("userUUID") == unit.optString("userUUID") && it.optString("pin") == b.optString("pin") }
                    ?: throw Fail(14, "The PIN is not valid")
                remove("pinRequests") { it === pin }
                all("locks").filter { it.optString("unitUUID") == unit.optString("uuid") }.forEach { it.put("hwState", "Unlocked"); log(u, "lock.unlock", unit, it) }; null }
            "/unit/access/request/" -> { val unit = unit(staff(u), b.optString("unitUUID"))
                if (unit.optString("userUUID") != b.optString("ownerUUID")) throw Fail(404, "This user does not rent the unit", 404)
                add("accessRequests", data("uuid" to id(), "unitUUID" to unit.optString("uuid"), "ownerUUID" to b.optString("ownerUUID"),
                    "byUUID" to u.optString("uuid"), "createdAt" to now())); null }
            "/unit/share/manager/remove/" -> { val unit = unit(staff(u), b.optString("unitUUID")).put("shareWManagers", false)
                log(u, "share.delete.manager", unit); null }
            "/lock/unlock/remote/" -> {
                val l = lock(u, "mac", b.optString("mac"))
                val gw = find("gateways", "uuid", l.optString("gatewayUUID"))
                if (gw == null || !gw.optBoolean("online") || l.optInt("gwDelinquent") == 1) throw Fail(20, "This lock can't be reached through a gateway")
                l.put("hwState", "Unlocked")
                log(u, "lock.unlock", find("units", "uuid", l.optString("unitUUID")), l); null
            }
            "/lock/motion/delay/" -> { lock(u, "mac", b.optString("mac")).put("motionDelay", b.optBoolean("keep")); null }
            "/lock/locate/", "/lock/locate/self/" -> { if (path.endsWith("self/") == !client(u)) deny()
                lock(u, "uuid", b.optString("lockUUID")).put("locatedAt", now()); null }
            "/locks/info/" -> { val s = site(b, staff(u))
                data("locks" to arr(all("locks").filter { it.optString("siteUUID") == s }.map { l -> data("lockUUID" to l.optString("uuid"),
                    "batteryStatus" to l.optString("batteryStatus"), "linkQuality" to l.optInt("linkQuality"), "linkCost" to l.optInt("linkCost", 1),
                    "radioPower" to l.optInt("radioPower", 4), "nextHopRssi" to l.optInt("nextHopRssi", -60),
                    "bleAppVersion" to l.optString("fwVersionString"), "wpAppVersion" to l.optString("wpVersion")) })) }
            "/lock/edit/" -> { val l = lock(staff(u), "uuid", b.optString("lockUUID"))
                if (b.has("mac") && find("locks", "mac", b.getString("mac"))?.let { it !== l } == true) throw Fail(11, "A lock with this MAC already exists")
                listOf("name", "installLocation", "alarmsOn", "frontMotion", "mac").forEach { if (b.has(it)) l.put(it, b.get(it)) }
                if (b.has("type")) l.put("hwType", hw(b.getString("type"), l.optString("hwType")))
                if (b.optString("sync") == "setup") l.put("syncFlag", 1)
                null }
            "/lock/delete/" -> { val l = lock(staff(u), "uuid", b.optString("lockUUID"))
                remove("locks") { it === l }; remove("holds") { it.optString("lockUUID") == l.optString("uuid") }; null }
            "/locks/create/" -> { val s = site(b, staff(u))
                val made = JSONArray(); val failed = JSONArray()
                b.getJSONArray("locks").let { x -> (0 until x.length()).map { x.getJSONObject(it) } }.forEach { o ->
                    try {
                        val zone = o.optString("zoneUUID").ifEmpty { all("zones").firstOrNull { it.optString("siteUUID") == s && o.optInt("zoneId", -1) == it.optInt("id", -2) }?.optString("uuid") ?: "" }
                        made.put(newLock(s, o.optString("mac"), o.optString("name"), o.optString("unitName").ifEmpty { o.optString("name") },
                            if (o.optString("accessType") == "site") "Site" else "Rentable", o.optString("type"), o.optString("hwVersion"), zone,
                            o.optString("installLocation"), o.optBoolean("isExit")).optString("uuid"))
                    } catch (f: Fail) { failed.put(data("mac" to o.optString("mac"), "message" to f.message)) }
                }
                if (failed.length() > 0) throw Fail(133, "${failed.length()} of ${failed.length() + made.length()} locks could not be created",
                    data = data("failedLocks" to failed, "uuids" to made))
                data("uuids" to made) }
            "/keypad/create/" -> { val s = site(b, staff(u))
                data("uuid" to newLock(s, b.optString("keypadMac"), b.optString("keypadName"), b.optString("keypadName"), "Site",
                    b.optString("type", "gate"), b.optString("hwVersion"), b.optString("zoneUUID"), b.optString("installLocation"), b.optBoolean("isExit"))
                    .put("serial", b.optString("serial")).put("keypad", true).put("comments", b.optString("comments")).optString("uuid")) }
            "/lock/settings/" -> { val l = lock(staff(u), "uuid", b.optString("lockUUID"))
                copy(l.optJSONObject("settings") ?: state.getJSONObject("lockSettings")).put("lockUUID", l.optString("uuid")) }
            "/lock/settings/edit/" -> { val x = b.getJSONObject("settings")
                lock(staff(u), "uuid", x.optString("lockUUID")).put("settings", copy(x).apply { remove("lockUUID") }); null }
            "/lock/manufacturing/" -> data("manufacturing" to arr(listOfNotNull(lock(staff(u), "mac", b.optString("mac")).optJSONObject("manufacturing"))))
            "/lock/firmware/" -> { lock(staff(u), "uuid", b.optString("lockUUID")).put("fwVersionString", b.optString("fwVersion")); null }
            "/fob/version/" -> data("needsUpdate" to (version(b.optString("version")) < version(state.optString("latestFobVersion"))))
            "/zones/" -> site(b, u).let { s -> data("zones" to arr(all("zones").filter { it.optString("siteUUID") == s })) }
            "/lock/commands/" -> {
                val type = b.optString("type")
                val l = find("locks", "mac", b.optString("mac")) ?: if (type != "fobSetup") get("locks", "mac", b.optString("mac")) else add("locks",
                    data("uuid" to id(), "mac" to b.optString("mac"), "hwType" to "Fob", "unitUUID" to "", "siteUUID" to site(b, u), "userUUID" to ""))
                when (type) {
                    "unlock", "unshackle" -> lock(u, "mac", l.optString("mac")).also {
                        log(u, if (b.has("reason")) "lock.override.use" else "unlock.accessed_online_phone_bt", find("units", "uuid", it.optString("unitUUID")), it) }
                    "fobSetup" -> l.put("name", b.optString("name", l.optString("name"))).apply { if (b.has("userUUID")) put("userUUID", user(b.getString("userUUID")).also {
                        if (it.optString("fobPin").isEmpty() || it.optString("fobPin") != b.optString("pin")) throw Fail(14, "The PIN is not correct") }.optString("uuid"))
                        else if (client(u)) put("userUUID", u.optString("uuid")) }
                    "fobSync" -> user(b.optString("userUUID"))
                    "sync" -> lock(staff(u), "mac", l.optString("mac")).apply { remove("syncFlag") }
                    else -> lock(staff(u), "mac", l.optString("mac")).put("lastCommand", type)
                }
                data("commands" to arr(listOf("$type:${b.optString("session")}")),
                    "images" to if (type == "firmware") arr(listOf(data("file" to "fw-2.2.zip", "folder" to "firmware", "swVersion" to "2.2"))) else null)
            }
            "/firmware/download/" -> { staff(u)
                ByteArrayOutputStream().also { o -> ZipOutputStream(o).use { z -> z.putNextEntry(ZipEntry("manifest.json")); z.write(b.toString().toByteArray()) } }.toByteArray() }
            "/shares/received/" -> data("shares" to arr(all("shares").filter { it.optString("recipientUUID") == u.optString("uuid") && active(it) }.map { shareOut(it) }))
            "/shares/given/" -> all("shares").filter { it.optString("ownerUUID") == u.optString("uuid") }.let { l ->
                data("shares" to arr(l.map { shareOut(it) }), "users" to arr(l.map { it.optString("recipientUUID") }.distinct().map { pub(user(it)) })) }
            "/shares/create/" -> {
                val r = recipient(b, u) ?: add("users", data("uuid" to id(), "id" to a("users").length() + 1000, "companyUUID" to u.optString("companyUUID"),
                    "email" to b.optString("email"), "phone" to b.optString("phone").filter { it.isDigit() }, "countryCode" to b.optString("countryCode").removePrefix("+"),
                    "password" to "", "firstName" to "", "lastName" to "", "userType" to "client", "permissions" to JSONArray(), "featureFlags" to JSONArray()))
                if (r.optString("uuid") == u.optString("uuid")) throw Fail(12, "You can't share a unit with yourself")
                val units = strs(b.optJSONArray("unitUUIDs")).map { unit(u, it).also { x -> if (!rents(u, x)) deny() } }
                units.forEach { x -> add("shares", data("uuid" to id(), "ownerUUID" to u.optString("uuid"), "recipientUUID" to r.optString("uuid"),
                    "unitUUID" to x.optString("uuid"), "endDate" to b.optString("endDate"))); log(u, "share.create", x, target = r) }
                null }
            "/shares/manager/" -> { strs(b.optJSONArray("unitUUIDs")).forEach { uu -> val x = unit(u, uu); if (!rents(u, x)) deny()
                x.put("shareWManagers", b.optBoolean("share", true)); log(u, if (b.optBoolean("share", true)) "share.create.manager" else "share.delete.manager", x) }; null }
            "/share/delete/" -> { val r = recipient(b, u) ?: throw Fail(404, "No such user", 404)
                val unit = unit(u, b.optString("unitUUID"))
                remove("shares") { it.optString("unitUUID") == unit.optString("uuid") && it.optString("recipientUUID") == r.optString("uuid") &&
                    (it.optString("ownerUUID") == u.optString("uuid") || !client(u)) }
                log(u, "share.delete", unit, target = r); null }
            "/hold/open/", "/hold/schedule/" -> {
                val l = lock(u, "uuid", b.optString("lockUUID"))
                val open = path == "/hold/open/"
                if (open && b.optBoolean("forceOpen") && "remote_open" !in strs(u.optJSONArray("permissions"))) deny()
                if (open && !b.optBoolean("forceOpen") && !siteOpen(get("sites", "uuid", l.optString("siteUUID"))))
                    throw Fail(130, "The site is closed: a hold can only start during site hours")
                val start = if (open) now() else b.optString("startTime")
                val end = b.optString("endTime").ifEmpty { "2038-01-01T07:00:00Z" }
                if (end <= start) throw Fail(131, "A hold must end after it starts")
                add("holds", data("uuid" to id(), "lockUUID" to l.optString("uuid"), "startTime" to start, "endTime" to end,
                    "commandSent" to true, "commandStatus" to "complete"))
                if (open) l.put("hwState", "HoldOpen")
                log(u, "lock.hold.enable", find("units", "uuid", l.optString("unitUUID")), l)
                data("lockHolds" to holds(u, b))
            }
            "/hold/cancel/" -> { val h = get("holds", "uuid", b.optString("holdUUID"))
                val l = lock(u, "uuid", h.optString("lockUUID"))
                remove("holds") { it === h }
                if (l.optString("hwState") == "HoldOpen") l.put("hwState", "Locked")
                log(u, "lock.hold.cancel", find("units", "uuid", l.optString("unitUUID")), l)
                data("lockHolds" to holds(u, b)) }
            "/notes/" -> site(b, staff(u)).let { s -> data("notes" to arr(all("notes").filter { it.optString("siteUUID") == s && it.optString("status") != "resolved" &&
                it.optString("unitUUID") == b.optString("unitUUID") }.map { n -> copy(n).put("noteUUID", n.optString("uuid")).put("imageURL", n.optString("imageUrl"))
                .put("unitName", find("units", "uuid", n.optString("unitUUID"))?.optString("name")).apply { remove("comments") } })) }
            "/note/create/" -> { val s = site(b, u)
                add("notes", data("uuid" to id(), "siteUUID" to s, "unitUUID" to b.optString("unitUUID").ifEmpty { null }?.let { unit(u, it).optString("uuid") },
                    "heading" to b.optString("heading"), "description" to b.optString("description"), "status" to "open", "createdByName" to name(u),
                    "createdDate" to now(), "comments" to JSONArray())); null }
            "/note/edit/" -> { staff(u); b.getJSONObject("note").let { n -> val x = note(n.optString("uuid").ifEmpty { n.optString("noteUUID") })
                n.keys().forEach { if (it != "comments") x.put(it, n.get(it)) } }; null }
            "/note/delete/" -> { staff(u); note(b.optString("noteUUID")).put("status", "resolved").also { log(u, "note.resolved", find("units", "uuid", it.optString("unitUUID"))) }; null }
            "/note/comments/" -> comments(note(b.optString("noteUUID")))
            "/note/comment/create/" -> note(b.optString("noteUUID")).let { n ->
                val c = n.optJSONArray("comments") ?: JSONArray().also { n.put("comments", it) }
                c.put(data("id" to ((0 until c.length()).maxOfOrNull { c.getJSONObject(it).optInt("id") } ?: 0) + 1,
                    "noteUUID" to n.optString("uuid"), "firstName" to u.optString("firstName"), "lastName" to u.optString("lastName"),
                    "userID" to u.optInt("id"), "comment" to b.optString("comment"), "createdDate" to now()))
                comments(n) }
            "/note/comment/edit/" -> note(b.optString("noteUUID")).let { n -> n.getJSONArray("comments").getJSONObject(comment(n, b.optInt("id"), u)).put("comment", b.optString("comment")); comments(n) }
            "/note/comment/delete/" -> note(b.optString("noteUUID")).let { n -> n.getJSONArray("comments").remove(comment(n, b.optInt("id"), u)); comments(n) }
            "/gateways/" -> { val s = site(b, staff(u))
                data("gateways" to arr(all("gateways").filter { it.optString("siteUUID") == s }.map { g ->
                    val locks = all("locks").filter { it.optString("gatewayUUID") == g.optString("uuid") }
                    val online = locks.count { it.optInt("gwDelinquent") == 0 }
                    copy(g).put("gatewayStats", data("locks" to locks.size, "onlineLocks" to online, "offlineLocks" to locks.size - online,
                        "dayUptime" to g.optInt("dayUptime"), "monthUptime" to g.optInt("monthUptime")))
                })) }
            "/gateway/create/" -> { val s = site(b, staff(u))
                if (find("gateways", "serial", b.optString("serial")) != null) throw Fail(11, "A gateway with this serial already exists")
                data("uuid" to add("gateways", data("uuid" to id(), "siteUUID" to s, "name" to b.optString("name"), "serial" to b.optString("serial"),
                    "comment" to b.optString("comments"), "macAddress" to "", "online" to false)).optString("uuid")) }
            "/gateway/image/" -> data("imageURL" to get("gateways", "uuid", b.optString("gatewayUUID")).optString("imageURL").ifEmpty { null }?.let { abs(it) })
            "/accesscodes/" -> { val s = site(b, staff(u)); data("accessCodes" to arr(all("accessCodes").filter { it.optString("siteUUID") == s })) }
            "/accesscode/resend/" -> { staff(u); get("accessCodes", "uuid", b.optString("uuid")).put("resentAt", now()); null }
            "/activity/search/" -> {
                val x = b.getJSONObject("query")
                val page = x.optJSONObject("details")?.optJSONObject("page")
                val range = x.optJSONObject("details")?.optJSONObject("range")
                val sub = strs(x.optJSONArray("subtype")); val units = strs(x.optJSONArray("unitUUIDs")); val by = strs(x.optJSONArray("performerUUIDs"))
                val s = if (client(u)) "" else site(b, u)
                data("activity" to arr(all("activity").filter { e ->
                    (if (client(u)) e.optString("byUUID") == u.optString("uuid") || find("units", "uuid", e.optString("unitUUID"))?.let { canUse(u, it) } == true
                    else e.optString("siteUUID") == s) &&
                        (sub.isEmpty() || e.optString("subtype") in sub) && (units.isEmpty() || e.optString("unitUUID") in units) &&
                        (by.isEmpty() || e.optString("byUUID") in by) && (range?.optString("begin").isNullOrEmpty() || e.optString("createdAt") >= range.optString("begin")) &&
                        (range?.optString("end").isNullOrEmpty() || e.optString("createdAt") <= range.optString("end"))
                }.sortedByDescending { it.optString("createdAt") }.drop(page?.optInt("offset") ?: 0).take(page?.optInt("limit", 200) ?: 200)))
            }
            "/image/upload/" -> { val name = "${q["type"]}-${id()}.jpg"; images[name] = raw
                imageOwner(q["type"] ?: "", q["uuid"] ?: "").put("imageUrl", url + "images/" + name); data("url" to url + "images/" + name) }
            "/image/delete/" -> { imageOwner(b.optString("type"), b.optString("uuid")).remove("imageUrl"); null }
            "/notifications/preferences/" -> data("notificationsOn" to u.optBoolean("notificationsOn", true), "preferences" to (u.optJSONArray("notificationPreferences")
                ?: arr(strs(state.optJSONArray("notificationTypes")).map { data("notificationsType" to it, "notificationsSMS" to false, "notificationsEmails" to false, "notificationsPush" to true) })))
            "/notifications/preferences/edit/" -> { u.put("notificationsOn", b.optBoolean("notificationsOn")).put("notificationPreferences", b.optJSONArray("userNotificationsSettings")); null }
            "/audits/" -> { val s = site(b, staff(u)); data("audits" to arr(all("audits").filter { it.optString("siteUUID") == s })) }
            "/audit/create/" -> { val s = site(b, staff(u))
                data("audit" to add("audits", data("uuid" to id(), "siteUUID" to s, "status" to "in_progress", "createdDate" to now(), "createdBy" to u.optString("uuid")))) }
            "/lock/accesscodes/test/" -> lock(staff(u), "uuid", b.optString("lockUUID")).let { l ->
                data("codes" to arr(all("accessCodes").filter { it.optString("siteUUID") == l.optString("siteUUID") }.map { it.optString("code") })) }
            "/hardware/failed/reasons/" -> data("reasons" to a("failedHardwareReasons"))
            "/hardware/failed/report/" -> { add("failedHardwareReports", copy(b).put("byUUID", staff(u).optString("uuid")).put("createdAt", now())); null }
            "/install/checklists/" -> checklists(site(b, staff(u)))
            "/install/checklist/edit/" -> { val s = site(b, staff(u))
                val c = all("installChecklists").firstOrNull { it.optInt("id") == b.optInt("id") && it.optString("siteUUID") == s } ?: throw Fail(404, "Unknown checklist", 404)
                listOf("completeNotes", "incompleteNotes", "completeStatus", "completeUnits", "incompleteUnits").forEach { if (b.has(it)) c.put(it, b.get(it)) }
                checklists(s) }
            "/user/password/" -> { if (u.optString("password") != b.optString("currentPassword")) throw Fail(7, "Invalid email or password")
                u.put("password", b.optString("newPassword")); null }
            "/tickets/" -> { val s = site(b, staff(u)); data("tickets" to arr(all("supportTickets").filter { it.optString("siteUUID") == s })) }
            "/ticket/create/" -> { val s = site(b, staff(u)); data("ticket" to add("supportTickets", data("id" to (all("supportTickets").maxOfOrNull { it.optInt("id") } ?: 0) + 1,
                "siteUUID" to s, "userUUID" to u.optString("uuid"), "content" to b.optString("content")))) }
            "/ticket/edit/" -> { staff(u); data("ticket" to get("supportTickets", "id", b.optInt("id")).put("content", b.optString("content"))) }
            "/feedback/" -> { add("feedback", copy(b).put("userUUID", u.optString("uuid")).put("createdAt", now())); null }
            "/tutorials/" -> { val seen = strs(u.optJSONArray("seenTutorials"))
                data("tutorials" to arr(all("tutorials").filter { b.optBoolean("all") || it.optString("uuid") !in seen }.map { copy(it).put("gifUrl", abs(it.optString("gifUrl"))) })) }
            "/tutorial/seen/" -> { (u.optJSONArray("seenTutorials") ?: JSONArray().also { u.put("seenTutorials", it) }).put(get("tutorials", "uuid", b.optString("uuid")).optString("uuid")); null }
            "/sitemaps/" -> site(b, u).let { s -> data("maps" to arr(all("siteMaps").filter { it.optString("siteUUID") == s })) }
            else -> throw Fail(404, "No such endpoint: $path", 404)
        }
    }

    private fun shareOut(s: JSONObject) = data("uuid" to s.optString("uuid"), "endDate" to s.optString("endDate").ifEmpty { null },
        "recipient" to user(s.optString("recipientUUID")).let { data("uuid" to it.optString("uuid"), "id" to it.optInt("id")) },
        "unit" to get("units", "uuid", s.optString("unitUUID")).let { data("uuid" to it.optString("uuid"), "id" to it.optInt("id")) })
    private fun version(v: String) = v.split(".").map { it.toIntOrNull() ?: 0 }.let { it.getOrElse(0) { 0 } * 10000 + it.getOrElse(1) { 0 } * 100 + it.getOrElse(2) { 0 } }

    companion object {
        /** A new server with fresh state from the seed file (-Dstubserver.seed, else stubs/server/seed.json under the working dir). */
        fun start(seed: File = File(System.getProperty("stubserver.seed") ?: "stubs/server/seed.json")) = StubServer(JSONObject(seed.readText()))

        /** Points the app at [url] through the custom-environment preference (PREF_CUSTOM_ENVIRONMENT of PREFS_NAME). */
        fun pointApp(context: Context, url: String) {
            context.getSharedPreferences("smartEntrySharedPreferences", Context.MODE_PRIVATE).edit().putString("kCustomEnvironment", url).commit()
        }
    }
}

/** Starts a stand-in before each test and points the Robolectric application at it; stops it after. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer
    override fun before() {
        server = StubServer.start()
        StubServer.pointApp(RuntimeEnvironment.getApplication(), server.url)
    }
    override fun after() = server.stop()
}
