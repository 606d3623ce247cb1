/*
 * Drives the Automations tab through MainActivity under Robolectric and checks both the screen and
 * what the store holds afterwards. Each test seeds automations by writing AutomationConfigDto JSON
 * into Settings.Global under AutomationStore.KEY, recreates the activity so the UI reads it, and
 * switches to the tab. SystemServerHost has to be installed in @Before, before any of those
 * writes. Assertions compare the UI with stored(), which reloads through AutomationStore.load, so
 * an edit only passes once it is persisted, not merely shown.
 */
package com.allevo.hypermodes.ui

import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.AutomationBlock
import com.allevo.hypermodes.automation.AutomationCatalog
import com.allevo.hypermodes.automation.AutomationConfigDto
import com.allevo.hypermodes.automation.AutomationStore
import com.allevo.hypermodes.automation.BlockParameter
import com.allevo.hypermodes.automation.BlockType
import com.allevo.hypermodes.automation.SavedAutomation
import com.allevo.hypermodes.automation.toDto
import com.allevo.hypermodes.testing.SystemServerHost
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Automations tab's jobs, driven through MainActivity; system_server takes the app's store writes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AutomationsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so after recreate() it resolves to the current activity
     * instead of the destroyed one.
     */
    private val context get() = rule.activity

    @Before
    fun installSystemServer() {
        SystemServerHost.install(context.applicationContext)
    }

    /**
     * Strings come from the app's resources, so the assertions follow the active locale instead of
     * hard-coded text.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Fixture with no blocks; tests copy it to add blocks. The create test expects the
     * power-symbol pick to be stored as this same icon string.
     */
    private val morning = SavedAutomation(id = "a1", name = "Morning", icon = "\u26A1")

    /** Stores the automations as system_server would, restarts and opens the Automations tab. */
    private fun openTabWith(vararg automations: SavedAutomation) {
        // Serializes through toDto and the DTO's serializer, the shape AutomationStore reads back;
        // with no arguments it writes a config holding no automations.
        val json = Json.encodeToString(AutomationConfigDto.serializer(), AutomationConfigDto(automations = automations.map { it.toDto() }))
        Settings.Global.putString(context.contentResolver, AutomationStore.KEY, json)
        // The activity read the store at launch, so it has to be recreated to pick up the seeded
        // config.
        rule.activityRule.scenario.recreate()
        // Requiring a click action selects the tab itself rather than some other node with the
        // same label.
        rule.onNode(hasText(text(R.string.automations)) and hasClickAction()).performClick()
        rule.waitForIdle()
    }

    private fun stored() = AutomationStore.load(context)

    /**
     * The catalog's localized Wait name; the !! fails the test at once if the catalog has no Wait
     * entry.
     */
    private fun waitName() = text(AutomationCatalog.byId(BlockType.Wait.id)!!.nameRes)

    @Test
    fun theTabShowsASavedAutomation() {
        openTabWith(morning)
        rule.onNodeWithText("Morning").assertExists()
    }

    @Test
    fun anAutomationCreatedWithANameAndAnIconAppears() {
        openTabWith()
        rule.onNodeWithContentDescription(text(R.string.create_automation)).performClick()
        // onNode fails on several matches, so the create dialog must show exactly one text field
        // here.
        rule.onNode(hasSetTextAction()).performTextInput("Evening")
        rule.onNodeWithContentDescription(text(R.string.automation_symbol_power)).performClick()
        rule.onNodeWithText(text(R.string.done)).performClick()
        rule.waitForIdle()
        // Creating opens the editor; back lands on the tab.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Evening").assertExists()
        // The store must hold exactly this one automation, with the typed name and the icon of the
        // power symbol.
        assertEquals(listOf("Evening" to "\u26A1"), stored().map { it.name to it.icon })
    }

    @Test
    fun aWaitBlockAddedInTheEditorIsSavedWithItsSeconds() {
        openTabWith(morning)
        rule.onNodeWithText("Morning").performClick()
        rule.onNodeWithContentDescription(text(R.string.add)).performClick()
        // Typing all but the last character checks prefix matching: a four-letter name is searched
        // with its first three letters.
        rule.onNode(hasSetTextAction()).performTextInput(waitName().dropLast(1))
        rule.onNode(hasText(waitName()) and hasClickAction()).performClick()
        // After the pick, exactly one text field remains, the seconds input, and its content is
        // replaced with 5.
        rule.onNode(hasSetTextAction()).performTextReplacement("5")
        rule.onNodeWithText(text(R.string.done)).performClick()
        rule.waitForIdle()

        // single() at both levels asserts one automation holding exactly one block.
        val block = stored().single().blocks.single()
        assertEquals(BlockType.Wait, block.type)
        // Seconds are kept as a string parameter, so the comparison is with the text "5", not a
        // number.
        assertEquals("5", (block.parameters.single() as BlockParameter.StringParam).value)
        // Reopening the editor must show the block and its value as loaded back from the store.
        rule.onNodeWithText("Morning").performClick()
        rule.onNodeWithText(waitName()).assertExists()
        rule.onNodeWithText("5").assertExists()
    }

    @Test
    fun runningAnAutomationByHandShowsTheSuccessMessage() {
        // A single Comment block gives a run that has something to execute.
        openTabWith(morning.copy(blocks = listOf(AutomationBlock(type = BlockType.Comment))))
        rule.onNodeWithContentDescription(text(R.string.run)).performClick()
        rule.waitForIdle()
        val toast = ShadowToast.getTextOfLatestToast()
        // Formatting the success string with an empty argument yields its fixed prefix, so any
        // appended detail still passes; the toast text doubles as the failure message.
        assertTrue(toast, toast.startsWith(text(R.string.automation_result_success, "")))
    }

    @Test
    fun anAutomationIsDeletedAfterConfirming() {
        openTabWith(morning)
        // A long press opens the delete confirmation, and the Delete button confirms it.
        rule.onNodeWithText("Morning").performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.delete)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Morning").assertDoesNotExist()
        // Deletion must reach the store, not just the list.
        assertEquals(emptyList<SavedAutomation>(), stored())
    }

    @Test
    fun theActionSearchFindsAnActionByItsLocalizedNameAndNothingForNoMatch() {
        openTabWith(morning)
        rule.onNodeWithText("Morning").performClick()
        rule.onNodeWithContentDescription(text(R.string.add)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput(waitName().dropLast(1))
        rule.onNode(hasText(waitName()) and hasClickAction()).assertExists()
        // Replacing instead of appending clears the prefix, so the query matches nothing.
        rule.onNode(hasSetTextAction()).performTextReplacement("no such action")
        rule.onNode(hasText(waitName()) and hasClickAction()).assertDoesNotExist()
    }
}
