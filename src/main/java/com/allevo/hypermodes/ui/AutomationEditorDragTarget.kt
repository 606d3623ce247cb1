/*
 * Handles drag-and-drop events for the automation editor's top-level block list and turns a drop
 * point into a call to the controller's onDrop callback. onMoved and onDrop both compare the
 * event's y coordinate with block vertical centers from dragController.blockBounds, taken in
 * topLevelIds order and skipping the dragged block. onMoved only writes gapIndicator. onDrop
 * clears the drag fields it shares with onMoved. onEnded passes the end of every drag to
 * finishDrag with the editor's shared states.
 */
package com.allevo.hypermodes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import com.allevo.hypermodes.automation.AutomationBlock

internal class AutomationEditorDragTarget(
    private val dragController: DragController,
    private val pendingIntent: MutableState<AutomationBlock?>,
    private val pendingIntentSource: MutableState<String?>,
    private val blocks: MutableState<List<AutomationBlock>>
) : DragAndDropTarget {

    override fun onEnded(event: DragAndDropEvent) {
        finishDrag(dragController, pendingIntent, pendingIntentSource, blocks)
    }

    override fun onDrop(event: DragAndDropEvent): Boolean {
        // An event without a block id is refused by returning false, so nothing moves and no drag
        // fields are cleared.
        val draggedBlockId = event.blockIdOrNull() ?: return false
        val dropY = event.toAndroidDragEvent().y

        val potentialTargets = dragController.topLevelIds.filter { it != draggedBlockId }

        // Drop before the first block whose vertical center lies below the drop point, else append
        val targetBelow = potentialTargets.firstOrNull { id ->
            val bounds = dragController.blockBounds[id]
            // Blocks without recorded bounds are skipped. For example, with centers at 50, 150 and
            // 250, a dropY of 120 picks the second block, and a dropY of 300 matches none and
            // appends.
            bounds != null && dropY < bounds.center.y
        }

        val onDrop = dragController.onDrop
        if (targetBelow != null) {
            onDrop?.invoke(draggedBlockId, targetBelow, true)
        } else {
            onDrop?.invoke(draggedBlockId, null, false)
        }

        dragController.draggedBlockId = null
        dragController.dropTargetId = null
        dragController.gapIndicator = null
        return true
    }

    override fun onMoved(event: DragAndDropEvent) {
        val dragY = event.toAndroidDragEvent().y

        // While hovering over a row, leave the gap indicator unchanged
        val overRow = dragController.topLevelIds.any { id ->
            val bounds = dragController.blockBounds[id] ?: return@any false
            dragY >= bounds.top && dragY <= bounds.bottom
        }
        if (overRow) {
            return
        }

        val draggedId = dragController.draggedBlockId

        val nextBelow = dragController.topLevelIds.filter { it != draggedId }.firstOrNull { id ->
            val bounds = dragController.blockBounds[id]
            bounds != null && dragY < bounds.center.y
        }

        val gap = if (nextBelow != null) {
            nextBelow to true
        } else {
            // When the point is below every center, the last non-dragged block is paired with
            // false; with no such block, null clears the indicator.
            val lastId = dragController.topLevelIds.lastOrNull { it != draggedId }
            if (lastId != null) {
                lastId to false
            } else {
                null
            }
        }
        dragController.gapIndicator = gap
    }
}
