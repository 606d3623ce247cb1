package com.allevo.hypermodes.ui

import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.data.IntentConfig

// Intent categories are selected by the package name of their app.
internal class IntentCategorySelect(
    private val config: IntentConfig,
    private val selectedCategory: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        // Stores only the package name string, so the config itself is not kept in the state.
        selectedCategory.value = config.packageName
    }
}
