/*
 * Sorts automation blocks by type into triggers and conditions; a block may be neither.
 */
package com.allevo.hypermodes.automation

/**
 * Only the sixteen listed trigger types count, and every other type returns false.
 */
fun AutomationBlock.isTriggerBlock(): Boolean =
    when (type) {
        is BlockType.TriggerTime,
        is BlockType.TriggerWifi,
        is BlockType.TriggerBluetooth,
        is BlockType.TriggerBattery,
        is BlockType.TriggerCharging,
        is BlockType.TriggerNetwork,
        is BlockType.TriggerMusic,
        is BlockType.TriggerApp,
        is BlockType.TriggerDayOfWeek,
        is BlockType.TriggerIntent,
        is BlockType.TriggerLocation,
        is BlockType.TriggerAlarm,
        is BlockType.TriggerScreen,
        is BlockType.TriggerSun,
        is BlockType.TriggerHoliday,
        is BlockType.TriggerNfc -> true
        else -> false
    }

fun AutomationBlock.isConditionBlock(): Boolean =
    when (type) {
        // And and Or match first. Unsupported never counts, even if its id starts with "check_".
        // Any other type is a condition exactly when its id has that prefix, as in "check_x".
        BlockType.AndCondition,
        BlockType.OrCondition -> true
        is BlockType.Unsupported -> false
        else -> type.id.startsWith("check_")
    }
