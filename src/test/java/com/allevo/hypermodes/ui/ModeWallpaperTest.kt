/*
 * Checks how an edit of a mode's lock wallpaper in the system editor is saved, undone and
 * recovered after a dead process. editLockScreen taps the edit row, waits for the set-wallpaper
 * intent, drops the activity to CREATED while the lambda plays the editor, then resumes it and
 * waits until WallpaperEditRecovery has nothing pending. setUp gives lock and home widths 10 and
 * 11, so any other width points to a mode image or an edit. Snapshot directories under
 * WallpaperSnapshotBridge.root feed the recovery and pruning cases.
 */
package com.allevo.hypermodes.ui

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.data.WallpaperEditRecovery
import com.allevo.hypermodes.data.WallpaperItem
import com.allevo.hypermodes.data.WallpaperSet
import com.allevo.hypermodes.data.WallpaperSnapshotBridge
import com.allevo.hypermodes.testing.SystemServerHost
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * A mode's wallpaper edited through the system editor, on the Do Not Disturb page. Wallpapers
 * differ by width, so a wallpaper's width tells which one the system holds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ModeWallpaperTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context get() = rule.activity
    private val wallpapers get() = WallpaperManager.getInstance(context)

    @Before
    fun setUp() {
        SystemServerHost.install(context.applicationContext)
        // The journal's owner is per process; each test is a new process.
        WallpaperEditRecovery::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Widths 10 and 11 are the baseline that every later width is compared against.
        setSystem(WallpaperManager.FLAG_LOCK, 10)
        setSystem(WallpaperManager.FLAG_SYSTEM, 11)
    }

    /**
     * Sets the bitmap for the given flag directly through WallpaperManager, with no crop hint and
     * backup allowed.
     */
    private fun setSystem(which: Int, width: Int) =
        wallpapers.setBitmap(Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888), null, true, which)

    /**
     * Null when no lock bitmap is set, so a width assertion also fails if it is missing.
     */
    private fun systemLockWidth() = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK)?.width

    private fun dnd() = ModeStore.load(context) { DefaultModes.get() }.first { it.id == "dnd" }

    private fun recovery() = WallpaperEditRecovery.get(context)

    /** Opens the lock screen editor from the page, lets [edit] play the editor, and comes back. */
    private fun editLockScreen(edit: () -> Unit) {
        rule.onNodeWithText(context.getString(R.string.mode_dnd)).performClick()
        rule.onNodeWithText(context.getString(R.string.wallpaper_edit_lock)).performClick()
        // Waits until the app has started ACTION_SET_WALLPAPER; peek leaves the intent in the
        // queue.
        rule.waitUntil(5_000) { shadowOf(context.application).peekNextStartedActivity()?.action == Intent.ACTION_SET_WALLPAPER }
        // Dropping to CREATED stands for the app being covered by the editor, and resuming
        // afterwards is the return from it.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        edit()
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // An edit counts as handled only once recovery holds no pending entry.
        rule.waitUntil(5_000) { !recovery().hasPending() }
        rule.waitForIdle()
    }

    @Test
    fun anEditedLockWallpaperIsStoredInTheMode() {
        // The editor leaves a 30-wide lock image; the mode must keep its own copy as a file.
        editLockScreen { setSystem(WallpaperManager.FLAG_LOCK, 30) }
        val stored = dnd().settings.wallpaper?.lock?.imagePath
        assertTrue(stored != null && File(stored).isFile)
        // The mode is not the active one, so the system gets its wallpaper back.
        assertEquals(10, systemLockWidth())
    }

    @Test
    fun discardingTheEditRestoresThePreviousWallpaper() {
        val own = File(context.filesDir, "own.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val dnd = dnd()
        val wallpaper = WallpaperSet(WallpaperItem(imagePath = own.path), null)
        ModeStore.save(context, DefaultModes.get().map { if (it.id == "dnd") dnd.copy(settings = dnd.settings.copy(wallpaper = wallpaper)) else it })
        rule.activityRule.scenario.recreate()
        // Starts at 0, so the 40 assertion also fails if the lambda never runs.
        var opened: Int? = 0
        editLockScreen { opened = systemLockWidth() }
        // While the editor is open, the system shows the mode's own 40-wide image.
        assertEquals(40, opened)
        // Nothing was changed in the editor, so the system is back at 10 and the mode's wallpaper
        // is unchanged.
        assertEquals(10, systemLockWidth())
        assertEquals(wallpaper, dnd().settings.wallpaper)
    }

    @Test
    fun anEditLeftByADeadProcessIsRestoredAtTheNextStart() {
        val id = "snapshot-" + UUID.randomUUID()
        // Creates a snapshot holding the setUp widths, as a process that died mid-edit would have
        // left it.
        val snapshot = File(WallpaperSnapshotBridge.root(context), id).apply { mkdirs() }
        listOf("lock_wallpaper.jpg" to 10, "desktop_wallpaper.jpg" to 11).forEach { (name, width) ->
            File(snapshot, name).outputStream().use { Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // A journal entry is begun in a separate instance with no app code involved; true means it
        // was recorded.
        assertTrue(WallpaperEditRecovery(File(context.noBackupFilesDir, "wallpaper-edit")).begin(id))
        // The system is left at 30, as the editor would have left it.
        setSystem(WallpaperManager.FLAG_LOCK, 30)
        // The restart must find the pending entry and put the snapshot's lock width 10 back.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { !recovery().hasPending() }
        assertEquals(10, systemLockWidth())
    }

    @Test
    fun pruneKeepsReferencedFilesAndRemovesOldUnreferencedOnes() {
        val root = WallpaperSnapshotBridge.root(context)
        // Both directories are backdated two days, so age alone would let prune remove either one.
        val old = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L
        val (kept, dropped) = listOf("snapshot-" + UUID.randomUUID(), "snapshot-" + UUID.randomUUID()).map { name ->
            File(root, name).apply { mkdirs() }.let { dir ->
                File(dir, "lock_wallpaper.jpg").apply { writeText("x"); setLastModified(old) }.also { dir.setLastModified(old) }
            }
        }
        val dnd = dnd()
        val wallpaper = WallpaperSet(WallpaperItem(imagePath = kept.path), null)
        // Only the first file is referenced by a stored mode.
        ModeStore.save(context, DefaultModes.get().map { if (it.id == "dnd") dnd.copy(settings = dnd.settings.copy(wallpaper = wallpaper)) else it })
        WallpaperSnapshotBridge.prune(context)
        assertTrue(kept.isFile)
        // The unreferenced file and its snapshot directory must both be gone.
        assertFalse(dropped.exists() || dropped.parentFile!!.exists())
        // Makes sure the two snapshots are distinct, so the test cannot pass on a single shared
        // directory.
        assertNotEquals(kept.parentFile, dropped.parentFile)
    }
}
