package com.allevo.hypermodes.controlcenter

import java.util.Collections
import java.util.WeakHashMap

/**
 * Which native detail contents currently show the Focus card, and which of their rows are Focus rows.
 * The session writes it when the Focus detail opens and hides; the policy reads it.
 */
internal object FocusNativeDetailRegistry {
    private val shown = Collections.synchronizedMap(WeakHashMap<Any, List<Any>>())

    /** The view spec the adapter gets for a Focus row instead of the native one. */
    @Volatile
    var focusSpec: Any? = null

    fun show(content: Any, rows: List<Any>) {
        shown[content] = rows
    }

    fun hide(content: Any) {
        shown.remove(content)
    }

    fun isShown(content: Any?): Boolean = content != null && shown.containsKey(content)

    fun rowsOf(content: Any?): List<Any> = content?.let { shown[it] }.orEmpty()

    fun isFocusRow(row: Any?): Boolean =
        row != null && synchronized(shown) { shown.values.any { rows -> rows.any { it === row } } }
}
