/*
 * Serializable pair of optional lock and desktop wallpaper settings.
 */
package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when either field is missing.
 */
@Serializable
data class WallpaperConfig(
    val lock: WallpaperItemConfig? = null,
    val desktop: WallpaperItemConfig? = null
)
