package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.Serializable

/**
 * The config system_server and SystemUI share. [lastActiveModeId] keeps the last activated mode
 * after deactivation, so the control-center card can keep showing it.
 */
@Serializable
data class FullConfig(
    val activeModeId: String? = null,
    val lastActiveModeId: String? = null,
    val modes: List<ModeConfig> = emptyList()
)
