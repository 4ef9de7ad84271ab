/*
 * Keeps a process-wide list of failed requests, each holding its path, optional JSON body and
 * completion callback, appended in call order.
 */
package com.ixlatix.storagesmartentry.controllers

import com.ixlatix.storagesmartentry.models.FailedRequest
import com.ixlatix.storagesmartentry.models.SEError
import org.json.JSONObject

object RetryQueue {
    val TAG: String = RetryQueue::class.java.simpleName
    var pendingRequests = mutableListOf<FailedRequest>()

    fun appendRequest(path: String, body: JSONObject?, completion: (SEError, String?) -> Unit) {
        this.pendingRequests.add(FailedRequest(path, body, completion))
    }
}
