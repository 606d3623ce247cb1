/*
 * Round-trips a list of modes through ModeStore with system_server installed. It also checks that
 * a save writes every mode to the shared config that ModeControlBridge reads. So activating a
 * custom mode through the bridge shows up as that mode being the only enabled one on the next
 * load.
 */
package com.allevo.hypermodes.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.allevo.hypermodes.bridge.ModeControlBridge
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.testing.SystemServerHost
import com.allevo.hypermodes.ui.sortModes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModeStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedModesLoadBackEqualInSortedOrderWithTheActiveModeEnabled() {
        SystemServerHost.install(context)
        // Work fills nearly every nested settings field: schedule, a single and a compound trigger
        // group, allowed apps, driving devices, a wallpaper, performance mode and a Wi-Fi flag.
        // Equality after loading therefore covers their serialization.
        val work = Mode(
            id = "custom_200", name = "Work", icon = "💼", description = "Office hours",
            settings = ModeSettings(
                schedule = ModeSchedule(true, 9, 0, 17, 30, 0b0011111),
                triggerGroups = listOf(
                    ModeTriggerGroup.Single(ModeTrigger.Wifi(setOf("Office"))),
                    ModeTriggerGroup.Compound(listOf(ModeTrigger.Battery(30, "above"), ModeTrigger.Music), "Low power")
                ),
                allowedApps = listOf("com.example.mail"),
                drivingTargetDevices = setOf("AA:BB:CC:DD:EE:FF"),
                wallpaper = WallpaperSet(lock = WallpaperItem(imagePath = "/data/lock.png")),
                performanceMode = 2,
                enableWifi = false
            )
        )
        val reading = Mode(id = "custom_100", name = "Reading", icon = "📖")
        // The input order is scrambled on purpose (a custom mode, the defaults reversed, then
        // another custom mode), so the comparison relies on sortModes.
        val modes = listOf(work) + DefaultModes.get().reversed() + reading

        assertTrue(ModeStore.save(context, modes))
        // The lambda supplies the fallback for an empty store; it returns an empty list so
        // defaults can't hide a failed save.
        val loaded = ModeStore.load(context) { emptyList() }
        assertEquals(sortModes(modes), sortModes(loaded))
        // Sorted order puts the three built-ins first, then custom_100 before custom_200.
        assertEquals(
            listOf("dnd", "bedtime", "driving", "custom_100", "custom_200"),
            sortModes(loaded).map { it.id }
        )
        // The shared config carries every mode, so the bridge can activate a custom one.
        val shared = ConfigParser.parseConfig(ModeConfigSettings.read(context)!!)
        // The shared config keeps the save's own order, not the sorted one.
        assertEquals(modes.map { it.id }, shared.modes.map { it.id })

        // Activation through the bridge must work for a custom mode, which only holds because the
        // save wrote it to the shared config.
        assertTrue(ModeControlBridge.activateMode(context, "custom_200"))
        assertEquals(
            listOf("custom_200"),
            ModeStore.load(context) { emptyList() }.filter { it.enabled }.map { it.id }
        )
    }
}
