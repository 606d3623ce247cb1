package com.allevo.hypermodes.ui

import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.automation.AutomationCatalog

/**
 * Click handler writing its category into the shared selection state that CategoryContent compares
 * against to mark chips.
 */
internal class CategorySelect(
    private val category: AutomationCatalog.Category,
    private val selectedCategory: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = category
    }
}
