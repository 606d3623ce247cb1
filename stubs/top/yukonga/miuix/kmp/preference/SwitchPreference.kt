// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls.
package top.yukonga.miuix.kmp.preference

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import top.yukonga.miuix.kmp.extra.SuperSwitch

@Composable
fun SwitchPreference(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    enabled: Boolean = true,
) = SuperSwitch(title, checked, onCheckedChange, modifier, summary, enabled)
