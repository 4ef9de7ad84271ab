/*
 * Names the lock settings that can be configured and reports which ones each lock hardware version
 * supports. Each constant carries a string key, and the companion's settings function maps a
 * hardware version string, plus an exit flag, to a fixed list of these constants.
 */
package com.ixlatix.storagesmartentry.ui.units

/**
 * For every constant, rawValue is the same text as the constant's name, so name and rawValue give
 * the same string.
 */
enum class LockSetting(val rawValue: String) {
    bleTxPower("bleTxPower"),
    capFireVoltage("capFireVoltage"),
    chargeCapOnWake("chargeCapOnWake"),
    entryMotionMode("entryMotionMode"),
    fireTime("fireTime"),
    ignoreAccessCodesLeadingZeros("ignoreAccessCodesLeadingZeros"),
    ignoreLockStatus("ignoreLockStatus"),
    ignoreSchedules("ignoreSchedules"),
    lockLights("lockLights"),
    logMotionEvents("logMotionEvents"),
    radioStrength("radioStrength"),
    timeNotSetFailSecure("timeNotSetFailSecure"),
    wakeOnMotion("wakeOnMotion");

    companion object {
        // Settings supported by the given lock hardware version; unknown versions have none
        fun settings(forHwVersionString: String, isExit: Boolean = false): List<LockSetting> {
            var settingsToReturn = emptyList<LockSetting>()
            when (forHwVersionString) {
                "3K" -> {
                    // The exit variant adds ignoreSchedules between logMotionEvents and
                    // timeNotSetFailSecure, which gives six settings instead of five.
                    if (isExit) {
                        settingsToReturn = listOf(
                            fireTime,
                            bleTxPower,
                            ignoreAccessCodesLeadingZeros,
                            logMotionEvents,
                            ignoreSchedules,
                            timeNotSetFailSecure,
                        )
                    } else {
                        settingsToReturn = listOf(
                            fireTime,
                            bleTxPower,
                            ignoreAccessCodesLeadingZeros,
                            logMotionEvents,
                            timeNotSetFailSecure
                        )
                    }
                }

                "2E" -> {
                    // "2E" and "3E" return the same nine settings in the same order. The lists are
                    // mutable, but the declared return type exposes them only as List.
                    settingsToReturn = mutableListOf(
                        fireTime,
                        ignoreLockStatus,
                        chargeCapOnWake,
                        capFireVoltage,
                        bleTxPower,
                        wakeOnMotion,
                        ignoreSchedules,
                        timeNotSetFailSecure,
                        entryMotionMode
                    )
                }

                "3E" -> {
                    settingsToReturn = mutableListOf(
                        fireTime,
                        ignoreLockStatus,
                        chargeCapOnWake,
                        capFireVoltage,
                        bleTxPower,
                        wakeOnMotion,
                        ignoreSchedules,
                        timeNotSetFailSecure,
                        entryMotionMode
                    )
                }

                "1A", "2A" -> {
                    // Versions "1A" and "2A" support only timeNotSetFailSecure.
                    settingsToReturn = mutableListOf(
                        timeNotSetFailSecure
                    )
                }
            }
            return settingsToReturn
        }
    }
}
