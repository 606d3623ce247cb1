package com.allevo.hypermodes.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode

/**
 * Only these stock names, in English or Chinese, get the localized resource name.
 */
private val defaultModeNames = mapOf(
    "dnd" to setOf("Do Not Disturb", "勿扰", "勿扰模式"),
    "bedtime" to setOf("Bedtime", "睡眠", "睡眠模式"),
    "driving" to setOf("Driving", "驾驶", "驾驶模式")
)

@Composable
fun localizedModeName(mode: Mode): String = if (mode.name in defaultModeNames[mode.id].orEmpty()) {
    val resourceId = when (mode.id) {
        "dnd" -> R.string.mode_dnd
        "bedtime" -> R.string.mode_bedtime
        "driving" -> R.string.mode_driving
        else -> null
    }
    resourceId?.let { stringResource(it) } ?: mode.name
} else {
    mode.name
}
