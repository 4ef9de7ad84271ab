// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf): traces timed locally.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    fun newTrace(name: String) = Trace(name)

    companion object {
        private val instance = FirebasePerformance()
        @JvmStatic fun getInstance() = instance
    }
}
