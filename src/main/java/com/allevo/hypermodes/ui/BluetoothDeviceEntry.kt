/*
 * Pairs a Bluetooth device's name with its address; equality compares both fields.
 */
package com.allevo.hypermodes.ui

data class BluetoothDeviceEntry(
    val name: String,
    val address: String,
)
