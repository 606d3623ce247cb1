/*
 * Collects the triggers for one compound trigger group and writes them into a mode's settings. It
 * either replaces the group it was opened from at its index or appends a new group.
 */
package com.allevo.hypermodes.ui

import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.ModeTriggerGroup

data class CompoundTriggerDraft(
    val original: ModeTriggerGroup.Compound? = null,
    val groupIndex: Int? = null,
    val triggers: List<ModeTrigger> = emptyList(),
) {
    /**
     * Appends only triggers not already held: with [a, b] held, adding [b, c, c] gives [a, b, c].
     */
    fun adding(selected: List<ModeTrigger>): CompoundTriggerDraft =
        copy(triggers = triggers + selected.distinct().filterNot { triggers.contains(it) })

    fun applyTo(mode: Mode): Mode {
        // An empty draft leaves the mode unchanged instead of storing an empty group.
        if (triggers.isEmpty()) return mode
        val groups = mode.settings.triggerGroups
        val replacement = ModeTriggerGroup.Compound(
            triggers = triggers,
            name = original?.name,
        )
        // Replace the edited group in place, but only if it is still the one the draft was opened from.
        val nextGroups = groupIndex?.let { index ->
            if (groups.getOrNull(index) != original) return mode
            groups.toMutableList().also { updated -> updated[index] = replacement }
        } ?: (groups + replacement)
        return mode.copy(settings = mode.settings.copy(triggerGroups = nextGroups))
    }
}
