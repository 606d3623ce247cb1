package com.allevo.hypermodes.data

sealed class ModeTriggerGroup {
    data class Single(
        val trigger: ModeTrigger
    ) : ModeTriggerGroup()

    /**
     * Groups several triggers under one optional name.
     */
    data class Compound(
        val triggers: List<ModeTrigger>,
        val name: String? = null
    ) : ModeTriggerGroup()
}
