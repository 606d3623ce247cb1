/*
 * Keeps at most one uncommitted edit, tracked both in memory (activeId) and in an AtomicFile
 * journal holding its snapshot id. begin writes the journal and claims the id. keepChanges drops
 * both for the owner, while release drops only the in-memory claim and leaves the journal for
 * recover. recover hands the id to a restore callback and deletes the journal once that callback
 * reports success.
 */
package com.allevo.hypermodes.data

import android.content.Context
import android.util.AtomicFile
import com.allevo.hypermodes.utils.HyperLog
import java.io.File
import java.io.FileNotFoundException

/**
 * Persists the snapshot id of an uncommitted wallpaper edit in a journal file,
 * so the edit can be restored after the process is gone.
 */
class WallpaperEditRecovery(
    private val file: File
) {
    companion object {
        private const val TAG = "WallpaperEditRecovery"

        private var instance: WallpaperEditRecovery? = null

        fun get(context: Context): WallpaperEditRecovery = instance ?: WallpaperEditRecovery(
            File(context.noBackupFilesDir, "wallpaper-edit")
        ).also { instance = it }
    }

    private val journal = AtomicFile(file)
    private var activeId: String? = null
    private var restoring = false

    fun hasPending(): Boolean = activeId != null || restoring || journalExists()

    fun begin(id: String): Boolean {
        // Rejects a new edit while one is claimed, restoring or still journaled, and any id the
        // snapshot check refuses.
        if (hasPending() || !WallpaperSnapshotFiles.isSnapshotId(id)) return false
        return try {
            val stream = journal.startWrite()
            try {
                stream.write(id.toByteArray(Charsets.UTF_8))
                journal.finishWrite(stream)
            } catch (error: Exception) {
                journal.failWrite(stream)
                throw error
            }
            // Reads the journal back, so the id is claimed only if what reached disk matches it.
            if (pendingId() != id) return false
            activeId = id
            true
        } catch (error: Exception) {
            HyperLog.e(TAG, "Could not record wallpaper edit", error)
            false
        }
    }

    fun owns(id: String): Boolean = activeId == id

    fun release(id: String) {
        if (owns(id)) activeId = null
    }

    fun keepChanges(id: String): Boolean {
        if (!owns(id)) return false
        activeId = null
        journal.delete()
        return !journalExists()
    }

    fun recover(
        restore: (String, (Boolean) -> Unit) -> Unit,
        onDone: (Boolean) -> Unit
    ): Boolean {
        // Returns false without calling onDone while an edit is claimed or a restore is running.
        if (activeId != null || restoring) return false
        if (!journalExists()) {
            onDone(true)
            return true
        }
        // A journal that can't be read or holds an invalid id reports failure but stays on disk.
        val id = pendingId() ?: run {
            onDone(false)
            return true
        }
        restoring = true
        restore(id) { succeeded ->
            if (succeeded) journal.delete()
            restoring = false
            // Success also needs the journal and its backup copy to be gone.
            onDone(succeeded && !journalExists())
        }
        return true
    }

    internal fun pendingId(): String? {
        return try {
            String(journal.readFully(), Charsets.UTF_8)
                .takeIf(WallpaperSnapshotFiles::isSnapshotId)
        } catch (error: FileNotFoundException) {
            null
        } catch (error: Exception) {
            HyperLog.e(TAG, "Could not read wallpaper edit", error)
            null
        }
    }

    // AtomicFile keeps a ".bak" copy while a write is in progress.
    private fun journalExists(): Boolean = file.exists() || File(file.path + ".bak").exists()
}
