/*
 * Renders one mode row in a lazy list through ModeItem, with a localized title. The description is
 * a string resource for the dnd, bedtime and driving ids and the mode's own text for any other id.
 * When selectedTarget equals "mode:<id>", the subtitle becomes a current-selection notice.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode

private class AiKeyModeItemContent(
    private val items: List<Any?>,
    private val selectedTarget: String,
    private val onPick: (String, String, @Composable () -> Unit) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be Mode; another type throws ClassCastException.
        val mode = items[index] as Mode
        val target = "mode:${mode.id}"
        val localized = localizedModeName(mode)
        val description = when (mode.id) {
            "dnd" -> stringResource(R.string.mode_dnd_desc)
            "bedtime" -> stringResource(R.string.mode_bedtime_desc)
            "driving" -> stringResource(R.string.mode_driving_desc)
            else -> mode.description
        }
        // Keyed on localized as well, so a changed title rebuilds the click lambda that reports
        // it.
        val onClick = remember(onPick, mode, localized) { { onPick(target, localized, {}) } }
        ModeItem(
            icon = mode.icon,
            title = localized,
            subtitle = if (selectedTarget == target) {
                // A blank description yields the bare notice instead of the one formatted with it.
                if (description.isBlank()) stringResource(R.string.ai_key_current_selection)
                else stringResource(R.string.ai_key_current_selection_with_description, description)
            } else description,
            onClick = onClick,
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .padding(bottom = 12.dp)
        )
    }
}
