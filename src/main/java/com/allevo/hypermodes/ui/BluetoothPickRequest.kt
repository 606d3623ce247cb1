/*
 * Pairs a blockId with a paramKey; requests with equal fields compare equal.
 */
package com.allevo.hypermodes.ui

internal data class BluetoothPickRequest(
    val blockId: String,
    val paramKey: String,
)
