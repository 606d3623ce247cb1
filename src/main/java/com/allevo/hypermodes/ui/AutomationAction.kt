/*
 * Pairs an action's id, name, icon and colour with optional intent fields.
 */
package com.allevo.hypermodes.ui

import androidx.compose.ui.graphics.Color

/**
 * Only id, name, icon and iconColor are required; every other field has a default.
 */
data class AutomationAction(
    val id: String,
    val name: String,
    val icon: String,
    val iconColor: Color,
    val description: String = "",
    val intentPackage: String? = null,
    val intentName: String? = null,
    val intentAction: String? = null,
    val intentTrigger: Boolean = false
)
