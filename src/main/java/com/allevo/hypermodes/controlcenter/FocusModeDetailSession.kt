package com.allevo.hypermodes.controlcenter

import android.content.Context
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.data.ModeConfigWriteResult
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.systemserver.config.FullConfig

/**
 * The Focus card's detail: shows the modes of the shared config and turns the picked one on, or off
 * when it is the active one, through the compare-and-set.
 */
internal class FocusModeDetailSession(
    private val store: FocusCardConfigStore,
    private val factory: FocusCardDetailFactory,
    private val onSnapshot: (FocusCardSnapshot) -> Unit = {},
) {
    var state = DetailLifecycleState.CLOSED
        private set
    var snapshot = readSnapshot()
        private set
    private var content: Any? = null

    /** Opens the detail inside the native [content]; returns the detail object the factory built. */
    fun open(content: Any): Any {
        this.content = content
        refresh()
        state = DetailLifecycleState.OPEN
        // The detail is what the adapter shows for the Focus rows.
        return factory.create(onDismiss = { state = DetailLifecycleState.CLOSING }, onStateRefresh = ::refresh)
            .also { FocusNativeDetailRegistry.focusSpec = it }
    }

    fun refresh() {
        snapshot = readSnapshot().also(onSnapshot)
        content?.let { FocusNativeDetailRegistry.show(it, snapshot.modes) }
    }

    fun select(modeId: String): Boolean = ModeConfigSettings.update(store::read, store::compareAndSet) { raw ->
        val config = raw?.let(ConfigParser::parseConfig) ?: return@update null
        config.modes.firstOrNull { it.id == modeId } ?: return@update null
        val next = if (config.activeModeId == modeId) config.copy(activeModeId = null) else config.copy(modeId, modeId)
        ConfigParser.serializeConfig(next)
    }.also { refresh() }

    fun onPanelHidden() {
        state = DetailLifecycleState.CLOSED
        content?.let(FocusNativeDetailRegistry::hide)
        content = null
    }

    private fun readSnapshot(): FocusCardSnapshot {
        val config: FullConfig? = runCatching { store.read()?.let(ConfigParser::parseConfig) }.getOrNull()
        val modes = config?.modes.orEmpty()
        val active = modes.firstOrNull { it.id == config?.activeModeId }
        return FocusCardSnapshot(
            modes = modes,
            displayedMode = active ?: modes.firstOrNull { it.id == config?.lastActiveModeId } ?: modes.firstOrNull(),
            activeModeId = active?.id,
            isActive = active != null,
            configValid = config != null,
        )
    }
}

/** The shared config as SystemUI reaches it: the global setting and the settings provider's compare-and-set. */
internal class SettingsFocusCardConfigStore(private val context: Context) : FocusCardConfigStore {
    override fun read(): String? = ModeConfigSettings.read(context)

    override fun compareAndSet(expected: String?, json: String): ModeConfigWriteResult =
        ModeConfigSettings.compareAndSet(context, expected, json)
}
