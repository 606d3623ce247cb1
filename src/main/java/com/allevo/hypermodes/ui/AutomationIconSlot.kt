/*
 * Shows a saved automation's icon through the shared AutomationIcon component.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.automation.SavedAutomation
import com.allevo.hypermodes.ui.components.AutomationIcon

@Composable
internal fun AutomationIconSlot(automation: SavedAutomation) {
    // Padding comes before size here, so the 10dp end gap lies outside the 24dp icon, unlike the
    // app icon slot.
    AutomationIcon(
        value = automation.icon,
        modifier = Modifier.padding(end = 10.dp).size(24.dp),
    )
}
