package com.allevo.hypermodes.bridge

import android.content.Context
import android.util.Log
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.data.toModeConfig
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.systemserver.config.FullConfig

/**
 * Writes the active mode through ModeConfigSettings. Activation falls back to
 * the default modes when no valid config is stored; deactivation clears only
 * the currently active mode.
 */
object ModeControlBridge {
    private const val TAG = "ModeControlBridge"

    /**
     * With no stored config, modeId is looked up among the default modes.
     */
    fun activateMode(context: Context, modeId: String): Boolean = update {
        ModeConfigSettings.update(context) writeMode@{ stored ->
            val config = stored?.let { ConfigParser.parseConfig(it) }
                ?: FullConfig(modes = DefaultModes.get().map { it.toModeConfig() })
            // An unknown modeId makes the write lambda yield null instead of a config.
            config.modes.firstOrNull { it.id == modeId } ?: return@writeMode null
            // The first two config fields are both set to the activated mode.
            config.takeUnless { it.activeModeId == modeId }
                ?.copy(modeId, modeId)
                ?.let(ConfigParser::serializeConfig)
                ?: stored
        }
    }

    fun deactivateMode(context: Context, modeId: String): Boolean = update {
        // Nothing stored counts as success; a different active mode is left untouched.
        ModeConfigSettings.read(context) == null || ModeConfigSettings.updateConfig(context) { stored ->
            stored.takeIf { it.activeModeId == modeId }?.copy(activeModeId = null) ?: stored
        }
    }

    /**
     * Any Exception from commit is logged and reported as false.
     */
    private inline fun update(commit: () -> Boolean): Boolean = try {
        commit()
    } catch (e: Exception) {
        Log.e(TAG, "Failed to update the active mode", e)
        false
    }
}
