package com.allevo.hypermodes

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.testing.SystemServerHost
import com.allevo.hypermodes.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a launcher would and checks its first screen, the modes list. Also the
 * README's start command: it prints the screen's texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    // The module's system_server part is in place before the activity starts, as on a device.
    @get:Rule(order = 0)
    val systemServer = object : ExternalResource() {
        override fun before() {
            SystemServerHost.install(ApplicationProvider.getApplicationContext())
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreenListsTheBuiltInModes() {
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("First screen texts:\n" + texts.joinToString("\n") { "  $it" })
        val png = File("target/start-screen.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")

        val activity = rule.activity
        val builtIns = listOf(R.string.mode_dnd, R.string.mode_bedtime, R.string.mode_driving).map(activity::getString)
        assertTrue("$texts", texts.containsAll(builtIns))
    }
}
