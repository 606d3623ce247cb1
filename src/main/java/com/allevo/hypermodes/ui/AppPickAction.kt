/*
 * Zero-argument callback that reports an app pick to onPick as kind "app" with package name and
 * label.
 */
package com.allevo.hypermodes.ui

private class AppPickAction(
    private val onPick: (String, String, String) -> Unit,
    private val app: AiKeyActionPickerActivity.AppEntry,
) : () -> Unit {
    override fun invoke() {
        onPick("app", app.packageName, app.label)
    }
}
