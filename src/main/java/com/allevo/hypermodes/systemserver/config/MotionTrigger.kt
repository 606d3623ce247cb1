package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.Serializable

/** Driving detection: [detectMode] 0 is Bluetooth only, 1 motion and Bluetooth. */
@Serializable
data class MotionTrigger(
    val detectMode: Int = 0,
    val targetDevices: List<String> = emptyList()
)
