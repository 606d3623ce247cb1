/*
 * Checks ModeControlBridge against the shared mode config in ModeConfigSettings, with
 * system_server installed so the bridge's writes reach the store. stored() parses whatever JSON is
 * currently stored and fails the test if nothing was ever written.
 */
package com.allevo.hypermodes.bridge

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.testing.SystemServerHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModeControlBridgeTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun stored() = ConfigParser.parseConfig(ModeConfigSettings.read(app)!!)

    @Test
    fun activateWritesDefaultsWithTheModeActiveAndDeactivateClearsOnlyTheActiveMode() {
        SystemServerHost.install(app)
        // An unknown mode id returns false, and the next line shows nothing was stored.
        assertFalse(ModeControlBridge.activateMode(app, "no_such_mode"))
        assertNull(ModeConfigSettings.read(app))

        assertTrue(ModeControlBridge.activateMode(app, "driving"))
        // The first activation on an empty store writes the full default mode list, in
        // DefaultModes order.
        assertEquals(DefaultModes.get().map { it.id }, stored().modes.map { it.id })
        assertEquals("driving", stored().activeModeId)

        // Deactivating a mode that isn't the active one still returns true but leaves the active
        // mode unchanged.
        assertTrue(ModeControlBridge.deactivateMode(app, "dnd"))
        assertEquals("driving", stored().activeModeId)
        assertTrue(ModeControlBridge.deactivateMode(app, "driving"))
        // Deactivating the active mode clears activeModeId and keeps every mode in the list.
        assertNull(stored().activeModeId)
        assertEquals(DefaultModes.get().map { it.id }, stored().modes.map { it.id })
    }
}
