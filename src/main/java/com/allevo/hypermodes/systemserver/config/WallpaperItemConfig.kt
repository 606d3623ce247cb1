package com.allevo.hypermodes.systemserver.config

import kotlinx.serialization.Serializable

/** A wallpaper as system_server applies it; [which] holds WallpaperManager's FLAG_* bits. */
@Serializable
data class WallpaperItemConfig(
    val imagePath: String? = null,
    val which: Int = 0
)
