/*
 * Reacts to mode-store content changes by reloading the modes and writing them, sorted, into the
 * shared Compose state. It then copies the reloaded enabled flag into the mode being edited.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeStore

/**
 * 监听模式存储变更，重新加载并排序模式列表，同步正在编辑模式的启用状态
 */
internal class ModeStoreObserver(
    private val appContext: Context,
    private val sharedModes: MutableState<List<Mode>>,
    private val editingMode: MutableState<Mode?>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // 变更到达时重读列表
        val list = ModeStore.load(appContext) { DefaultModes.get() }
        sharedModes.value = sortModes(list)

        // Only enabled is copied, so unsaved edits to other fields survive a store change. If the
        // edited id is missing from the new list, the editing copy is left unchanged.
        val editing = editingMode.value
        if (editing != null) {
            val updated = sharedModes.value.find { it.id == editing.id }
            if (updated != null) {
                editingMode.value = editing.copy(enabled = updated.enabled)
            }
        }
    }
}
