/*
 * Opens the Do Not Disturb mode from the list through MainActivity and checks each action on its
 * page against ModeStore and the shared config that ConfigParser reads. dnd() reloads the mode
 * from the store on every call, passing DefaultModes as the fallback list. The helpers wrap
 * repeated gestures. click taps the last node with a label because a dialog's button can share
 * text with the page beneath it. back goes through the activity's back dispatcher, so the screen's
 * own back handling runs.
 */
package com.allevo.hypermodes.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.DndLevel
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.ModeTriggerGroup
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.testing.SystemServerHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mode page's jobs, from the list through MainActivity, on the Do Not Disturb mode. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ModeDetailTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context get() = rule.activity

    @Before
    fun installSystemServer() {
        SystemServerHost.install(context.applicationContext)
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun click(id: Int) = rule.onAllNodesWithText(text(id)).onLast().performClick()

    /**
     * Reloaded on every call, so each assertion sees what was written, never an earlier copy.
     */
    private fun dnd(): Mode = ModeStore.load(context) { DefaultModes.get() }.first { it.id == "dnd" }

    private fun openDnd() {
        rule.onNodeWithText(text(R.string.mode_dnd)).performClick()
        rule.waitForIdle()
    }

    private fun back() {
        // Goes through onBackPressedDispatcher so callbacks registered by the screen handle back,
        // the same as a user press.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Walks the add-trigger button, the menu's single-trigger entry and then the type entry, all
     * through click's last-node choice.
     */
    private fun addSingle(type: Int) {
        click(R.string.trigger_add_btn)
        click(R.string.add_trigger)
        click(type)
    }

    private fun enterTime(hour: String, minute: String) {
        // The time dialog's two fields are taken in tree order, hour first and minute second.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(hour)
        fields[1].performTextReplacement(minute)
        click(R.string.done)
    }

    /**
     * Builds the card text the page shows for a trigger from its title and a description.
     */
    private fun summary(title: Int, description: String) = text(R.string.trigger_summary, text(title), description)

    @Test
    fun openingAModeShowsItsName() {
        openDnd()
        // The turn-on button shows that DnD starts out inactive.
        rule.onNodeWithText(text(R.string.turn_on_now)).assertExists()
        // The mode's name can appear more than once; onLast avoids onNode's failure on duplicates.
        rule.onAllNodesWithText(text(R.string.mode_dnd)).onLast().assertExists()
    }

    @Test
    fun turningTheModeOnMakesItActiveAndShowsInTheListAndOffClearsIt() {
        openDnd()
        click(R.string.turn_on_now)
        // The active id is read straight from ModeStore with no wait, so the switch has to be
        // written immediately.
        assertEquals("dnd", ModeStore.getCurrentActiveModeId(context))
        back()
        // Back on the list, the mode's row carries the on label.
        rule.onNodeWithText(text(R.string.mode_on)).assertExists()
        openDnd()
        click(R.string.turn_off)
        assertNull(ModeStore.getCurrentActiveModeId(context))
        rule.onNodeWithText(text(R.string.turn_on_now)).assertExists()
    }

    @Test
    fun timeAndBatteryTriggersAreShownAndKept() {
        openDnd()
        addSingle(R.string.trigger_time)
        // The first entry sets the start and the second the end, a range of 22:00 to 7:00 that
        // crosses midnight.
        enterTime("22", "00")
        enterTime("7", "00")
        addSingle(R.string.trigger_battery)
        // The battery trigger is accepted unchanged, and the expected summary says below 20, so 20
        // is its default threshold.
        click(R.string.done)
        val time = summary(R.string.trigger_time, text(R.string.trigger_time_range, "22:00", "7:00"))
        val battery = summary(R.string.trigger_battery, text(R.string.trigger_on_battery_below, 20))
        // Leaving and reopening makes the cards render again from the stored mode.
        back()
        openDnd()
        rule.onNodeWithText(time).assertExists()
        rule.onNodeWithText(battery).assertExists()
        // Each addSingle call produces its own group, so two groups result.
        assertEquals(2, dnd().settings.triggerGroups.size)
    }

    @Test
    fun aCompoundGroupHoldsTwoTriggers() {
        openDnd()
        click(R.string.trigger_add_btn)
        click(R.string.compound_trigger)
        // Each round adds one trigger to the compound group, battery first and then NFC, each
        // accepted with default values.
        repeat(2) { round ->
            rule.onNodeWithText("+ " + text(R.string.add_trigger_to_group)).performClick()
            click(if (round == 0) R.string.trigger_battery else R.string.trigger_nfc)
            click(R.string.done)
        }
        click(R.string.done)
        rule.onNodeWithText(text(R.string.trigger_group_and_logic)).assertExists()
        val group = dnd().settings.triggerGroups.single() as ModeTriggerGroup.Compound
        // The group keeps the order in which triggers were added, and both hold the defaults shown
        // here.
        assertEquals(listOf(ModeTrigger.Battery(20, "below"), ModeTrigger.Nfc("")), group.triggers)
    }

    @Test
    fun removingATriggerDropsIt() {
        val dnd = dnd()
        val groups = listOf(ModeTriggerGroup.Single(ModeTrigger.Music), ModeTriggerGroup.Single(ModeTrigger.Nfc("")))
        // Only dnd gets the two seeded groups; the recreate after this makes the page read them.
        ModeStore.save(context, DefaultModes.get().map { if (it.id == "dnd") dnd.copy(settings = dnd.settings.copy(triggerGroups = groups)) else it })
        rule.activityRule.scenario.recreate()
        openDnd()
        // Index 0 is the first card's remove button, which is Music given the seeded order.
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription(text(R.string.remove)))[0].performClick()
        rule.waitForIdle()
        rule.onNodeWithText(summary(R.string.trigger_music, text(R.string.trigger_on_music))).assertDoesNotExist()
        // Only the NFC group must remain, unchanged.
        assertEquals(groups.drop(1), dnd().settings.triggerGroups)
    }

    @Test
    fun allowingAllNotificationsSetsTheSharedDndLevel() {
        // Parses the serialized config from ModeConfigSettings, so the check covers the written
        // form and not just the app's store; the !! fails if nothing was written.
        val dndLevel = { ConfigParser.parseConfig(ModeConfigSettings.read(context)!!).modes.first { it.id == "dnd" }.notification?.dndLevel }
        openDnd()
        // The row toggles: the first tap stores NONE, the second returns to PRIORITY, the level
        // DnD started with.
        click(R.string.allow_all_notifications)
        assertEquals(DndLevel.NONE, dndLevel())
        click(R.string.allow_all_notifications)
        assertEquals(DndLevel.PRIORITY, dndLevel())
    }

    @Test
    fun renamingFromTheMenuChangesTheName() {
        openDnd()
        rule.onNodeWithContentDescription(text(R.string.more_settings)).performClick()
        click(R.string.rename)
        rule.onNode(hasSetTextAction()).performTextReplacement("Focus")
        click(R.string.done)
        rule.waitForIdle()
        rule.onNodeWithText("Focus").assertExists()
        assertEquals("Focus", dnd().name)
    }

    @Test
    fun deletingFromThePageReturnsToTheListWithoutTheMode() {
        openDnd()
        rule.onNodeWithContentDescription(text(R.string.more_settings)).performClick()
        // The first Delete is the menu entry and the second confirms in the dialog, which click
        // reaches through onLast.
        click(R.string.delete)
        click(R.string.delete)
        rule.waitForIdle()
        rule.onNodeWithText(text(R.string.mode_dnd)).assertDoesNotExist()
        rule.onNodeWithText(text(R.string.mode_bedtime)).assertExists()
        // load falls back to the defaults only when nothing is stored, so dnd's absence here
        // proves a list without it was written.
        assertEquals(listOf("bedtime", "driving"), ModeStore.load(context) { DefaultModes.get() }.map { it.id }.sorted())
    }
}
