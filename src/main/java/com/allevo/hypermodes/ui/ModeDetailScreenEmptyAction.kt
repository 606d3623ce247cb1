/*
 * Shared no-op callback, passed as recoverWallpaper's follow-up when none is needed.
 */
package com.allevo.hypermodes.ui

internal val EmptyAction: () -> Unit = {}
