package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.json.Json

/**
 * Reads and writes the shared config JSON. Properties are written in declaration order, so equal
 * configs give equal strings (the compare-and-set fingerprints the string).
 */
object ConfigParser {
    // Defaults are written too: ModeSchedule's read the clock, so a time left out would change on reading.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Throws on a string that is not a config. */
    fun parseConfig(json: String): FullConfig = this.json.decodeFromString(FullConfig.serializer(), json)

    fun serializeConfig(config: FullConfig): String = json.encodeToString(FullConfig.serializer(), config)
}
