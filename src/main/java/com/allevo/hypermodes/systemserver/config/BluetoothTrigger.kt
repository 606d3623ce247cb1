package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.Serializable

/** Connecting one of [deviceAddresses] (or any car audio device, if set) turns the mode on. */
@Serializable
data class BluetoothTrigger(
    val deviceAddresses: List<String> = emptyList(),
    val matchAnyCarAudio: Boolean = false
)
