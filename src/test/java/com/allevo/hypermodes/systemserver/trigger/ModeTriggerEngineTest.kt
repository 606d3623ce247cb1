/*
 * Feeds system events into ModeTriggerEngine inside the played system_server and checks which mode
 * ModeStore reports as active. startWith installs the host, stores mode "work" with the given
 * trigger groups and idles so the engine picks them up. Events arrive as broadcasts, fired alarms
 * or NFC dispatches, each followed by an idle. The schedule test replaces the engine's shared
 * clock, and realClock resets it after every test.
 */
package com.allevo.hypermodes.systemserver.trigger

import android.app.ActivityThread
import android.app.AlarmManager
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeSchedule
import com.allevo.hypermodes.data.ModeSettings
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.ModeTriggerGroup
import com.allevo.hypermodes.testing.SystemServerHost
import com.allevo.hypermodes.ui.NfcDispatchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ModeTriggerEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // system_server's own context, whose services the engine uses.
    private val system: Context = ActivityThread.currentActivityThread().systemContext

    /** Plays system_server up to the boot and stores one mode "work" with [groups]; the engine picks it up from the config. */
    private fun startWith(vararg groups: ModeTriggerGroup) {
        SystemServerHost.install(app)
        val work = Mode("work", "Work", settings = ModeSettings(triggerGroups = groups.toList()))
        assertTrue(ModeStore.save(app, listOf(work)))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Null means no mode is active.
     */
    private fun active() = ModeStore.getCurrentActiveModeId(app)

    /**
     * Idles after every broadcast so the engine has handled it before the next assertion.
     */
    private fun send(intent: Intent) = app.sendBroadcast(intent).also { idle() }

    private fun connectWifi(ssid: String) {
        // Sets the SSID bytes on the connection info, then the state-change broadcast makes the
        // engine look again.
        shadowOf(system.getSystemService(WifiManager::class.java)).setConnectionInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build())
        send(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    }

    @After
    fun realClock() {
        // The clock lives on the engine object, so a fixed time set by one test would otherwise
        // carry into the next.
        ModeTriggerEngine.clock = System::currentTimeMillis
    }

    @Test
    fun scheduleStartAlarmActivatesTheModeAndItsEndAlarmClearsIt() {
        // A Monday at 7:00 local time, an hour before the 8:00 to 9:00 window, so no mode is on at
        // the start.
        val monday7am = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 14, 7, 0, 0) }.timeInMillis
        ModeTriggerEngine.clock = { monday7am }
        startWith(ModeTriggerGroup.Single(ModeTrigger.Time(ModeSchedule(true, 8, 0, 9, 0))))
        assertEquals(null, active())
        val alarms = shadowOf(system.getSystemService(AlarmManager::class.java))
        // The next alarm must fall at 8 (start, "work" on), then at 9 (end, cleared). The clock is
        // moved to each alarm's time before firing so the engine judges the window at that moment.
        for ((hour, expected) in listOf(8 to "work", 9 to null)) {
            val alarm = alarms.peekNextScheduledAlarm()!!
            assertEquals(hour, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
            ModeTriggerEngine.clock = { alarm.triggerAtTime }
            alarms.fireAlarm(alarm)
            idle()
            assertEquals(expected, active())
        }
    }

    @Test
    fun connectingToTheTriggerSsidActivatesTheMode() {
        startWith(ModeTriggerGroup.Single(ModeTrigger.Wifi(setOf("Office"))))
        connectWifi("Home")
        assertEquals(null, active())
        connectWifi("Office")
        assertEquals("work", active())
    }

    @Test
    fun compoundGroupFiresOnlyWhenAllItsTriggersHold() {
        // Both must hold: connected to "Office" and battery below 50.
        startWith(ModeTriggerGroup.Compound(listOf(ModeTrigger.Wifi(setOf("Office")), ModeTrigger.Battery(50, "below"))))
        // Level 30 on scale 100 is 30 percent, below 50, but Wi-Fi is not yet "Office", so nothing
        // turns on.
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100))
        assertEquals(null, active())
        connectWifi("Office")
        assertEquals("work", active())
        // 80 percent breaks the battery condition, so the mode clears even though Wi-Fi is still
        // "Office".
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        assertEquals(null, active())
    }

    @Test
    fun carKitChosenInDrivingSetupSwitchesDrivingOnAndOff() {
        SystemServerHost.install(app)
        val kit = "00:11:22:33:44:55"
        // Driving is switched by drivingAutoDetect with a chosen car kit, not by trigger groups:
        // an ACL connect from that address turns it on and a disconnect turns it off.
        val settings = ModeSettings(drivingAutoDetect = true, drivingTargetDevices = setOf(kit))
        assertTrue(ModeStore.save(app, listOf(Mode("driving", "Driving", settings = settings))))
        idle()
        val device = system.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(kit)
        send(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        assertEquals("driving", active())
        send(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        assertEquals(null, active())
    }

    @Test
    fun intentTriggerActionsActivateAndDeactivate() {
        // One trigger carries two actions: the first switches the mode on and the second switches
        // it off.
        startWith(ModeTriggerGroup.Single(ModeTrigger.Intent("com.example.WORK_ON", "com.example.WORK_OFF")))
        send(Intent("com.example.WORK_ON"))
        assertEquals("work", active())
        send(Intent("com.example.WORK_OFF"))
        assertEquals(null, active())
    }

    @Test
    fun scannedNfcTagWithTheTriggerIdTogglesTheModeAndAnotherDoesNothing() {
        // The trigger id is "04A1"; a scan of bytes 0x12 0x34 does not match it, while 0x04 0xA1
        // does.
        startWith(ModeTriggerGroup.Single(ModeTrigger.Nfc("04A1")))
        fun scan(vararg id: Byte) {
            val tag = Tag.createMockTag(id, IntArray(0), emptyArray(), 0L)
            Robolectric.buildActivity(NfcDispatchActivity::class.java,
                Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).create()
            idle()
        }
        scan(0x12, 0x34)
        assertEquals(null, active())
        scan(0x04, 0xA1.toByte())
        assertEquals("work", active())
        // A second scan of the matching tag toggles the mode back off.
        scan(0x04, 0xA1.toByte())
        assertEquals(null, active())
    }
}
