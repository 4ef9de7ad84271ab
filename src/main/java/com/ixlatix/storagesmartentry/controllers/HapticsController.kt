/*
 * Plays short vibration patterns for connection, success, error and button-click feedback. It uses
 * VibrationEffect on Android 10 (Q) and later, and the older vibrate calls before that.
 */
package com.ixlatix.storagesmartentry.controllers

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

class HapticsController(
        val context: Context
) {

    /**
     * Looks up the system vibrator on every access.
     */
    val vibrator: Vibrator get() = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun onConnectVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else {
            this.vibrator.vibrate(100)
        }
    }

    fun onSuccessVibrate() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Waveform timings alternate off and on in milliseconds, starting with an off delay:
            // wait 400, buzz 100, pause 100, buzz 100; -1 means no repeat.
            this.vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(400, 100, 100, 100), -1));
        } else {
            this.vibrator.vibrate(longArrayOf(400, 100, 100, 100), -1)
        }
    }

    fun onErrorVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 100, 100, 100, 100, 100), -1));
        } else {
            this.vibrator.vibrate(longArrayOf(400, 100, 100, 100), -1)
        }
    }

    fun onButtonClickVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        }
    }
}
