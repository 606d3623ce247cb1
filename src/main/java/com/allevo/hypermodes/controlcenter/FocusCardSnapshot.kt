/*
 * Holds the mode list, displayed mode, active mode id, an active flag and config validity.
 */
package com.allevo.hypermodes.controlcenter

import com.allevo.hypermodes.systemserver.config.ModeConfig

internal data class FocusCardSnapshot(
    val modes: List<ModeConfig>,
    val displayedMode: ModeConfig?,
    val activeModeId: String?,
    val isActive: Boolean,
    val configValid: Boolean,
)
