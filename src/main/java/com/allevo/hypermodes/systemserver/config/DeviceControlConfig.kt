package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.Serializable

/** The device controls system_server sets when the mode turns on; null leaves a control as it is. */
@Serializable
data class DeviceControlConfig(
    val enableWifi: Boolean? = null,
    val enableBluetooth: Boolean? = null,
    val enableHotspot: Boolean? = null,
    val silentMode: Boolean? = null,
    val airplaneMode: Boolean? = null,
    val preferredSimSlot: Int? = null
)
