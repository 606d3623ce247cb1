package com.allevo.hypermodes.ui

import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.Mode

/** Built-in modes first, in [DefaultModes] order, then custom modes oldest first (ids are custom_<millis>). */
fun sortModes(modes: List<Mode>): List<Mode> {
    val builtInIds = DefaultModes.get().map { it.id }
    return modes.sortedWith(
        compareBy<Mode>(
            { builtInIds.indexOf(it.id).takeIf { index -> index >= 0 } ?: builtInIds.size },
            { it.id.removePrefix("custom_").toLongOrNull() ?: Long.MAX_VALUE }
        )
    )
}
