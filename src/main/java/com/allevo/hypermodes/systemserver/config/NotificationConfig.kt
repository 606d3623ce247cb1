package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.Serializable

/**
 * Decoding fails without dndLevel; an absent allowedApps list decodes as empty. [pausedApps] are
 * suspended while the mode is on; [contactFilter] (0 none, 1 contacts, 2 starred) says whose calls
 * ring through.
 */
@Serializable
data class NotificationConfig(
    val dndLevel: DndLevel,
    val allowedApps: List<String> = emptyList(),
    val pausedApps: List<String> = emptyList(),
    val contactFilter: Int = 0
)
