/*
 * Renders one app chip per IntentConfig item, labelled with its app name. Selection works by
 * package name, which is passed with the shared state to isIntentCategorySelected.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.allevo.hypermodes.data.IntentConfig

class IntentContent(
    private val items: List<Any?>,
    private val selectedCategory: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val config = items[index] as IntentConfig
        val selected = isIntentCategorySelected(selectedCategory, config.packageName)
        // Remembered per config, so a new handler is made only when the row's item changes.
        val onClick = remember(config) { IntentCategorySelect(config, selectedCategory) }
        CategoryChip(config.appName, selected, onClick = onClick)
    }
}
