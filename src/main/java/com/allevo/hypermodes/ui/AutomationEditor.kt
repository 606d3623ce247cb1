/*
 * Keeps one automation's block tree in a single MutableState list and changes it only by building
 * new lists through the private helpers below (addBlock, moveBlock, moveIntoScope, removeTree,
 * setParam). AutomationEditorScreen shows exactly one of four screens, chosen by which request
 * state is set: the action picker, the app picker, the Bluetooth picker or the editor itself. The
 * pickers write their results back into the tree by block id and parameter key. BlockCard and
 * BranchSection draw the tree recursively and feed card bounds and drop scopes into the shared
 * DragController, whose drop callbacks are reassigned on every composition. finishDrag ends a
 * drag, first putting back a detached block that was dropped nowhere.
 */
package com.allevo.hypermodes.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.AutomationBlock
import com.allevo.hypermodes.automation.AutomationCatalog
import com.allevo.hypermodes.automation.AutomationExecutor
import com.allevo.hypermodes.automation.BlockParameter
import com.allevo.hypermodes.automation.BlockType
import com.allevo.hypermodes.automation.SavedAutomation
import com.allevo.hypermodes.automation.blockType
import com.allevo.hypermodes.automation.defaultParametersFor
import com.allevo.hypermodes.automation.isConditionBlock
import com.allevo.hypermodes.automation.localizedAutomationChoice
import com.allevo.hypermodes.automation.localizedLabel
import com.allevo.hypermodes.ui.components.AutomationBlockIcon
import com.allevo.hypermodes.ui.components.GlassActionButton
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import com.allevo.hypermodes.ui.components.automationBlockSymbol
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.extra.SuperArrow
import top.yukonga.miuix.kmp.glass.GlassDropdownPreference
import top.yukonga.miuix.kmp.glass.GlassTextField
import top.yukonga.miuix.kmp.glass.GlassTopAppBar
import top.yukonga.miuix.kmp.symbol.rememberSymbolPainter
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * The block editor of one automation. Blocks are added through the action picker, reordered and
 * nested by long-press drag, test-run by hand, and saved with onSave (closing on true).
 */
