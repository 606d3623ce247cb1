/*
 * Starts an Android view drag-and-drop when the Intent trigger editor is long-pressed, with two
 * possible payloads. A press inside the capsule rectangle while the intent is bound detaches the
 * intent and drags its id. Any other press drags the editor block itself. Each branch first
 * records the dragged id, height and subtree ids on the shared DragController, then builds a
 * BlockDragShadowBuilder and calls startDragAndDrop. Inputs that change arrive as State objects
 * read inside onDragStart, so each gesture sees the values current at that moment.
 */
package com.allevo.hypermodes.ui

import android.content.ClipData
import android.view.View
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.allevo.hypermodes.automation.AutomationBlock
import top.yukonga.miuix.kmp.symbol.VariableSymbolPainter

/**
 * Builds the long-press drag `pointerInput` handler for the Intent trigger editor.
 */
internal class IntentTriggerEditorDragHandler(
    private val controller: DragController?,
    private val sendIcon: VariableSymbolPainter,
    private val direction: LayoutDirection,
    private val density: Density,
    private val block: AutomationBlock,
    private val cardBackground: Color,
    private val cardText: Color,
    private val view: View,
    private val blockIcon: VariableSymbolPainter,
    private val currentCapsuleState: State<Rect?>,
    private val currentBoundState: State<Boolean>,
    private val detachIntentState: State<(() -> String?)>,
    private val dragDisplayTextState: State<String>,
    private val dragStartFailedState: State<() -> Unit>,
    private val currentBlockState: State<AutomationBlock>,
    private val shadowLabelState: State<String>,
) : PointerInputEventHandler {
    /** Long press on the bound capsule drags the detached intent; anywhere else drags the whole block. */
    override suspend fun PointerInputScope.invoke() {
        // All work happens in onDragStart; onDrag consumes every later change so no other pointer
        // handler reacts while the drag runs.
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                val capsule = currentCapsuleState.value
                val tappedRow = capsule?.contains(offset) == true
                if (currentBoundState.value && tappedRow) {
                    // The detach callback yields the detached id, or null, in which case nothing
                    // is recorded and no drag starts.
                    val detachedId = detachIntentState.value()
                    if (detachedId != null) {
                        controller?.let {
                            it.draggedBlockId = detachedId
                            // The controller is optional; without one the drag still starts but no
                            // drag state is recorded.
                            val bounds = it.blockBounds?.get(block.id)
                            // Height is taken from the editor block's recorded bounds, not from
                            // the detached id, and falls back to 0f when no bounds are recorded.
                            it.draggedHeightPx = bounds?.let { q -> q.bottom - q.top } ?: 0f
                            // Only the detached id is marked as dragged, so no children travel
                            // with it.
                            it.draggedSubtreeIds = setOf(detachedId)
                        }
                        // Shadow width matches the block's measured width, else 280 dp converted
                        // to pixels: at density 2.75 that is 280 × 2.75 = 770 px.
                        val shadow = BlockDragShadowBuilder(
                            label = dragDisplayTextState.value,
                            icon = sendIcon,
                            layoutDirection = direction,
                            density = this@IntentTriggerEditorDragHandler.density,
                            widthPx = controller?.blockBounds?.get(block.id)
                                ?.let { b -> (b.right - b.left).toInt() }
                                ?: (280f * this@IntentTriggerEditorDragHandler.density.density).toInt(),
                            backgroundColor = cardBackground.toArgb(),
                            textColor = cardText.toArgb(),
                        )
                        // The id travels both as plain-text clip data and as local state, with
                        // flags 0.
                        @Suppress("DEPRECATION")
                        val ok = view.startDragAndDrop(
                            ClipData.newPlainText("hypermodes_block", detachedId),
                            shadow,
                            detachedId,
                            0,
                        )
                        // A false return means the drag did not start, so the failure callback
                        // runs; the controller fields written above are left as they are.
                        if (!ok) dragStartFailedState.value()
                    }
                } else {
                    controller?.let {
                        it.draggedBlockId = block.id
                        val bounds = it.blockBounds[block.id]
                        it.draggedHeightPx = bounds?.let { q -> q.bottom - q.top } ?: 0f
                        // Subtree ids come from the latest block value in currentBlockState, not
                        // from the block passed to the constructor.
                        it.draggedSubtreeIds = collectSubtreeIds(currentBlockState.value)
                    }
                    // Same shadow as the detach branch, but labelled from shadowLabelState and
                    // drawn with the block's own icon.
                    val shadow = BlockDragShadowBuilder(
                        label = shadowLabelState.value,
                        icon = blockIcon,
                        layoutDirection = direction,
                        density = this@IntentTriggerEditorDragHandler.density,
                        widthPx = controller?.blockBounds?.get(block.id)
                            ?.let { b -> (b.right - b.left).toInt() }
                            ?: (this@IntentTriggerEditorDragHandler.density.density * 280f).toInt(),
                        backgroundColor = cardBackground.toArgb(),
                        textColor = cardText.toArgb(),
                    )
                    @Suppress("DEPRECATION")
                    val ok = view.startDragAndDrop(
                        ClipData.newPlainText("hypermodes_block", block.id),
                        shadow,
                        block.id,
                        0,
                    )
                    // Same failure handling as the detach branch.
                    if (!ok) dragStartFailedState.value()
                }
            },
            onDrag = { change, _ -> change.consume() },
            onDragEnd = {},
            onDragCancel = {},
        )
    }
}
