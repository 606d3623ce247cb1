/*
 * Shows the saved automations as a two-column grid of cards and lets the user run, edit or delete
 * each one; CreateAutomationDialog collects the name and icon for a new one. AutomationsScreen
 * loads the list through LoadAutomations whenever the host's refreshTrigger or its own reloadCount
 * changes. It builds each cell with AutomationGridItemContent, handing it the list, the executor,
 * the running-id set, the menu target and the delete flag. The delete dialog reads the same two
 * states, deletes through AutomationStore and bumps reloadCount so the grid reloads. The create
 * sheet never creates anything itself: it hands the trimmed name and the chosen icon to its
 * caller, which must also close it.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.AutomationExecutor
import com.allevo.hypermodes.automation.AutomationStore
import com.allevo.hypermodes.automation.SavedAutomation
import com.allevo.hypermodes.ui.components.AutomationIcon
import com.allevo.hypermodes.ui.components.GlassActionButton
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import com.allevo.hypermodes.ui.components.automationSymbolChoices
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.glass.GlassBottomSheet
import top.yukonga.miuix.kmp.glass.GlassDialog
import top.yukonga.miuix.kmp.glass.GlassTextField
import top.yukonga.miuix.kmp.glass.GlassTopAppBar
import top.yukonga.miuix.kmp.squircle.squircleBackground
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

/** Page 1 of the main tabs: the saved automations as a grid of cards. */
@Composable
fun AutomationsScreen(
    onBack: () -> Unit,
    bottomBarPadding: Dp,
    onEditAutomation: (SavedAutomation) -> Unit,
    refreshTrigger: Int,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Remembered so the grid cells share one executor for this context across recompositions
    // instead of building a new one each frame.
    val executor = remember { AutomationExecutor(context) }
    // Called as a function inside the effect below; remembering it keeps a single instance across
    // reloads.
    val loadAutomations = remember { LoadAutomations(context) }
    // The list starts empty, so until the first load finishes the grid shows the empty-list
    // message.
    var automations by remember { mutableStateOf(emptyList<SavedAutomation>()) }
    // Bumped after a delete here; the host bumps refreshTrigger after its own writes.
    var reloadCount by remember { mutableIntStateOf(0) }
    // The effect restarts whenever either key changes. For example, a delete bumps reloadCount
    // from 0 to 1, and a write made by the host bumps refreshTrigger; either one reruns the load
    // and replaces the list. A load still running when a key changes is cancelled with the old
    // effect.
    LaunchedEffect(refreshTrigger, reloadCount) { automations = loadAutomations() }

    // These are kept as MutableState objects, not delegated vars, so the state objects themselves
    // can be passed to AutomationGridItemContent and written there while the dialog below reads
    // them.
    val runningAutomationIds = remember { mutableStateOf(emptySet<String>()) }
    // Holds the automation the delete dialog acts on; the dialog is only composed while this is
    // non-null.
    val menuAutomation = remember { mutableStateOf<SavedAutomation?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // The top bar and the grid's nestedScroll modifier share this behavior, so grid scrolling is
    // reported to the bar.
    val scrollBehavior = MiuixScrollBehavior()

    GlassPageScaffold(
        topBar = {
            GlassTopAppBar(
                title = stringResource(R.string.automations),
                backdrop = LocalPageBackdrop.current,
                scrollBehavior = scrollBehavior,
                navigationIcon = { GlassBackButton(onBack) },
            )
        },
    ) { innerPadding ->
        val itemContent = AutomationGridItemContent(
            automations, onEditAutomation, scope, executor, context, resources,
            runningAutomationIds, menuAutomation, showDeleteConfirm,
        )
        // Two fixed columns with 12dp gaps. The top padding is the scaffold's top inset plus 12dp.
        // The bottom padding is the larger of bottomBarPadding and the scaffold's bottom inset,
        // plus 12dp: with an 80dp bar and a 24dp inset it comes to 92dp, so the last row clears
        // the bar.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxSize()
                .scrollEndHaptic()
                .overScrollVertical()
                .nestedScroll(scrollBehavior.nestedScrollConnection),
            contentPadding = PaddingValues(
                start = 12.dp,
                end = 12.dp,
                top = innerPadding.calculateTopPadding() + 12.dp,
                bottom = maxOf(bottomBarPadding, innerPadding.calculateBottomPadding()) + 12.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (automations.isEmpty()) {
                // maxLineSpan makes the empty message span both columns instead of sitting in the
                // left cell.
                item(span = { GridItemSpan(maxLineSpan) }, content = AutomationsScreenSingletons.emptyDescription)
            } else {
                // Items are keyed by automation id, so each cell's state follows its automation
                // when the list changes after a delete or reload. The ids must be unique, as lazy
                // grid keys must be. Each cell is built by invoking itemContent with the grid item
                // scope and the index.
                items(automations.size, key = { automations[it].id }) { index -> itemContent(this, index) }
            }
        }

        // Whether the dialog shows depends on showDeleteConfirm; Cancel and dismiss only clear
        // that flag and leave the target set. The dialog leaves composition only after a confirmed
        // delete clears menuAutomation.
        menuAutomation.value?.let { target ->
            GlassDialog({ showDeleteConfirm.value = false }, showDeleteConfirm.value, LocalPageBackdrop.current) {
                Column(
                    modifier = Modifier.padding(5.dp).fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The target's name is formatted into the confirmation text, so the user sees
                    // which automation will go.
                    Text(
                        stringResource(R.string.delete_mode_confirm, target.name),
                        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        style = MiuixTheme.textStyles.body2,
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TextButton(stringResource(R.string.cancel), { showDeleteConfirm.value = false }, Modifier.weight(1f))
                        GlassActionButton(
                            stringResource(R.string.delete),
                            {
                                // The dialog is hidden and the target cleared before the store
                                // write, so the dialog leaves composition at once. The reloadCount
                                // bump then reruns the LaunchedEffect, and the grid rereads the
                                // store without the deleted entry.
                                showDeleteConfirm.value = false
                                menuAutomation.value = null
                                AutomationStore.delete(context, target.id)
                                reloadCount++
                            },
                            Modifier.weight(1f),
                            destructive = true,
                        )
                    }
                }
            }
        }
    }
}

/** Tap edits, long press asks to delete, the play button runs the automation by hand. */
@Composable
fun AutomationCard(
    automation: SavedAutomation,
    isRunning: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onRun: () -> Unit,
) {
    // A tap on the card edits the automation and a long press calls onDelete; the play button
    // inside has its own click.
    Card(
        modifier = Modifier.fillMaxWidth(),
        insideMargin = PaddingValues(16.dp),
        onClick = onEdit,
        onLongPress = onDelete,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AutomationIcon(value = automation.icon, modifier = Modifier.size(32.dp))
            Spacer(Modifier.weight(1f))
            // The 40dp box keeps the same size whether it holds the spinner or the play button, so
            // switching between them never moves the icon or the name.
            Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                if (isRunning) {
                    CircularProgressIndicator()
                } else {
                    IconButton(onClick = onRun) {
                        Icon(Icons.Filled.PlayArrow, stringResource(R.string.run), tint = MiuixTheme.colorScheme.onSurface)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The name is cut to one line, so every card keeps the same height in the grid.
        Text(automation.name, style = MiuixTheme.textStyles.title3, maxLines = 1)
    }
}

/** A name and an icon for a new automation; the caller closes it. */
@Composable
fun CreateAutomationDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onConfirmWithIcon: (name: String, icon: String) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // Reset on every opening.
    val nameState = remember(show) { TextFieldState() }
    // Like the name, the icon is keyed on show, so each opening starts with the first symbol
    // choice. first() throws if automationSymbolChoices is empty.
    var selectedIcon by remember(show) { mutableStateOf(automationSymbolChoices.first().storedValue) }
    GlassBottomSheet(
        onDismissRequest = onDismiss,
        show = show,
        backdrop = LocalPageBackdrop.current,
        title = stringResource(R.string.create_automation),
    ) {
        // The column fills 90% of the screen height. The LazyColumn takes all of it except the
        // room the Done button needs, so the button stays at the bottom while the preview, name
        // field and icon grid scroll above it.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.90f).navigationBarsPadding()) {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        // A large preview of selectedIcon; it recomposes as soon as a choice below
                        // changes that state.
                        Box(
                            modifier = Modifier.size(96.dp).squircleBackground(MiuixTheme.colorScheme.secondaryContainer, 48.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            AutomationIcon(value = selectedIcon, modifier = Modifier.size(46.dp))
                        }
                    }
                }
                item {
                    // The keyboard's Done action only clears focus, which normally hides the
                    // keyboard; only the Done button below confirms.
                    GlassTextField(
                        state = nameState,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                        label = stringResource(R.string.automation_name),
                        useLabelAsPlaceholder = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        onKeyboardAction = KeyboardActionHandler { focusManager.clearFocus() },
                        lineLimits = TextFieldLineLimits.SingleLine,
                    )
                }
                item(content = AutomationsScreenSingletons.chooseIconTitle)
                item {
                    // Picking a choice writes its storedValue into selectedIcon through the lambda
                    // passed here. That value is both the one shown in the preview and the one
                    // given to onConfirmWithIcon.
                    SymbolChoiceGrid(automationSymbolChoices, { it.storedValue }, selectedIcon, { selectedIcon = it }) { choice ->
                        AutomationIcon(
                            value = choice.storedValue,
                            modifier = Modifier.size(26.dp),
                            contentDescription = stringResource(choice.label),
                        )
                    }
                }
            }
            // The button stays disabled while the name is blank. On click the name is trimmed
            // again, so "  Morning " is sent as "Morning". The sheet stays open until the caller
            // changes show.
            GlassActionButton(
                text = stringResource(R.string.done),
                onClick = {
                    val name = nameState.text.toString().trim()
                    if (name.isNotEmpty()) onConfirmWithIcon(name, selectedIcon)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 5.dp, vertical = 12.dp),
                enabled = nameState.text.isNotBlank(),
            )
        }
    }
}
