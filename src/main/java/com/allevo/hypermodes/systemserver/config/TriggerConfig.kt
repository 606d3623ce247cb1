/*
 * Holds optional Bluetooth and motion triggers; either one absent from the input decodes as null.
 */
package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.Serializable

@Serializable
data class TriggerConfig(
    val bluetooth: BluetoothTrigger? = null,
    val motion: MotionTrigger? = null
)
