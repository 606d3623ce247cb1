/*
 * Bundles a block id, a parameter key, an initial string set and a single flag.
 */
package com.allevo.hypermodes.ui

data class AppPickRequest(
    val blockId: String,
    val paramKey: String,
    val initial: Set<String>,
    val single: Boolean
)
