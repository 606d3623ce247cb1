/*
 * Serializable sealed hierarchy that groups mode triggers as either one trigger or a list with an
 * optional name.
 */
package com.allevo.hypermodes.data

import kotlinx.serialization.Serializable

@Serializable
sealed class ModeTriggerGroup {
    @Serializable
    data class Single(
        val trigger: ModeTrigger
    ) : ModeTriggerGroup()

    @Serializable
    data class Compound(
        val triggers: List<ModeTrigger>,
        val name: String? = null
    ) : ModeTriggerGroup()
}
