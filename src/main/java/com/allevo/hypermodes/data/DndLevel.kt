/*
 * Enumerates three fixed levels, declared in the order NONE, PRIORITY, ALARMS.
 */
package com.allevo.hypermodes.data

enum class DndLevel {
    NONE, PRIORITY, ALARMS
}