@Composable
fun AutomationEditorScreen(
    automation: SavedAutomation,
    onBack: () -> Unit,
    onSave: (List<AutomationBlock>) -> Boolean,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one executor serves the screen for its whole life, built with
    // the context of the first composition.
    val executor = remember { AutomationExecutor(context) }
    // Keyed on automation.id: opening another automation resets the working list to its saved
    // blocks, while a new object with the same id keeps the unsaved edits.
    val blocks = remember(automation.id) { mutableStateOf(automation.blocks) }
    val isExecuting = remember { mutableStateOf(false) }
    val dragController = remember { DragController() }
    // A block detached during a drag, plus the id of the block it came from; finishDrag uses both
    // to reinsert the block after its source when no drop took it.
    val pendingIntent = remember { mutableStateOf<AutomationBlock?>(null) }
    val pendingIntentSource = remember { mutableStateOf<String?>(null) }
    // Where a picked action goes: null for the end of the list, else a block's branch.
    var addTarget by remember { mutableStateOf<Pair<String, BlockBranch>?>(null) }
    var showActionPicker by remember { mutableStateOf(false) }
    var appPick by remember { mutableStateOf<AppPickRequest?>(null) }
    var bluetoothPick by remember { mutableStateOf<BluetoothPickRequest?>(null) }

    // Reassigned on every recomposition so the controller always sees the current top-level order;
    // the callbacks read blocks.value when they run, not when they were created.
    dragController.topLevelIds = blocks.value.map { it.id }
    // A plain drop goes through moveBlock, which always places the block at the top level, even
    // when it came from a branch.
    dragController.onDrop = { id, targetId, before -> blocks.value = blocks.value.moveBlock(id, targetId, before) }
    dragController.onDropIntoScope = { id, scopeId -> blocks.value = blocks.value.moveIntoScope(id, scopeId) }

    val pickedApp = appPick
    val pickedBluetooth = bluetoothPick
    // The branch order sets the priority: the action picker wins over an app request, which wins
    // over a Bluetooth request. The editor, with its BackHandler, is composed only when none of
    // them is active.
    when {
        // The handler only adds the new block, built with its type's default parameters, at
        // addTarget; it never resets showActionPicker itself.
        showActionPicker -> AutomationActionPickerScreen(
            onBack = { showActionPicker = false },
            onActionSelected = { action ->
                val type = action.blockType()
                val block = AutomationBlock(type = type, label = action.name, parameters = defaultParametersFor(type))
                blocks.value = blocks.value.addBlock(addTarget, block)
            },
        )
        // The request is copied into a local val so the smart cast holds and the callbacks use
        // this request. Packages are joined with commas, e.g. ["a.b", "c.d"] becomes "a.b,c.d",
        // the form splitList reads back.
        pickedApp != null -> AppPickerScreen(
            title = stringResource(R.string.apps),
            initial = pickedApp.initial,
            single = pickedApp.single,
            onBack = { appPick = null },
            onDone = { packages ->
                blocks.setParam(pickedApp.blockId, pickedApp.paramKey, packages.joinToString(","))
                appPick = null
            },
        )
        // The initial selection is read from the block's current parameter value, not from the
        // request. The second argument of onDone is ignored.
        pickedBluetooth != null -> BluetoothPickerScreen(
            initial = blocks.value.paramValue(pickedBluetooth.blockId, pickedBluetooth.paramKey).splitList(),
            showAnyCarAudio = false,
            onBack = { bluetoothPick = null },
            onDone = { addresses, _ ->
                blocks.setParam(pickedBluetooth.blockId, pickedBluetooth.paramKey, addresses.joinToString(","))
                bluetoothPick = null
            },
        )
        else -> {
            BackHandler { onBack() }
            val scrollBehavior = MiuixScrollBehavior()
            // Remembered without keys; every state object it captures is itself remembered for the
            // life of the screen.
            val editorTarget = remember { AutomationEditorDragTarget(dragController, pendingIntent, pendingIntentSource, blocks) }
            GlassPageScaffold(
                topBar = {
                    GlassTopAppBar(
                        title = automation.name,
                        backdrop = LocalPageBackdrop.current,
                        scrollBehavior = scrollBehavior,
                        navigationIcon = { GlassBackButton(onBack) },
                        actions = {
                            IconButton(
                                onClick = { addTarget = null; showActionPicker = true },
                                content = AutomationEditorScreenSingletons.addIcon,
                            )
                        },
                    )
                },
                bottomBar = {
                    Row(
                        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // isExecuting turns true before the coroutine starts, so the button is
                        // disabled at once. It stays disabled until runAutomationTest, which
                        // receives the same state, sets it back to false.
                        GlassActionButton(
                            text = stringResource(R.string.run),
                            onClick = {
                                isExecuting.value = true
                                scope.launch { runAutomationTest(executor, context, resources, blocks, isExecuting) }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !isExecuting.value,
                        )
                        // Remembered per automation. As saveAndExit shows, the screen closes only
                        // when onSave reports success.
                        GlassActionButton(
                            text = stringResource(R.string.done),
                            onClick = remember(automation) { SaveAndExitAction(automation, onSave, onBack, blocks) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                },
            ) { innerPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .dragAndDropTarget(shouldStartDragAndDrop = { true }, target = editorTarget)
                        .verticalScroll(rememberScrollState())
                        .padding(innerPadding)
                        .padding(12.dp),
                ) {
                    // Built anew on each composition. It carries the shared state and the
                    // navigation callbacks down through the recursive BlockCard and BranchSection
                    // calls.
                    val editing = BlockEditing(
                        blocks, dragController, pendingIntent, pendingIntentSource,
                        onAdd = { addTarget = it; showActionPicker = true },
                        onPickApp = { appPick = it },
                        onPickBluetooth = { bluetoothPick = it },
                    )
                    // key(block.id) ties each card's remembered state (drag handler, text field
                    // states) to its block while the list reorders. A gapIndicator of (id, true)
                    // draws the line above the card, and (id, false) draws it below.
                    blocks.value.forEach { block ->
                        key(block.id) {
                            GapLine(dragController.gapIndicator == (block.id to true))
                            BlockCard(block, editing)
                            GapLine(dragController.gapIndicator == (block.id to false))
                        }
                    }
                }
            }
        }
    }
}

/** What a block card needs from the editor. */
private class BlockEditing(
    val blocks: MutableState<List<AutomationBlock>>,
    val dragController: DragController,
    val pendingIntent: MutableState<AutomationBlock?>,
    val pendingIntentSource: MutableState<String?>,
    val onAdd: (Pair<String, BlockBranch>) -> Unit,
    val onPickApp: (AppPickRequest) -> Unit,
    val onPickBluetooth: (BluetoothPickRequest) -> Unit,
)

/** Where a dragged block would land. */
@Composable
private fun GapLine(visible: Boolean) {
    /**
     * While visible, the bar is 3 dp tall with 4 dp of padding above and below, so it adds 11 dp
     * to the list and shifts the cards under it.
     */
    if (visible) {
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(3.dp).background(MiuixTheme.colorScheme.primary))
    }
}

@Composable
private fun BlockCard(block: AutomationBlock, editing: BlockEditing) {
    val context = LocalContext.current
    val dragController = editing.dragController
    val label = block.localizedLabel(context)
    val cardBackground = MiuixTheme.colorScheme.surfaceContainer
    val cardText = MiuixTheme.colorScheme.onSurface
    val blockIcon = rememberSymbolPainter(automationBlockSymbol(block.type))
    val sendIcon = rememberSymbolPainter(automationBlockSymbol(BlockType.SendIntent))
    val view = LocalView.current
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    // These updated states let a handler remembered only on block.id still read the newest block
    // and label. Its other arguments (colors, icons, density, direction, view) stay as they were
    // at the card's first composition.
    val currentBlockState = rememberUpdatedState(block)
    val shadowLabelState = rememberUpdatedState(label)
    val dragHandler = remember(block.id) {
        // These blocks carry no detachable intent capsule, so every long press drags the block.
        IntentTriggerEditorDragHandler(
            dragController, sendIcon, direction, density, block, cardBackground, cardText, view, blockIcon,
            mutableStateOf<Rect?>(null), mutableStateOf(false), mutableStateOf({ null }), shadowLabelState,
            mutableStateOf(FinishDragAction(dragController, editing.pendingIntent, editing.pendingIntentSource, editing.blocks)),
            currentBlockState, shadowLabelState,
        )
    }
    // Every block in the dragged subtree fades to 0.4 alpha. Its bounds in root coordinates are
    // stored on each layout, and the pointer input restarts when the block id or the handler
    // changes.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .alpha(if (block.id in dragController.draggedSubtreeIds) 0.4f else 1f)
            .onGloballyPositioned { dragController.blockBounds[block.id] = it.boundsInRoot() }
            .pointerInput(block.id, dragHandler),
        insideMargin = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AutomationBlockIcon(
                type = block.type,
                backgroundTint = AutomationCatalog.byId(block.type.id)?.iconColor ?: cardText,
                modifier = Modifier.size(36.dp),
                iconSize = 20.dp,
            )
            Spacer(Modifier.width(12.dp))
            Text(label, Modifier.weight(1f), style = MiuixTheme.textStyles.body1)
            // Removes the block and everything nested in it, at whatever depth the block sits.
            IconButton(onClick = { editing.blocks.value = editing.blocks.value.removeTree(block.id) }) {
                Icon(Icons.Filled.Close, stringResource(R.string.remove), tint = MiuixTheme.colorScheme.onSurfaceVariantSummary)
            }
        }
        // Keyed on the parameter key, so a text field's remembered state follows its parameter
        // rather than its position in the list.
        block.parameters.forEach { parameter -> key(parameter.key) { ParameterEditor(block, parameter, editing) } }
        // Types that have no branches return an empty list, so leaf blocks draw no nested
        // sections.
        branchesOf(block.type).forEach { branch -> BranchSection(block, branch, editing) }
    }
}

