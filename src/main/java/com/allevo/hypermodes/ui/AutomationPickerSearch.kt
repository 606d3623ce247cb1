/*
 * Builds the search field for the action picker as a miuix SearchBar that never expands. Its input
 * row shows a fixed search icon, an InputField bound to the caller's query that takes the
 * remaining width, and a tappable clear icon while the query has text. The caller owns the query,
 * and every keystroke and every clear goes back through onQueryChange.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.InputField
import top.yukonga.miuix.kmp.basic.SearchBar

/** The action search field: a search glyph, the query, and a clear icon while there is text. */
@Composable
fun AutomationPickerSearch(
    query: String,
    onQueryChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
) {
    // Expanded is fixed at false and both expand callbacks do nothing, so the bar behaves as a
    // plain field and its shared content slot never shows.
    SearchBar(
        inputField = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AutomationActionPickerDialogSingletons.searchIcon()
                InputField(
                    query = query,
                    onQueryChange = onQueryChange,
                    onSearch = {},
                    expanded = false,
                    onExpandedChange = {},
                    modifier = Modifier.weight(1f),
                    label = hint,
                )
                if (query.isNotEmpty()) {
                    // Clearing sends an empty string to the caller; the icon goes away on the next
                    // composition, once the caller passes that empty query back in.
                    Box(Modifier.padding(start = 8.dp, end = 12.dp).clickable { onQueryChange("") }) {
                        AutomationActionPickerDialogSingletons.clearSearchIcon()
                    }
                }
            }
        },
        onExpandedChange = {},
        modifier = modifier,
        expanded = false,
        content = AutomationActionPickerDialogSingletons.emptySearchBarContent,
    )
}
