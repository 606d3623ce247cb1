/*
 * Drives the modes list through MainActivity and checks creating, restoring and deleting modes
 * against ModeStore. storedNames reads the store with an empty fallback and orders it with
 * sortModes. The expected lists are therefore the defaults in their given order, followed by any
 * new mode. A store that was never written shows up as an empty list, not as the defaults.
 */
package com.allevo.hypermodes.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.testing.SystemServerHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The modes list's jobs, driven through MainActivity with the settings provider of system_server in place. */
@RunWith(RobolectricTestRunner::class)
class ModesListTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context get() = rule.activity

    @Before
    fun installSystemServer() {
        SystemServerHost.install(context.applicationContext)
    }

    private fun text(id: Int) = context.getString(id)

    private fun storedNames() = sortModes(ModeStore.load(context) { emptyList() }).map { it.name }

    private fun createWithName(name: String?) {
        rule.onNodeWithContentDescription(text(R.string.create_mode)).performClick()
        // A null name skips typing, so the dialog keeps its default name.
        if (name != null) rule.onNode(hasSetTextAction()).performTextInput(name)
        rule.onNodeWithText(text(R.string.done)).performClick()
        rule.waitForIdle()
    }

    @Test
    fun creatingAModeWithANameAddsIt() {
        createWithName("Reading")
        rule.onNodeWithText("Reading").assertExists()
        // The new mode sorts after all the defaults.
        assertEquals(DefaultModes.get().map { it.name } + "Reading", storedNames())
    }

    @Test
    fun anEmptyNameKeepsTheNewModesDefaultName() {
        createWithName(null)
        // An untouched name is stored as the custom label.
        assertEquals(DefaultModes.get().map { it.name } + text(R.string.custom), storedNames())
    }

    @Test
    fun restoringARemovedBuiltInModeBringsItBack() {
        ModeStore.save(context, DefaultModes.get().filter { it.id != "bedtime" })
        // The recreate makes the list read the store saved without bedtime.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(text(R.string.mode_bedtime)).assertDoesNotExist()

        rule.onNodeWithContentDescription(text(R.string.create_mode)).performClick()
        // The create dialog offers the removed built-in mode, and tapping it brings that mode back
        // instead of making a custom one.
        rule.onNodeWithText(text(R.string.mode_bedtime)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText(text(R.string.mode_bedtime)).assertExists()
        // All default names, in default order, with no extra mode.
        assertEquals(DefaultModes.get().map { it.name }, storedNames())
    }

    @Test
    fun aDeletedModeStaysGoneAfterARestart() {
        rule.onNodeWithText(text(R.string.mode_driving)).performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.delete)).performClick()
        // The recreate reloads from the store, so the deletion must already have been written.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(text(R.string.mode_driving)).assertDoesNotExist()
        rule.onNodeWithText(text(R.string.mode_dnd)).assertExists()
    }
}
