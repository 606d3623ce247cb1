package com.allevo.hypermodes.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Shared drag state for the block editor: the dragged block, the hovered drop target, the gap
 * indicator, measured block geometry and the drop callbacks.
 */
internal class DragController {
    // Called when a dragged block is dropped; receives two block ids and a flag.
    var onDrop: ((String, String?, Boolean) -> Unit)? = null

    // Called when a dragged block is dropped into a scope; receives two ids.
    var onDropIntoScope: ((String, String) -> Unit)? = null

    // The id currently hovered as a drop target, or null.
    var dropTargetId: String? by mutableStateOf(null)

    // The block currently being dragged, or null when no drag is live.
    var draggedBlockId: String? by mutableStateOf(null)

    // Where the dragged block would drop: an id and a flag, or null when no preview is shown.
    var gapIndicator: Pair<String, Boolean>? by mutableStateOf(null)

    // Height in pixels of the dragged block; 0 when nothing is dragged.
    var draggedHeightPx by mutableStateOf(0f)

    // Ids of the dragged block's subtree.
    var draggedSubtreeIds: Set<String> by mutableStateOf(emptySet())

    // Ids of the top-level blocks, in order.
    var topLevelIds: List<String> = emptyList()
    // Measured geometry, kept as plain maps rather than composition state.
    val blockBounds = mutableMapOf<String, Rect>()  // id -> block bounds
    /**
     * Heights are whole pixels, unlike the float Rect bounds. This class never removes entries
     * from these maps, so an id stays until a caller clears it.
     */
    val naturalHeights = mutableMapOf<String, Int>() // id -> natural height
    /**
     * Scope bounds live apart from block bounds, so the same id can have an entry in both maps.
     */
    val scopeBounds = mutableMapOf<String, Rect>() // id -> scope bounds
    /**
     * Unlike the plain maps above, this is observable state, so changing it recomposes its
     * readers.
     */
    var rootBounds: Rect? by mutableStateOf(null)    // bounds of the editor root
}
