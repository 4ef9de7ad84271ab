package com.ixlatix.storagesmartentry.models

/** Why a piece of hardware failed; hwType holds the hardware-version letters it applies to. */
data class FailedHardwareReason(val uuid: String, val reason: String, val hwType: String)