@Composable
private fun ParameterEditor(block: AutomationBlock, parameter: BlockParameter, editing: BlockEditing) {
    val context = LocalContext.current
    val label = parameter.localizedLabel(context, block.type)
    when {
        // When the stored value is not one of the options, indexOf returns -1 and nothing is shown
        // as selected.
        parameter is BlockParameter.ChoiceParam -> GlassDropdownPreference(
            title = label,
            items = parameter.options.map { it.localizedAutomationChoice(context) },
            selectedIndex = parameter.options.indexOf(parameter.value),
            onSelectedIndexChange = { editing.blocks.setParam(block.id, parameter.key, parameter.options[it]) },
            backdrop = LocalPageBackdrop.current,
        )
        // This check must come before the plain StringParam branch, because these parameters are
        // StringParams too. Every string parameter of an app-picking type opens the picker; for
        // example, the value "a, b," gives the set {a, b}.
        parameter is BlockParameter.StringParam && block.type in appPickTypes -> SuperArrow(
            title = label,
            summary = parameter.value,
            onClick = {
                editing.onPickApp(AppPickRequest(block.id, parameter.key, parameter.value.splitList(), single = block.type in singleAppTypes))
            },
        )
        // Only the "device" key of a Bluetooth trigger gets a picker. Any other string parameter
        // of that type falls through to a text field.
        parameter is BlockParameter.StringParam && block.type == BlockType.TriggerBluetooth && parameter.key == "device" -> SuperArrow(
            title = label,
            summary = parameter.value,
            onClick = { editing.onPickBluetooth(BluetoothPickRequest(block.id, parameter.key)) },
        )
        parameter is BlockParameter.StringParam -> {
            // The field takes the parameter value only when it is created. The flow emits the
            // current text at once and after every edit, writing each one into the tree.
            val state = remember(block.id, parameter.key) { TextFieldState(parameter.value) }
            val blocks = editing.blocks
            LaunchedEffect(state) {
                snapshotFlow { state.text.toString() }.collect { blocks.setParam(block.id, parameter.key, it) }
            }
            GlassTextField(state = state, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = label)
        }
    }
}

