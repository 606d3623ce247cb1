/*
 * Sealed set of automation events; every variant except Alarm carries one value: an NFC tag ID, a
 * set of block IDs, a screen state or an intent action.
 */
package com.allevo.hypermodes.automation

sealed interface AutomationEvent {
    data object Alarm : AutomationEvent
    data class Nfc(val tagId: String) : AutomationEvent
    data class ConnectionChanged(val blockIds: Set<String>) : AutomationEvent
    data class Screen(val state: String) : AutomationEvent
    data class IntentReceived(val action: String) : AutomationEvent
}
