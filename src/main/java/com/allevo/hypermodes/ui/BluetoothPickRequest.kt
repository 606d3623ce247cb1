package com.allevo.hypermodes.ui

/**
 * Pairs a blockId with a paramKey; equality compares both fields.
 */
private data class BluetoothPickRequest(
    val blockId: String,
    val paramKey: String,
)
