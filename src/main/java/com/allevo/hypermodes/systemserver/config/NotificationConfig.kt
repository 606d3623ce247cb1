package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.Serializable

/**
 * Decoding fails without dndLevel; an absent allowedApps list decodes as empty.
 */
@Serializable
data class NotificationConfig(
    val dndLevel: DndLevel,
    val allowedApps: List<String> = emptyList()
)
