package com.allevo.hypermodes.controlcenter

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Builds the Focus detail as plain views: one row per mode, the active one marked; a tap turns the
 * mode on (or off when active) and the rows follow the new state.
 */
internal class FocusCardDetailViews(
    private val context: Context,
    private val session: () -> FocusModeDetailSession,
    private val displayName: (com.allevo.hypermodes.systemserver.config.ModeConfig) -> String,
) : FocusCardDetailFactory {
    override fun create(onDismiss: () -> Unit, onStateRefresh: () -> Unit): Any =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            fun render() {
                removeAllViews()
                val snapshot = session().snapshot
                snapshot.modes.forEach { mode ->
                    addView(TextView(context).apply {
                        // The active row is marked with a check, as in the AI-key picker.
                        text = displayName(mode) + if (mode.id == snapshot.activeModeId) " ✓" else ""
                        isSelected = mode.id == snapshot.activeModeId
                        setOnClickListener {
                            session().select(mode.id)
                            onStateRefresh()
                            render()
                        }
                    }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            }
            render()
        }
}
