/*
 * Launches AiKeyActionPickerActivity as the system's settings page would, then checks who may open
 * it and what a pick writes. setUp plays system_server and installs a system-flagged
 * "com.android.settings" with uid 1000. launchedBy swaps ActivityClient's controller for a proxy
 * that reports a chosen caller package and uid, and restore puts the earlier one back. An allowed
 * caller sees apps, automations and modes, and picking a mode sends SYSTEM_OP broadcasts to
 * "android". An unlisted caller finds the activity already destroyed.
 */
package com.allevo.hypermodes.ui

import android.app.ActivityClient
import android.app.Application
import android.app.IActivityClientController
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.AutomationStore
import com.allevo.hypermodes.testing.SystemServerHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The AI key's target picker as the system's settings page opens it. */
@RunWith(RobolectricTestRunner::class)
class AiKeyPickerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Null when a test never calls launchedBy, in which case restore leaves the controller as it
     * is.
     */
    private var previousController: IActivityClientController? = null

    @Before
    fun setUp() {
        SystemServerHost.install(context)
        // This package, with uid 1000 and FLAG_SYSTEM, is the caller the first test claims to be.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.settings"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.settings"; uid = 1000; flags = ApplicationInfo.FLAG_SYSTEM }
        })
    }

    @After
    fun restore() {
        previousController?.let { ActivityClient.setActivityClientController(it) }
    }

    /** Makes every activity's launcher look like [pkg] running as [uid], as the system reports it. */
    private fun launchedBy(pkg: String, uid: Int) {
        // Answers the two caller queries; other methods get false, 0, 0L or null by return type,
        // because a proxy returning null for a primitive return would throw.
        val controller = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IActivityClientController::class.java)) { _, method, _ ->
            when (method.name) {
                "getActivityCallerPackage" -> pkg
                "getActivityCallerUid" -> uid
                else -> when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> false
                    Int::class.javaPrimitiveType -> 0
                    Long::class.javaPrimitiveType -> 0L
                    else -> null
                }
            }
        } as IActivityClientController
        // setActivityClientController returns the controller it replaces, which restore puts back.
        previousController = ActivityClient.setActivityClientController(controller)
    }

    /**
     * The kind extra picks which list the picker shows: "app", "automation" or "mode" in these
     * tests.
     */
    private fun open(kind: String) = ActivityScenario.launch<AiKeyActionPickerActivity>(
        Intent(context, AiKeyActionPickerActivity::class.java).putExtra("hypermodes_ai_key_kind", kind),
    )

    /**
     * Polls the Compose tree for up to 5000 ms until a node shows the label, and fails the test if
     * none does.
     */
    private fun waitFor(label: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun anAllowedCallerSeesModesAutomationsAndAppsAndAPickIsStored() {
        launchedBy("com.android.settings", 1000)
        AutomationStore.create(context, "Evening", "\u26A1")
        val app = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "Notes" }
        // Registers a launcher activity for Notes so the app list has an entry to show.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "Main"; applicationInfo = app } },
        )
        open("app").use { waitFor("Notes") }
        open("automation").use { waitFor("Evening") }

        val dnd = context.getString(R.string.mode_dnd)
        open("mode").use {
            waitFor(dnd)
            rule.onNodeWithText(dnd).performClick()
            rule.waitForIdle()
        }
        // Keeps only SYSTEM_OP broadcasts to "android" whose key starts with hypermodes_ai_key_;
        // picking the dnd mode must write exactly the click target "mode:dnd" and the localized
        // label.
        val written = shadowOf(context).broadcastIntents
            .filter { it.action == "io.github.example.hypermodes.SYSTEM_OP" && it.`package` == "android" }
            .filter { it.getStringExtra("key").orEmpty().startsWith("hypermodes_ai_key_") }
            .associate { it.getStringExtra("key") to it.getStringExtra("value") }
        assertEquals(
            mapOf("hypermodes_ai_key_click_target" to "mode:dnd", "hypermodes_ai_key_click_label" to dnd),
            written,
        )
    }

    @Test
    fun aCallerNotOnTheListIsRefused() {
        // This package and uid are not on the allowed list, so the activity finishes during launch
        // and the scenario reports DESTROYED.
        launchedBy("com.example.other", 10_123)
        open("mode").use { scenario ->
            assertEquals(Lifecycle.State.DESTROYED, scenario.state)
        }
    }
}
