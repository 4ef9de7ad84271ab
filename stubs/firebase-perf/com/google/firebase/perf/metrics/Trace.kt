// Stand-in for Firebase Performance's Trace: measures start to stop and logs the time taken.
package com.google.firebase.perf.metrics

import android.util.Log

class Trace(private val name: String) {
    private var startedAt = 0L

    fun start() { startedAt = System.currentTimeMillis() }

    fun stop() { Log.d("Trace", "$name: ${System.currentTimeMillis() - startedAt} ms") }
}
