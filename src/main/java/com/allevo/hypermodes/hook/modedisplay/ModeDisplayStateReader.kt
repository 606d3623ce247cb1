/*
 * Turns the stored mode configuration JSON into the name and icon of the active mode, or null when
 * none can be found. read loads the stored JSON and hands fromJson a name resolver backed by the
 * module package's resources. fromJson parses the JSON, picks the mode whose id equals the active
 * id and builds the state.
 */
package com.allevo.hypermodes.hook.modedisplay

import android.content.Context
import com.allevo.hypermodes.controlcenter.FocusModeDisplayNameResolver
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.data.ModeIconMapper
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.systemserver.config.ModeConfig

object ModeDisplayStateReader {
    const val CONFIG_KEY = "pixel_routines_full_config"

    fun read(context: Context): ModeDisplayState? {
        return fromJson(ModeConfigSettings.read(context)) { mode ->
            resolveDisplayName(context, mode)
        }
    }

    fun fromJson(
        json: String?,
        resolveName: (ModeConfig) -> String = { it.name }
    ): ModeDisplayState? {
        // Null or blank input, such as a missing stored config, gives null without parsing.
        if (json.isNullOrBlank()) return null
        // Any exception from parsing or from resolveName becomes null instead of propagating.
        return runCatching {
            val config = ConfigParser.parseConfig(json)
            // Because runCatching is inline, this return leaves fromJson itself, so an active id
            // with no matching mode gives null.
            val mode = config.modes.firstOrNull { it.id == config.activeModeId } ?: return null
            // For example, a statusIcon of "  " trims to empty, so the icon comes from
            // ModeIconMapper for mode.icon.
            ModeDisplayState(
                name = resolveName(mode),
                // A non-blank custom status icon wins over the mapped default
                iconResName = mode.statusIcon?.trim()?.takeIf { it.isNotEmpty() }
                    ?: ModeIconMapper.getStatusBarIcon(mode.icon)
            )
        }.getOrNull()
    }

    private fun resolveDisplayName(context: Context, mode: ModeConfig): String {
        // If the package context cannot be created or resolving fails, the mode's own name is
        // used.
        return runCatching {
            val moduleContext = context.createPackageContext(
                "io.github.example.hypermodes",
                Context.CONTEXT_IGNORE_SECURITY
            )
            val resolver = FocusModeDisplayNameResolver(
                moduleContext.resources,
                "io.github.example.hypermodes"
            )
            resolver.resolve(mode)
        }.getOrDefault(mode.name)
    }
}
