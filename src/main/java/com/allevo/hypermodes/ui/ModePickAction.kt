/*
 * Callback that reports a mode pick as kind "mode", using the mode's id and a separately supplied
 * display name.
 */
package com.allevo.hypermodes.ui

import com.allevo.hypermodes.data.Mode

private class ModePickAction(
    private val onPick: (String, String, String) -> Unit,
    private val mode: Mode,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onPick("mode", mode.id, name)
    }
}
