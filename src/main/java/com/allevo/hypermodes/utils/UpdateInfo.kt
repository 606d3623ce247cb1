package com.allevo.hypermodes.utils

/** A newer release found by [UpdateManager]: its name, APK download URL and release notes. */
data class UpdateInfo(
    val versionName: String,
    val downloadUrl: String,
    val body: String
)
