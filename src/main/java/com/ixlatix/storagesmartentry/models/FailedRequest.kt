/*
 * Holds a failed request's path, optional JSON body and completion callback.
 */
package com.ixlatix.storagesmartentry.models

import org.json.JSONObject

class FailedRequest(val path: String, val body: JSONObject?, val completion: (SEError, String?) -> Unit)