/**
 * The three types in this set allow a single package. appPickTypes adds two more, which allow
 * several.
 */
private val singleAppTypes = setOf(BlockType.TriggerApp, BlockType.CheckAppForeground, BlockType.OpenApp)
private val appPickTypes = singleAppTypes + setOf(BlockType.SuspendApps, BlockType.UnsuspendApps)

/** A nested list of a block; blocks dropped on it move into it. */
@Composable
private fun BranchSection(owner: AutomationBlock, branch: BlockBranch, editing: BlockEditing) {
    val dragController = editing.dragController
    // moveIntoScope splits this id at the last '/', so an owner id that contains '/' still parses,
    // as long as the branch name has no '/'.
    val scopeId = "${owner.id}/${branch.name}"
    val target = remember(scopeId) { ScopeDropTarget(dragController, scopeId) }
    // Only the scope whose id the controller holds right now is drawn with the highlight color.
    val highlighted = dragController.dropTargetId == scopeId
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(
                if (highlighted) MiuixTheme.colorScheme.secondaryContainer else MiuixTheme.colorScheme.surface,
                androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
            )
            .dragAndDropTarget(shouldStartDragAndDrop = { true }, target = target)
            .padding(8.dp),
    ) {
        // Only the ACTIONS branch of an IfCondition gets the "then" label and IF_ELSE gets "else".
        // RepeatCount actions and condition lists have no label.
        when (branch) {
            BlockBranch.ACTIONS -> if (owner.type == BlockType.IfCondition) R.string.automation_branch_then else null
            BlockBranch.IF_ELSE -> R.string.automation_branch_else
            else -> null
        }?.let { Text(stringResource(it), Modifier.padding(bottom = 8.dp), color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2) }
        owner.branch(branch).forEach { child -> key(child.id) { BlockCard(child, editing) } }
        // Targets this owner and branch. addBlock ignores a non-condition block picked for a
        // conditions-only branch.
        TextButton(stringResource(R.string.add), { editing.onAdd(owner.id to branch) })
    }
}

private class ScopeDropTarget(private val dragController: DragController, private val scopeId: String) : DragAndDropTarget {
    /**
     * Claims the highlight for this scope; the last scope entered wins.
     */
    override fun onEntered(event: DragAndDropEvent) {
        dragController.dropTargetId = scopeId
    }

    override fun onExited(event: DragAndDropEvent) {
        // Clears the target only if this scope still holds it, so a target set by another scope
        // that was entered later is kept.
        if (dragController.dropTargetId == scopeId) dragController.dropTargetId = null
    }

