/*
 * Serializable wrapper for the saved automations list, with a format version that defaults to 2
 * when omitted.
 */
package com.allevo.hypermodes.automation

import kotlinx.serialization.Serializable

@Serializable
data class AutomationConfigDto(
    val version: Int = VERSION,
    val automations: List<SavedAutomationDto>,
) {
    companion object {
        const val VERSION = 2
    }
}
