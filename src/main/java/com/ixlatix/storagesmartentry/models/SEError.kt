package com.ixlatix.storagesmartentry.models

import org.json.JSONObject
import java.io.Serializable

/** An error from the server (jsonReceived = its raw body) or from the app itself (no body). */
class SEError(val code: Int, val message: String?, val jsonReceived: String = "") : Serializable {

    fun shouldShowDetails(): Boolean = jsonReceived.isNotBlank()

    companion object {
        /** Reads `{"errorCode": Int, "message": String}` from a failure body. */
        fun fromServer(body: String, fallbackCode: Int = 0): SEError {
            val json = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
            return SEError(json.optInt("errorCode", fallbackCode), json.optString("message").ifEmpty { null }, body)
        }
    }
}
