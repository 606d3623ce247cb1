/*
 * Tests the control-center Focus card hooks in SystemUI's plugin package. loadPlugin stores the
 * default modes with none active, then loads HyperModesModule for "miui.systemui.plugin", which
 * hooks the plugin classes. Tests then call those classes directly and check four things: the
 * FocusTail panel, how the detail rows change the shared config, FocusModeDetailSession's retry
 * after a write conflict, and mode name resolution.
 */
package com.allevo.hypermodes.controlcenter

import android.app.Application
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.bridge.ModeControlBridge
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.data.ModeConfigWriteResult
import com.allevo.hypermodes.hook.ControlCenterCardHook
import com.allevo.hypermodes.hook.HyperModesModule
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.systemserver.config.ModeConfig
import com.allevo.hypermodes.testing.SystemServerHost
import io.github.libxposed.api.XposedFramework
import miui.systemui.controlcenter.panel.detail.DetailPanelContent
import miui.systemui.controlcenter.panel.detail.DetailPanelController
import miui.systemui.controlcenter.panel.main.MainPanelContentDistributor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlCenterCardTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun loadPlugin() {
        SystemServerHost.install(app)
        // The dnd activate and deactivate that follow leave the stored config with no active mode.
        ModeControlBridge.deactivateMode(app, "none") // stores the default modes
        ModeControlBridge.activateMode(app, "dnd")
        ModeControlBridge.deactivateMode(app, "dnd")
        // Loaded after the config exists, so the hooks find stored modes when they first run.
        XposedFramework.loadPackage(HyperModesModule(), "miui.systemui.plugin", javaClass.classLoader!!)
    }

    /**
     * Only method names are compared, so a hook counts whatever class declares it.
     */
    private fun hookedNames() = XposedFramework.hooks.map { it.executable.name }

    @Test
    fun pluginLoadInstallsTheFiveHookers() {
        assertTrue(hookedNames().containsAll(
            listOf("distributePanels", "getItemCount", "onBindViewHolder", "getItemSpec", "closeDetail")))
    }

    @Test
    fun distributingPanelsAddsTheFocusTailOnce() {
        val distributor = MainPanelContentDistributor()
        distributor.distributePanels()
        // A second distribution must not add a second Focus tail.
        distributor.distributePanels()
        assertEquals(1, distributor.panels().count { it is ControlCenterCardHook.FocusTail })
        // Set once the tail has been inserted; the test checks it after the inserts.
        assertTrue(ControlCenterCardHook.focusTailInsertionLogged.get())
    }

    @Test
    fun focusDetailListsTheModesPicksOneAndClosesWithThePanel() {
        val distributor = MainPanelContentDistributor().apply { distributePanels() }
        val tail = distributor.panels().filterIsInstance<ControlCenterCardHook.FocusTail>().single()
        // A native detail with two rows, "a" and "b", so the adapter counts 2 before the Focus
        // detail opens.
        val content = DetailPanelContent(arrayOf("a", "b"), suffix = null)
        val adapter = content.DetailAdapter()
        val owner = DetailPanelController(adapter)
        assertEquals(2, adapter.getItemCount())

        // open returns the Focus detail, a LinearLayout with one TextView row per mode.
        val detail = tail.open(owner, content) as LinearLayout
        val rows = (0 until detail.childCount).map { detail.getChildAt(it) as TextView }
        assertTrue(rows.map { it.text.toString() }.contains("Do Not Disturb"))
        // Only while the Focus detail is shown, the count includes its rows and they map to the Focus spec.
        assertEquals(2 + rows.size, adapter.getItemCount())
        // The Focus rows registered for this content resolve to the Focus detail view through the
        // hooked getItemSpec.
        assertEquals(detail, adapter.getItemSpec(FocusNativeDetailRegistry.rowsOf(content).first()))

        // Clicking a row activates that mode in the stored config.
        rows.first { it.text == "Do Not Disturb" }.performClick()
        assertEquals("dnd", ConfigParser.parseConfig(ModeConfigSettings.read(app)!!).activeModeId)

        owner.closeDetail()
        // Closing drops the Focus rows from the count again: 2 + rows.size goes back to 2.
        assertEquals(2, adapter.getItemCount())
        owner.closeDetail() // already closed: no second hidden notice
        // After closing, native rows get their own spec back.
        assertEquals("native", adapter.getItemSpec("a"))
    }

    @Test
    fun theFocusFaceFollowsTheModeSwitchedInTheDetail() {
        // Adds a custom mode to the stored config and activates it, so the tail's title is the
        // custom name, not a built-in one.
        ModeConfigSettings.updateConfig(app) { it.copy(modes = it.modes + ModeConfig("custom_1", "Trail Hike")) }
        ModeControlBridge.activateMode(app, "custom_1")
        val tail = MainPanelContentDistributor().apply { distributePanels() }
            .panels().filterIsInstance<ControlCenterCardHook.FocusTail>().single()
        assertEquals("Trail Hike" to true, tail.title to tail.isOn)

        val content = DetailPanelContent(arrayOf("a"), suffix = null)
        val detail = tail.open(DetailPanelController(content.DetailAdapter()), content) as LinearLayout
        fun rows() = (0 until detail.childCount).map { detail.getChildAt(it) as TextView }
        // The active mode's row ends with "✓"; at most one row is expected to carry it.
        fun marked() = rows().map { it.text.toString() }.filter { it.endsWith("✓") }
        assertEquals(listOf("Trail Hike ✓"), marked())

        rows().first { it.text.startsWith("Trail Hike") }.performClick()
        // Clicking the active mode turns it off: the title keeps its name but isOn becomes false
        // and no row is marked.
        assertEquals("Trail Hike" to false, tail.title to tail.isOn)
        assertEquals(emptyList<String>(), marked())

        rows().first { it.text == "Do Not Disturb" }.performClick()
        // Clicking another mode switches to it directly, updating title, state and mark together.
        assertEquals("Do Not Disturb" to true, tail.title to tail.isOn)
        assertEquals(listOf("Do Not Disturb ✓"), marked())
    }

    @Test
    fun aConflictingWriteIsRetriedOnAFreshRead() {
        var stored: String? = ModeConfigSettings.read(app)
        // The first compareAndSet simulates another writer: it changes the stored JSON and reports
        // CONFLICT. Later calls are a plain compare-and-set against the current value, so select
        // only succeeds if it reads the config again and retries.
        var conflicts = 1
        val store = object : FocusCardConfigStore {
            override fun read() = stored
            override fun compareAndSet(expected: String?, json: String): ModeConfigWriteResult {
                if (conflicts-- > 0) {
                    stored = ConfigParser.serializeConfig(ConfigParser.parseConfig(stored!!).copy(lastActiveModeId = "other"))
                    return ModeConfigWriteResult.CONFLICT
                }
                if (expected != stored) return ModeConfigWriteResult.CONFLICT
                stored = json
                return ModeConfigWriteResult.WRITTEN
            }
        }
        val session = FocusModeDetailSession(store, object : FocusCardDetailFactory {
            // The factory returns a bare View; the session's write path doesn't need real rows.
            override fun create(onDismiss: () -> Unit, onStateRefresh: () -> Unit): Any = View(app)
        })
        assertTrue(session.select("bedtime"))
        assertEquals("bedtime", session.snapshot.activeModeId)
        // Selecting the already active mode again clears it, the same toggle the detail rows use.
        assertTrue(session.select("bedtime"))
        assertNull(session.snapshot.activeModeId)
    }

    @Test
    fun builtInModesGetTheirLocalizedNameAndCustomModesKeepTheirs() {
        val resolver = FocusModeDisplayNameResolver(app.resources, app.packageName)
        // A built-in id's stored name ("睡眠") is replaced by the app's localized string, while a
        // custom mode keeps its stored name.
        assertEquals(app.getString(com.allevo.hypermodes.R.string.mode_bedtime), resolver.resolve(ModeConfig("bedtime", "睡眠")))
        assertEquals("Reading", resolver.resolve(ModeConfig("custom_1", "Reading")))
    }
}
