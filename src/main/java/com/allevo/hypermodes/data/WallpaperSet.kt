/*
 * Serializable pair of optional lock and desktop wallpapers; hasAny is true when at least one is
 * set.
 */
package com.allevo.hypermodes.data

import kotlinx.serialization.Serializable

@Serializable
data class WallpaperSet(
    val lock: WallpaperItem? = null,
    val desktop: WallpaperItem? = null
) {
    val hasAny: Boolean get() = lock != null || desktop != null
}
