/*
 * Holds the active mode's name and the resource name of its status bar icon.
 */
package com.allevo.hypermodes.hook.modedisplay

data class ModeDisplayState(
    val name: String,
    val iconResName: String
)