    override fun onDrop(event: DragAndDropEvent): Boolean {
        // A drag that carries no block id is refused and leaves all drag state as it was.
        val draggedBlockId = event.blockIdOrNull() ?: return false
        dragController.onDropIntoScope?.invoke(draggedBlockId, scopeId)
        // A handled drop clears only the dragged id, the drop target and the gap line.
        dragController.draggedBlockId = null
        dragController.dropTargetId = null
        dragController.gapIndicator = null
        return true
    }
}

/** The block id a drag carries: its local state, else the "hypermodes_block" clip. */
internal fun DragAndDropEvent.blockIdOrNull(): String? {
    // The local state is checked first, then a clip whose description label is "hypermodes_block"
    // and that has at least one item. The text of that first item is the id, or null when the item
    // has no text.
    val event = toAndroidDragEvent()
    (event.localState as? String)?.let { return it }
    val clip = event.clipData ?: return null
    if (clip.description?.label != "hypermodes_block" || clip.itemCount == 0) return null
    return clip.getItemAt(0).text?.toString()
}

/** Ends a drag: a detached block that landed nowhere goes back after its source, then the drag state clears. */
internal fun finishDrag(
    dragController: DragController,
    pendingIntent: MutableState<AutomationBlock?>,
    pendingIntentSource: MutableState<String?>,
    blocks: MutableState<List<AutomationBlock>>,
) {
    val pending = pendingIntent.value
    // The block goes back only if nothing took it into the tree. It is appended and then moved
    // just after its source; with no source id, or one no longer in the list, moveBlock leaves it
    // at the end.
    if (pending != null && blocks.value.findTree(pending.id) == null) {
        blocks.value = (blocks.value + pending).moveBlock(pending.id, pendingIntentSource.value, before = false)
    }
    // Every drag field is reset, including the dragged height and the faded subtree ids, which a
    // scope drop leaves alone.
    pendingIntent.value = null
    pendingIntentSource.value = null
    dragController.draggedBlockId = null
    dragController.dropTargetId = null
    dragController.gapIndicator = null
    dragController.draggedHeightPx = 0f
    dragController.draggedSubtreeIds = emptySet()
}

internal fun saveAndExit(
    automation: SavedAutomation,
    onSave: (List<AutomationBlock>) -> Boolean,
    onBack: () -> Unit,
    blocks: MutableState<List<AutomationBlock>>,
) {
    // Closes only when the write went through, as the create dialog does.
    if (onSave(blocks.value)) onBack()
}

/** The block and every block nested in it. */
internal fun collectSubtreeIds(block: AutomationBlock): Set<String> =
    setOf(block.id) + block.children().flatMap { collectSubtreeIds(it) }

private fun AutomationBlock.children() = conditions + actions + elseActions

/**
 * This order sets the order of the sections inside a card: condition, then actions, then else.
 */
private fun branchesOf(type: BlockType): List<BlockBranch> = when (type) {
    BlockType.IfCondition -> listOf(BlockBranch.IF_CONDITION, BlockBranch.ACTIONS, BlockBranch.IF_ELSE)
    BlockType.RepeatCount -> listOf(BlockBranch.ACTIONS)
    BlockType.AndCondition, BlockType.OrCondition -> listOf(BlockBranch.CONDITIONS)
    else -> emptyList()
}

/**
 * IF_CONDITION and CONDITIONS both map to the conditions list, so the two branches share storage.
 */
private fun AutomationBlock.branch(branch: BlockBranch): List<AutomationBlock> = when (branch) {
    BlockBranch.IF_CONDITION, BlockBranch.CONDITIONS -> conditions
    BlockBranch.ACTIONS -> actions
    BlockBranch.IF_ELSE -> elseActions
}

private fun AutomationBlock.withBranch(branch: BlockBranch, list: List<AutomationBlock>): AutomationBlock = when (branch) {
    BlockBranch.IF_CONDITION, BlockBranch.CONDITIONS -> copy(conditions = list)
    BlockBranch.ACTIONS -> copy(actions = list)
    BlockBranch.IF_ELSE -> copy(elseActions = list)
}

/**
 * Works bottom-up: the children are transformed first, and transform then sees the parent with its
 * new children already in place.
 */
