/*
 * Checks the JSON helper extensions and SEError parsing against small hand-written bodies.
 */
package com.ixlatix.storagesmartentry.core

import com.ixlatix.storagesmartentry.extensions.getDataJSONFromServerJSONString
import com.ixlatix.storagesmartentry.extensions.getOptionalBoolean
import com.ixlatix.storagesmartentry.extensions.getOptionalDouble
import com.ixlatix.storagesmartentry.extensions.getOptionalInt
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.extensions.map
import com.ixlatix.storagesmartentry.models.SEError
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonExtensionsTest {
    @Test
    fun optionalGettersGiveNullForMissingNullOrWrongValues() {
        // Strings that hold a boolean or number are parsed, while "abc" yields null rather than
        // throwing.
        val json = JSONObject("""{"s": "x", "n": null, "i": 7, "b": "true", "d": "1.5", "bad": "abc"}""")
        assertEquals("x", json.getOptionalString("s"))
        assertNull(json.getOptionalString("n"))
        // The getters also exist as top-level functions taking the object and key as parameters.
        assertNull(getOptionalString(json = json, name = "missing"))
        assertEquals(7, json.getOptionalInt("i"))
        assertNull(json.getOptionalInt("bad"))
        assertEquals(true, getOptionalBoolean(json, "b"))
        assertEquals(1.5, getOptionalDouble(json = json, name = "d")!!, 0.0)
        assertNull(getOptionalDouble(json = json, name = "bad"))
    }

    @Test
    fun serverEnvelopeAndErrorBody() {
        val body = """{"data": {"failedLocks": [{"mac": "AA"}, {"mac": "BB"}]}}"""
        // map<String>("mac") reads the named field from every object in the array.
        assertEquals(listOf("AA", "BB"), body.getDataJSONFromServerJSONString()!!.getJSONArray("failedLocks").map<String>("mac"))
        assertNull("""{"result": "ok"}""".getDataJSONFromServerJSONString())
        // Bodies without a data key, and text that is not JSON at all, give null rather than an
        // exception.
        assertNull("not json".getDataJSONFromServerJSONString())
        assertEquals(listOf<String>(), JSONArray().map<String>("mac"))

        val error = SEError.fromServer("""{"errorCode": 133, "message": "Some locks failed"}""")
        assertEquals(133, error.code)
        assertEquals("Some locks failed", error.message)
        // An error with code 0 is not offered a details view.
        assertFalse(SEError(0, "No connection").shouldShowDetails())
    }
}
