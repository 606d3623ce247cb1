package com.allevo.hypermodes.data

import android.app.WallpaperManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.allevo.hypermodes.utils.HyperLog
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Copies the system's lock and home wallpapers into the files WallpaperSnapshotFiles names and
 * sets them back. Files live under one root: one folder per snapshot (`snapshot-<uuid>`, the
 * baseline of an edit and every captured result) and per mode. The work runs off the main
 * thread; every callback arrives on the main thread.
 */
object WallpaperSnapshotBridge {
    private const val TAG = "WallpaperSnapshotBridge"
    private const val LOCK_FILE = "lock_wallpaper.jpg"
    private const val DESKTOP_FILE = "desktop_wallpaper.jpg"

    class Snapshot(val id: String, val preview: WallpaperSet?)

    private val worker = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun root(context: Context): File = File(context.filesDir, "wallpapers")

    // The latest capture of the system wallpaper, shown beside the mode's own.
    private fun currentDir(context: Context): File = File(context.filesDir, "wallpaper-current")

    /** The last captured system wallpaper, read without touching the system. */
    fun readCachedCurrent(context: Context): WallpaperSet = readSet(currentDir(context))

    fun captureCurrent(context: Context, onResult: (WallpaperSet?) -> Unit) =
        runAsync(onResult, null) { copySystemInto(context, currentDir(context)) }

    /** Captures the system wallpaper as the baseline of an edit, in a new snapshot folder. */
    fun captureForEdit(context: Context, onResult: (Snapshot?) -> Unit) = runAsync(onResult, null) {
        prune(context)
        val id = "snapshot-" + UUID.randomUUID()
        copySystemInto(context, File(root(context), id))?.let { Snapshot(id, it) }
    }

    /**
     * Sets [set] as the system wallpaper so the editor opens on it. Both sides are set, whichever
     * one [which] names for editing, so the side left alone comes back unchanged.
     */
    fun prepareEditSet(context: Context, set: WallpaperSet, which: Int, snapshotId: String, onResult: (Boolean) -> Unit) =
        runAsync(onResult, false) {
            HyperLog.i(TAG, "Preparing edit $snapshotId of side $which")
            File(root(context), snapshotId).isDirectory && apply(context, set)
        }

    /** Captures the system wallpaper after an edit into a new folder that the mode can reference. */
    fun capture(context: Context, modeId: String, onResult: (WallpaperSet?) -> Unit) = runAsync(onResult, null) {
        HyperLog.i(TAG, "Capturing the wallpaper of $modeId")
        copySystemInto(context, File(root(context), "snapshot-" + UUID.randomUUID()))
    }

    /** Sets the wallpaper kept in snapshot [snapshotId] back as the system wallpaper. */
    fun restoreEdit(context: Context, snapshotId: String, onResult: (Boolean) -> Unit) = runAsync(onResult, false) {
        val set = readSet(File(root(context), snapshotId))
        set.lock != null && set.desktop != null && apply(context, set)
    }

    /** Removes old folders and files that no mode and no pending edit references. */
    fun prune(context: Context) {
        val root = root(context)
        val references = ModeStore.load(context) { DefaultModes.get() }.flatMap { mode ->
            listOfNotNull(mode.settings.wallpaper?.lock, mode.settings.wallpaper?.desktop).flatMap { item ->
                listOfNotNull(item.imagePath, item.sysImagePath, item.subjectMaskPath, item.sysSubjectMaskPath)
            }
        } + listOfNotNull(WallpaperEditRecovery.get(context).pendingId()?.let { File(root, it).path + "/" })
        WallpaperSnapshotFiles.prune(root, references)
    }

    // A failed operation reports [failed].
    private fun <T> runAsync(onResult: (T) -> Unit, failed: T, work: () -> T) {
        worker.execute {
            val result = try {
                work()
            } catch (error: Exception) {
                HyperLog.e(TAG, "Wallpaper operation failed", error)
                failed
            }
            mainHandler.post { onResult(result) }
        }
    }

    private fun copySystemInto(context: Context, dir: File): WallpaperSet? {
        val manager = WallpaperManager.getInstance(context)
        dir.mkdirs()
        val lock = copyFile(manager, WallpaperManager.FLAG_LOCK, File(dir, LOCK_FILE))
            ?: copyFile(manager, WallpaperManager.FLAG_SYSTEM, File(dir, LOCK_FILE))
        val desktop = copyFile(manager, WallpaperManager.FLAG_SYSTEM, File(dir, DESKTOP_FILE))
        if (lock == null && desktop == null) return null
        return readSet(dir)
    }

    private fun copyFile(manager: WallpaperManager, which: Int, target: File): File? {
        val descriptor = try {
            manager.getWallpaperFile(which)
        } catch (_: SecurityException) {
            null
        } ?: return null
        descriptor.use { pfd ->
            java.io.FileInputStream(pfd.fileDescriptor).use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        }
        return target
    }

    private fun readSet(dir: File): WallpaperSet {
        val lock = File(dir, LOCK_FILE).takeIf { it.isFile }
        val desktop = File(dir, DESKTOP_FILE).takeIf { it.isFile }
        return WallpaperSet(
            lock?.let { WallpaperItem(imagePath = it.path, which = WallpaperManager.FLAG_LOCK) },
            desktop?.let { WallpaperItem(imagePath = it.path, which = WallpaperManager.FLAG_SYSTEM) },
        )
    }

    private fun apply(context: Context, set: WallpaperSet): Boolean {
        val manager = WallpaperManager.getInstance(context)
        listOf(set.lock to WallpaperManager.FLAG_LOCK, set.desktop to WallpaperManager.FLAG_SYSTEM).forEach { (item, which) ->
            val path = item?.imagePath ?: item?.sysImagePath ?: return@forEach
            File(path).inputStream().use { manager.setStream(it, null, true, which) }
        }
        return true
    }
}
