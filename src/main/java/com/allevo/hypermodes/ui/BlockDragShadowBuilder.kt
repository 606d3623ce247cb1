/*
 * Draws the platform drag shadow for a block as a rounded rectangle at the caller's pixel width,
 * with the Compose Painter icon tinted in textColor and the label beside it.
 * onProvideShadowMetrics reports the size and anchors the finger at the top centre. onDrawShadow
 * then paints the background, icon and text in that order. Every dp-style constant is multiplied
 * by density.
 */
package com.allevo.hypermodes.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.view.View
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Drag shadow that draws a block's icon and label on a rounded background.
 */
internal class BlockDragShadowBuilder(
    private val label: String,
    private val icon: Painter,
    private val layoutDirection: LayoutDirection,
    private val density: Density,
    widthPx: Int,
    private val backgroundColor: Int,
    private val textColor: Int,
) : View.DragShadowBuilder() {
    private val scale = density.density
    private val shadowWidth = widthPx
    /**
     * Fixed 48 units scaled to pixels, e.g. density 2.5 gives a height of 120 px.
     */
    private val shadowHeight = (48f * scale).toInt()

    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        outShadowSize.set(shadowWidth, shadowHeight)
        // The touch point sits at the top edge's horizontal centre, so the shadow hangs below the
        // finger.
        outShadowTouchPoint.set(shadowWidth / 2, 0)
    }

    override fun onDrawShadow(canvas: Canvas) {
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundColor
        }
        // Corner radius is 20 units scaled by density on both axes.
        canvas.drawRoundRect(
            0f,
            0f,
            shadowWidth.toFloat(),
            shadowHeight.toFloat(),
            20f * scale,
            20f * scale,
            bgPaint
        )
        val iconSize = 18f * scale
        canvas.save()
        // Moves the origin 16 units in and centres the icon vertically: with height 48 and icon
        // 18, the offset is 15 units.
        canvas.translate(16f * scale, (shadowHeight - iconSize) / 2f)
        val drawScope = CanvasDrawScope()
        // CanvasDrawScope wraps the native canvas so the Compose Painter can draw into an 18-unit
        // square.
        drawScope.draw(
            density,
            layoutDirection,
            androidx.compose.ui.graphics.Canvas(canvas),
            Size(iconSize, iconSize),
        ) {
            with(icon) {
                draw(
                    size,
                    alpha = 1f,
                    colorFilter = ColorFilter.tint(Color(textColor)),
                )
            }
        }
        // Undoes the translation so the label's coordinates are measured from the shadow's own
        // origin.
        canvas.restore()
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = 15f * scale
        }
        // x of 44 units clears the 16-unit inset plus the 18-unit icon; the baseline sits 5 units
        // below the vertical middle.
        canvas.drawText(label, 44f * scale, shadowHeight / 2f + 5f * scale, textPaint)
    }
}
