/*
 * Renders one category chip for a lazy-list row from an untyped item list, marking it selected
 * when the shared state equals that category. Clicking writes the category into the same
 * MutableState, so every chip both reads and writes one shared selection.
 */
package com.allevo.hypermodes.ui

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import com.allevo.hypermodes.automation.AutomationCatalog
import com.allevo.hypermodes.automation.localizedLabel
import com.allevo.hypermodes.ui.components.automationTriggerSymbol
import top.yukonga.miuix.kmp.symbol.rememberSymbolPainter

class CategoryContent(
    private val items: List<Any?>,
    private val resources: Resources,
    private val selectedCategory: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a Category, so the list must hold only
        // categories.
        val category = items[index] as AutomationCatalog.Category
        val label = category.localizedLabel(resources)
        val selected = selectedCategory.value == category
        // Only the trigger category shows an icon.
        val icon: Painter? = if (category == AutomationCatalog.Category.TRIGGER) {
            rememberSymbolPainter(automationTriggerSymbol)
        } else {
            null
        }
        // Keyed on the ordinal, so the handler is rebuilt only when this row's category changes.
        val onClick = remember(category.ordinal) { CategorySelect(category, selectedCategory) }
        CategoryChip(label, selected, icon, onClick)
    }
}
