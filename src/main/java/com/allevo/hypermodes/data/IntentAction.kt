/*
 * Holds a serializable name paired with an ordered list of intent strings.
 */
package com.allevo.hypermodes.data

import kotlinx.serialization.Serializable

@Serializable
data class IntentAction(
    val name: String,
    val intents: List<String>
)
