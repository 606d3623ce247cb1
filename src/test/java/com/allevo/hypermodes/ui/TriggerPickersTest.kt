/*
 * Opens each trigger picker from the Do Not Disturb page and checks that the picked or entered
 * value is saved as the mode's only trigger and shown on its card. Robolectric shadows supply the
 * choices: launcher activities for apps, Wi-Fi scan results and bonded Bluetooth devices. Location
 * and Bluetooth-connect permissions are granted in setUp. Each test runs openPicker, waits when a
 * list fills in later, taps or types, then calls done(). dndTriggers then reads the store and
 * fails on any group that is not Single.
 */
package com.allevo.hypermodes.ui

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.LocationTransition
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.ModeTriggerGroup
import com.allevo.hypermodes.testing.SystemServerHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The trigger pickers, opened from the Do Not Disturb page's "add trigger"; the pick is saved with the mode. */
// Tall enough for the trigger-type dialog to show all its entries.
@Config(qualifiers = "h900dp")
@RunWith(RobolectricTestRunner::class)
class TriggerPickersTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context get() = rule.activity

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    @Before
    fun setUp() {
        SystemServerHost.install(context.applicationContext)
        shadowOf(context.application as Application)
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun openPicker(type: Int) {
        rule.onNodeWithText(text(R.string.mode_dnd)).performClick()
        // The add button lies below the schedule, so it is scrolled into the tree before the
        // click.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.trigger_add_btn)))
        rule.onNodeWithText(text(R.string.trigger_add_btn)).performClick()
        // The page's button says the same as the dialog's entry; the dialog is composed last.
        rule.onAllNodesWithText(text(R.string.add_trigger)).onLast().performClick()
        // Picks the trigger type in the dialog, which opens that type's picker.
        rule.onNodeWithText(text(type)).performClick()
        rule.waitForIdle()
    }

    /**
     * Waits up to five seconds for a label to be composed, for lists filled after the picker
     * opens.
     */
    private fun waitFor(label: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }

    private fun done() {
        rule.onNodeWithText(text(R.string.done)).performClick()
        rule.waitForIdle()
    }

    /** The trigger cards sit below the schedule, so the page is scrolled to the one that names [label]. */
    private fun seeOnPage(label: String) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label, substring = true))

    /**
     * The cast throws for a Compound group, so these tests expect single triggers only.
     */
    private fun dndTriggers() =
        ModeStore.load(context) { DefaultModes.get() }.first { it.id == "dnd" }.settings.triggerGroups
            .map { (it as ModeTriggerGroup.Single).trigger }

    /**
     * Each result carries only an SSID, the name the picker lists and stores.
     */
    private fun scanResults(vararg ssids: String) =
        shadowOf(context.getSystemService(WifiManager::class.java)).setScanResults(ssids.map { ScanResult().apply { SSID = it } })

    @Test
    fun aPickedAppBecomesTheModesTrigger() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Two launcher apps are registered, so the pick is made from more than one entry.
        listOf("com.example.notes" to "Notes", "com.example.maps" to "Maps").forEach { (pkg, label) ->
            val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            shadowOf(context.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app }
            })
        }
        openPicker(R.string.trigger_app)
        // Waiting for Maps shows the list has loaded before Notes is tapped.
        waitFor("Maps")
        rule.onNodeWithText("Notes").performClick()
        done()
        // One tap gives an App trigger whose package set has a single element.
        assertEquals(listOf(ModeTrigger.App(setOf("com.example.notes"))), dndTriggers())
        // The scroll fails if no card text contains the package name.
        seeOnPage("com.example.notes")
    }

    @Test
    fun aPickedWifiNetworkBecomesTheModesTrigger() {
        scanResults("HomeNet", "Office")
        openPicker(R.string.trigger_wifi)
        waitFor("Office")
        rule.onNodeWithText("Office").performClick()
        done()
        // The stored set holds the SSID exactly as scanned.
        assertEquals(listOf(ModeTrigger.Wifi(setOf("Office"))), dndTriggers())
        seeOnPage("Office")
    }

    @Test
    fun anEmptySearchShowsAllAndAnUnmatchedOneShowsTheEmptyState() {
        scanResults("HomeNet", "Office")
        openPicker(R.string.trigger_wifi)
        waitFor("HomeNet")
        rule.onNodeWithText("Office").assertExists()
        // zzz matches no SSID, so the empty-state text replaces both rows.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        rule.onNodeWithText(text(R.string.no_wifi_networks)).assertExists()
        rule.onNodeWithText("HomeNet").assertDoesNotExist()
    }

    @Test
    fun aPickedBondedBluetoothDeviceBecomesTheModesTrigger() {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        // A bonded device named Car Kit at a fixed address; the trigger must store the address,
        // not the name.
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Car Kit")
        shadowOf(adapter).setBondedDevices(setOf(device))
        openPicker(R.string.trigger_bluetooth)
        waitFor("Car Kit")
        rule.onNodeWithText("Car Kit").performClick()
        done()
        assertEquals(listOf(ModeTrigger.Bluetooth(setOf("00:11:22:33:44:55"))), dndTriggers())
    }

    @Test
    fun anEnteredLocationBecomesTheModesTrigger() {
        openPicker(R.string.trigger_location)
        // The fields are taken in order, latitude first and then longitude.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("48.85")
        fields[1].performTextInput("2.35")
        rule.onNodeWithText(text(R.string.location_transition_leave)).performClick()
        done()
        val location = dndTriggers().single() as ModeTrigger.Location
        // No radius was entered, so 200 is the default; it is converted to Double so all three
        // compare in one list.
        assertEquals(listOf(48.85, 2.35, 200.0), listOf(location.target.latitude, location.target.longitude, location.target.radiusMeters.toDouble()))
        assertEquals(LocationTransition.LEAVE, location.transition)
        // The card must show the leave wording for the location.
        seeOnPage(text(R.string.trigger_on_location_leave, text(R.string.location_trigger)))
    }

    @Test
    fun anEnteredIntentActionBecomesTheModesTrigger() {
        openPicker(R.string.trigger_intent)
        // Only the first field is filled, so the trigger holds just the activate action and its
        // other fields keep their defaults.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("com.example.START")
        done()
        assertEquals(listOf(ModeTrigger.Intent(activateAction = "com.example.START")), dndTriggers())
        seeOnPage("com.example.START")
    }
}
