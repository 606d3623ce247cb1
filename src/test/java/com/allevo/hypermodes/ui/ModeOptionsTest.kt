/*
 * Opens per-mode settings pages from a mode's page and checks what each one saves to ModeStore or
 * sends as a broadcast. Robolectric shadows provide launcher apps, installed packages, sent
 * broadcasts and the main looper. Clock results are handed straight to DeskClockResultReceiver
 * with a chosen sender, so acceptance depends on who sent them. The geofencing probe runs against
 * both the default location service and one that throws SecurityException. Rows are reached
 * through scrollClick, because settings rows can lie below the first screen.
 */
package com.allevo.hypermodes.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.location.ILocationManager
import android.location.LocationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.systemserver.trigger.PolarisProbeTestUtil
import com.allevo.hypermodes.testing.SystemServerHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.text.DateFormatSymbols
import java.util.Calendar

/** The per-mode settings pages, opened from the mode page, and what they save or send. */
@RunWith(RobolectricTestRunner::class)
class ModeOptionsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context get() = rule.activity

    private fun text(id: Int) = context.getString(id)

    @Before
    fun setUp() {
        SystemServerHost.install(context.applicationContext)
    }

    private fun stored(id: String): Mode = ModeStore.load(context) { DefaultModes.get() }.first { it.id == id }

    private fun open(mode: Int, row: String) {
        rule.onNodeWithText(text(mode)).performClick()
        scrollClick(row)
    }

    private fun back() {
        // The dispatcher is called on the UI thread, where the screen's back callbacks expect to
        // run.
        rule.runOnUiThread { context.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun scrollClick(row: String) {
        // Scrolls the page's scrollable container until a row with this text is composed, since
        // off-screen rows may not be in the tree yet.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
        rule.onNodeWithText(row).performClick()
        rule.waitForIdle()
    }

    @Test
    fun repeatDaysAreSavedWithTheMode() {
        open(R.string.mode_bedtime, text(R.string.repeat_cycle))
        // The label comes from the default locale's weekday names, the same source the chips have
        // to match.
        rule.onNodeWithText(DateFormatSymbols.getInstance().weekdays[Calendar.MONDAY]).performClick()
        // One tap on Monday must leave exactly this mask; the whole mask is compared, so a change
        // to any other day also fails.
        assertEquals(0b1111110, stored("bedtime").settings.schedule?.repeatDays)
    }

    @Test
    fun aDeviceControlSettingIsSavedAndShownOnReopening() {
        open(R.string.mode_dnd, text(R.string.device_control))
        rule.onNodeWithText(text(R.string.performance_mode)).performClick()
        // The tap stores 0, which must read back as the balanced label after reopening.
        assertEquals(0, stored("dnd").settings.performanceMode)
        // Back returns to the mode page, so scrollClick alone reopens device control.
        back()
        scrollClick(text(R.string.device_control))
        rule.onNodeWithText(text(R.string.performance_balanced)).assertExists()
    }

    @Test
    fun finishingDrivingSetupEndsNotSetUp() {
        // Before setup, the list shows the driving mode as not set up.
        rule.onNodeWithText(text(R.string.not_set_up)).assertExists()
        rule.onNodeWithText(text(R.string.mode_driving)).performClick()
        // The card opens the setup; its middle is the auto-detect switch.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasText(text(R.string.driving_auto_detect))))
            .performTouchInput { click(centerLeft + Offset(4f, 0f)) }
        // With auto-detect switched on, the Bluetooth option is the last choice made before
        // leaving setup.
        rule.onNodeWithText(text(R.string.use_bluetooth)).performClick()
        // Two backs, first out of setup and then out of the mode page, back to the list.
        back()
        back()
        rule.waitForIdle()
        rule.onNodeWithText(text(R.string.mode_driving)).assertExists()
        rule.onNodeWithText(text(R.string.not_set_up)).assertDoesNotExist()
    }

    @Test
    fun anAllowedAppAndAContactFilterAreSavedWithTheMode() {
        // A launcher activity labeled Chat is registered so the app shows up in the allowed-apps
        // list.
        val app = ApplicationInfo().apply { packageName = "com.example.chat"; nonLocalizedLabel = "Chat" }
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "Main"; applicationInfo = app } },
        )
        open(R.string.mode_dnd, text(R.string.apps))
        // The app list may fill in after the page opens, so the test waits up to five seconds for
        // the row.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Chat").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Chat").performClick()
        rule.onNodeWithText(text(R.string.done)).performClick()
        scrollClick(text(R.string.contacts))
        rule.onNodeWithText(text(R.string.starred_contacts)).performClick()
        val settings = stored("dnd").settings
        // Allowed apps are stored as package names; the starred-contacts choice is stored as
        // contact filter 2.
        assertEquals(listOf("com.example.chat") to 2, settings.allowedApps to settings.contactFilter)
    }

    @Test
    fun aSleepReminderIsSentToTheClock() {
        open(R.string.mode_bedtime, text(R.string.sleep_reminder))
        rule.onNodeWithText("0:15").performClick()
        // The last broadcast with the reminder action must target the clock package and carry 15
        // minutes; -1 stands in for a missing extra.
        val sent = shadowOf(context.application as Application).broadcastIntents
            .last { it.action == "io.github.example.hypermodes.SET_SLEEP_REMINDER" }
        assertEquals("com.android.deskclock" to 15, sent.`package` to sent.getIntExtra("reminderMinutes", -1))
    }

    /** Delivers RESULT as the broadcast queue would, with the sender's identity shared. */
    private fun deliverResult(fromPackage: String, uid: Int, startHour: Int) {
        val receiver = DeskClockResultReceiver()
        // The sending uid and package are the last two arguments, which is how the sender's
        // identity reaches the receiver.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null, 0, 0, uid, fromPackage))
        // onReceive is called directly, so only the sender differs between the two calls; start
        // minute 30 and end 7:00 are the same in both.
        receiver.onReceive(context, Intent("io.github.example.hypermodes.RESULT")
            .putExtra("startHour", startHour).putExtra("startMinute", 30).putExtra("endHour", 7).putExtra("endMinute", 0))
    }

    @Test
    fun aResultFromTheClockUpdatesTheScheduleAndOneFromElsewhereIsIgnored() {
        // The clock package is installed as a system app under uid 10_050, the uid the accepted
        // result is sent with.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.deskclock"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.deskclock"; uid = 10_050; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        deliverResult("com.android.deskclock", 10_050, 22)
        // The later result from another package would set 21 if accepted; DeskClockState has to
        // keep 22.
        deliverResult("com.example.other", 10_060, 21)
        rule.waitForIdle()
        assertEquals(22, DeskClockState.schedule?.startHour)
        // The page shows the accepted start as 22:30; substring matching allows surrounding text.
        rule.onNodeWithText("22:30", substring = true).assertExists()
    }

    @Test
    fun theGeofencingProbeReportsSupportedAndWithoutPermissionUnsupported() {
        // The parameter shadows the property, so this.context is the test's activity, whose looper
        // is idled to run posted callbacks before the list is returned.
        fun probe(context: Context): List<PolarisProbeTestUtil.ProbeResult> = mutableListOf<PolarisProbeTestUtil.ProbeResult>().also { results ->
            PolarisProbeTestUtil.runProbe(context) { results += it }
            shadowOf(this.context.mainLooper).idle()
        }
        // With Robolectric's location service the probe reports exactly one result, and it is
        // Supported.
        assertEquals(PolarisProbeTestUtil.ProbeResult.Supported::class, probe(context).single()::class)
        // The location service refuses a caller without the location permission.
        val refusing = Proxy.newProxyInstance(ILocationManager::class.java.classLoader, arrayOf(ILocationManager::class.java)) { _, _, _ ->
            throw SecurityException("ACCESS_FINE_LOCATION")
        } as ILocationManager
        // Only the location service is replaced; every other service comes from the real context.
        val withoutPermission = object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.LOCATION_SERVICE) LocationManager(this, refusing) else super.getSystemService(name)
        }
        // The refusal has to come back as a single Unsupported result of type permission_denied.
        assertEquals("permission_denied", (probe(withoutPermission).single() as PolarisProbeTestUtil.ProbeResult.Unsupported).resultType)
    }
}
