package com.allevo.hypermodes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.ui.components.glassInlineControl
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** A selectable category chip of the action dialog, with an optional leading icon. */
@Composable
fun CategoryChip(
    label: String,
    selected: Boolean,
    icon: Painter? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .glassInlineControl(selected)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(painter = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = MiuixTheme.colorScheme.onSurface)
            Spacer(Modifier.width(6.dp))
        }
        Text(text = label, color = MiuixTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, style = MiuixTheme.textStyles.body2)
    }
}

/** Intent categories are stored as their package name (IntentCategorySelect). */
internal fun isIntentCategorySelected(selectedCategory: MutableState<Any?>, packageName: String): Boolean =
    selectedCategory.value == packageName

/**
 * The form the hand-lowered item classes (ActionItems*Content) call, with the composer they were
 * given; it runs the composable card through its lowered lambda.
 */
internal fun ActionOptionCard(action: AutomationAction, onClick: () -> Unit, composer: Composer, changed: Int) {
    @Suppress("UNCHECKED_CAST")
    (actionOptionCard as (AutomationAction, () -> Unit, Composer, Int) -> Unit)(action, onClick, composer, changed)
}

private val actionOptionCard: @Composable (AutomationAction, () -> Unit) -> Unit = { action, onClick -> ActionOptionCard(action, onClick) }