private fun List<AutomationBlock>.mapTree(transform: (AutomationBlock) -> AutomationBlock): List<AutomationBlock> = map {
    transform(it.copy(conditions = it.conditions.mapTree(transform), actions = it.actions.mapTree(transform), elseActions = it.elseActions.mapTree(transform)))
}

/**
 * Drops every block with this id at any depth, together with its subtree; all other blocks are
 * copied.
 */
private fun List<AutomationBlock>.removeTree(id: String): List<AutomationBlock> = filter { it.id != id }.map {
    it.copy(conditions = it.conditions.removeTree(id), actions = it.actions.removeTree(id), elseActions = it.elseActions.removeTree(id))
}

/**
 * Depth-first pre-order search that returns the first match, or null when the id is nowhere in the
 * tree.
 */
private fun List<AutomationBlock>.findTree(id: String): AutomationBlock? =
    firstNotNullOfOrNull { if (it.id == id) it else it.children().findTree(id) }

/** Appends to the end of the list, or to a block's branch (conditions-only branches take conditions only). */
private fun List<AutomationBlock>.addBlock(target: Pair<String, BlockBranch>?, block: AutomationBlock): List<AutomationBlock> {
    // With a null target the block is appended at the top level.
    if (target == null) return this + block
    val (ownerId, branch) = target
    // Refuses a non-condition block for a conditions-only branch and returns the list unchanged.
    if (branch.conditionsOnly && !block.isConditionBlock()) return this
    // If no block has ownerId, the result is an equal tree and the new block is dropped.
    return mapTree { if (it.id == ownerId) it.withBranch(branch, it.branch(branch) + block) else it }
}

/** Moves a block to the top level, before or after targetId, or to the end when there is no target. */
private fun List<AutomationBlock>.moveBlock(id: String, targetId: String?, before: Boolean): List<AutomationBlock> {
    // An unknown id leaves the list as it is.
    val moved = findTree(id) ?: return this
    val rest = removeTree(id).toMutableList()
    // The target is looked up after removal. For [A, B, C], moving C before A gives [A, B] and
    // index 0, so the result is [C, A, B]. A nested, missing or null target, or the moved block
    // itself, gives -1 and the block goes to the end.
    val index = rest.indexOfFirst { it.id == targetId }
    if (index < 0) rest.add(moved) else rest.add(if (before) index else index + 1, moved)
    return rest
}

/** Moves a block into the branch that scopeId ("ownerId/BRANCH") names, never into itself. */
private fun List<AutomationBlock>.moveIntoScope(id: String, scopeId: String): List<AutomationBlock> {
    // An unknown id leaves the list as it is.
    val moved = findTree(id) ?: return this
    val ownerId = scopeId.substringBeforeLast('/')
    // Refuses to drop a block into itself or into any of its descendants, which would remove it
    // from the tree.
    if (ownerId in collectSubtreeIds(moved)) return this
    // valueOf throws for a branch name that is not a BlockBranch. If addBlock rejected the block,
    // removeTree would have lost it, so takeIf falls back to the original list.
    return removeTree(id).addBlock(ownerId to BlockBranch.valueOf(scopeId.substringAfterLast('/')), moved)
        .takeIf { it.findTree(id) != null } ?: this
}

private fun MutableState<List<AutomationBlock>>.setParam(blockId: String, key: String, newValue: String) {
    // Every block with the matching id is updated. Only string and choice parameters change, and a
    // choice value is stored without being checked against its options.
    value = value.mapTree { block ->
        if (block.id != blockId) block
        else block.copy(parameters = block.parameters.map { p ->
            when {
                p.key != key -> p
                p is BlockParameter.StringParam -> p.copy(value = newValue)
                p is BlockParameter.ChoiceParam -> p.copy(value = newValue)
                else -> p
            }
        })
    }
}

/**
 * Returns an empty string when the block, the key or a string parameter is missing, and splitList
 * turns that into an empty set.
 */
private fun List<AutomationBlock>.paramValue(blockId: String, key: String): String =
    (findTree(blockId)?.parameters?.firstOrNull { it.key == key } as? BlockParameter.StringParam)?.value.orEmpty()

/** A comma-separated parameter value (packages, device addresses) as a set. */
private fun String.splitList(): Set<String> = split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
