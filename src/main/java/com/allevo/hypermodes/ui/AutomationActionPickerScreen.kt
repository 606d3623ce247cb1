/*
 * Full-screen picker for choosing an automation action, with a search field at the top of a
 * scrolling list. The query state decides what the list shows. An empty query gives catalog
 * categories, each under a localized header. Any other query gives one headerless list of visible
 * entries that match it. Tapping a card reports the action through onActionSelected and then calls
 * onBack, so the caller gets the choice and the screen closes. ActionOptionCard draws each row as
 * an icon, a name and an optional description.
 */
package com.allevo.hypermodes.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.AutomationCatalog
import com.allevo.hypermodes.automation.blockType
import com.allevo.hypermodes.automation.localizedDescription
import com.allevo.hypermodes.automation.localizedLabel
import com.allevo.hypermodes.automation.localizedName
import com.allevo.hypermodes.automation.matchesQuery
import com.allevo.hypermodes.automation.toAutomationAction
import com.allevo.hypermodes.ui.components.AutomationBlockIcon
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.glass.GlassTopAppBar
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

@Composable
fun AutomationActionPickerScreen(
    onBack: () -> Unit,
    onActionSelected: (AutomationAction) -> Unit,
) {
    // The system back gesture goes through the same onBack as the top bar's back button, so both
    // exits behave alike.
    BackHandler { onBack() }

    // Search query state
    var query by remember { mutableStateOf("") }

    // LazyListState for scroll-to-top on search
    val listState = rememberLazyListState()
    // The effect is keyed on query, so it runs on first composition and again after every edit. It
    // jumps the list to its first item, so new results are not shown from an old scroll offset
    // below the start of a shorter list.
    LaunchedEffect(query) { listState.requestScrollToItem(0) }

    // Grouped entries when no query, flat filtered list when query is non-empty
    val resources = LocalResources.current
    // A null category means no header row. The list is rebuilt on each recomposition because it is
    // not remembered.
    val grouped: List<Pair<String?, List<AutomationAction>>> = if (query.isEmpty()) {
        // Each category from grouped() is turned into its localized label, and its entries are
        // converted to actions in the order grouped() returns them.
        AutomationCatalog.grouped().map { (category, entries) ->
            category.localizedLabel(resources) to entries.map { it.toAutomationAction() }
        }
    } else {
        // Search ignores categories: all visible entries are flattened, and the current resources
        // are passed to matchesQuery along with the raw query.
        val filtered = AutomationCatalog.visibleEntries
            .map { it.toAutomationAction() }
            .filter { action -> action.matchesQuery(resources, query) }
        // If nothing matches, this is still one group with zero items, so only the search field
        // and the two spacers render.
        listOf<Pair<String?, List<AutomationAction>>>(null to filtered)
    }

    // The same scroll behavior is given to the top bar and to the list's nested scroll connection,
    // so the bar responds to list scrolling.
    val scrollBehavior = MiuixScrollBehavior()

    GlassPageScaffold(
        topBar = {
            GlassTopAppBar(
                title = stringResource(R.string.add_action),
                backdrop = LocalPageBackdrop.current,
                scrollBehavior = scrollBehavior,
                navigationIcon = { GlassBackButton(onBack) },
            )
        },
    ) { pd ->
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .scrollEndHaptic()
                .overScrollVertical()
                .nestedScroll(scrollBehavior.nestedScrollConnection),
            contentPadding = pd,
        ) {
            // Top spacer
            item { Spacer(Modifier.height(12.dp)) }

            // Search field
            item {
                // The search field is a list item, so it scrolls away with the content. Each
                // change writes query, which rebuilds the list and retriggers the scroll-to-top
                // effect.
                AutomationPickerSearch(
                    query = query,
                    onQueryChange = { query = it },
                    hint = stringResource(R.string.search_operations_hint),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .padding(bottom = 12.dp),
                )
            }

            // Grouped action list
            grouped.forEach { (category, actions) ->
                if (category != null) {
                    // Headers appear only in grouped mode, because the filtered group's category
                    // is null.
                    item {
                        SmallTitle(
                            text = category,
                            modifier = Modifier.padding(
                                start = 28.dp,
                                top = 8.dp,
                                end = 0.dp,
                                bottom = 8.dp,
                            ),
                        )
                    }
                }
                // Action ids are the item keys. They must be unique across the whole list,
                // including across categories, because LazyColumn rejects duplicate keys.
                items(actions.size, key = { actions[it].id }) { index ->
                    val action = actions[index]
                    // The selection is delivered before onBack, so the caller receives the action
                    // before the picker is dismissed.
                    ActionOptionCard(
                        action = action,
                        onClick = {
                            onActionSelected(action)
                            onBack()
                        },
                    )
                }
            }

            // Bottom spacer
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}

@Composable
internal fun ActionOptionCard(
    action: AutomationAction,
    onClick: () -> Unit,
) {
    val resources = LocalResources.current
    // The description is resolved once and reused both for the emptiness check and as the
    // displayed text.
    val description = action.localizedDescription(resources)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 8.dp),
        insideMargin = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon glyph comes from the action's block type on a background tinted with the
            // action's iconColor: a 24dp icon inside a 44dp box.
            AutomationBlockIcon(
                type = action.blockType(),
                backgroundTint = action.iconColor,
                modifier = Modifier.size(44.dp),
                iconSize = 24.dp,
            )
            Spacer(Modifier.width(16.dp))
            // Weight 1 gives the text column the width left after the icon and spacer, so long
            // names wrap instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = action.localizedName(resources),
                    style = MiuixTheme.textStyles.body1,
                )
                // When the description is empty, both the 2dp spacer and the second Text are
                // skipped, so name-only cards have no gap below the name.
                if (description.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = description,
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        style = MiuixTheme.textStyles.body2,
                    )
                }
            }
        }
    }
}
