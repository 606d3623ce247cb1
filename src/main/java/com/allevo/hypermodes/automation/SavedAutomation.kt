/*
 * Holds the in-memory automation model and its serializable mirror, and converts between them
 * recursively. Blocks nest through conditions, actions and elseActions, and each is mapped the
 * same way. Block types travel as their id string, and both parameter kinds share one DTO shape
 * whose options field tells them apart.
 */
package com.allevo.hypermodes.automation

import kotlinx.serialization.Serializable

data class SavedAutomation(
    val id: String,
    val name: String,
    val icon: String,
    val description: String = "",
    val blocks: List<AutomationBlock> = emptyList(),
    val enabled: Boolean = true,
)

/**
 * icon has a default here but not in SavedAutomation, so stored JSON without an icon still
 * decodes, as an empty icon.
 */
@Serializable
data class SavedAutomationDto(
    val id: String,
    val name: String,
    val icon: String = "",
    val description: String = "",
    val blocks: List<AutomationBlockDto> = emptyList(),
    val enabled: Boolean = true,
)

/** A block as stored: its type by id, so an id no type knows loads as [BlockType.Unsupported]. */
@Serializable
data class AutomationBlockDto(
    val id: String,
    val type: String,
    val label: String = "",
    val parameters: List<BlockParameterDto> = emptyList(),
    val conditions: List<AutomationBlockDto> = emptyList(),
    val actions: List<AutomationBlockDto> = emptyList(),
    val elseActions: List<AutomationBlockDto> = emptyList(),
)

/** options is null for a string parameter and holds the choices for a choice parameter. */
@Serializable
data class BlockParameterDto(
    val key: String,
    val label: String = "",
    val value: String = "",
    val options: List<String>? = null,
)

fun SavedAutomation.toDto(): SavedAutomationDto =
    SavedAutomationDto(id, name, icon, description, blocks.map { it.toDto() }, enabled)

fun SavedAutomationDto.toModel(): SavedAutomation =
    SavedAutomation(id, name, icon, description, blocks.map { it.toModel() }, enabled)

private fun AutomationBlock.toDto(): AutomationBlockDto = AutomationBlockDto(
    id = id,
    type = type.id,
    label = label,
    parameters = parameters.map {
        when (it) {
            is BlockParameter.StringParam -> BlockParameterDto(it.key, it.label, it.value)
            is BlockParameter.ChoiceParam -> BlockParameterDto(it.key, it.label, it.value, it.options)
        }
    },
    conditions = conditions.map { it.toDto() },
    actions = actions.map { it.toDto() },
    elseActions = elseActions.map { it.toDto() },
)

/**
 * Unknown type ids survive a load and save: fromId gives Unsupported(id), and toDto writes that
 * same id back.
 */
private fun AutomationBlockDto.toModel(): AutomationBlock = AutomationBlock(
    id = id,
    type = BlockType.fromId(type),
    label = label,
    parameters = parameters.map {
        // options null rebuilds a StringParam; any list, even an empty one, rebuilds a
        // ChoiceParam, matching how toDto wrote them.
        if (it.options == null) BlockParameter.StringParam(it.key, it.label, it.value)
        else BlockParameter.ChoiceParam(it.key, it.label, it.value, it.options)
    },
    conditions = conditions.map { it.toModel() },
    actions = actions.map { it.toModel() },
    elseActions = elseActions.map { it.toModel() },
)
