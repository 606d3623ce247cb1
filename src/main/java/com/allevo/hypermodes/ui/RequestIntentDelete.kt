/*
 * A callback that stages deletion of one intent config and action: it stores the pair in
 * pendingDeleteIntent, then raises showIntentDeleteConfirm; nothing is deleted here.
 */
package com.allevo.hypermodes.ui

import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.data.IntentAction
import com.allevo.hypermodes.data.IntentConfig

class RequestIntentDelete(
    private val config: IntentConfig,
    private val action: IntentAction,
    private val pendingDeleteIntent: MutableState<Pair<IntentConfig, IntentAction>?>,
    private val showIntentDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteIntent.value = config to action
        showIntentDeleteConfirm.value = true
    }
}
