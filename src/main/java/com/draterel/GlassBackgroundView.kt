/*
 * Paints a full-view backdrop on every draw: a solid ground color, three radial gradients each
 * filled over the whole rect, then one cubic path stroked twice with a diagonal linear gradient.
 * Positions and radii are fractions of the view size, so onSizeChanged rebuilds the shaders and
 * path and onDraw only reuses them. The dark flag is read once at construction, so a later
 * night-mode change is not picked up by an existing view.
 */
package com.draterel

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * Glass backdrop: a plain ground, three soft radial light masses and one
 * ribbon stroked over them. Colors follow the night mode.
 */
class GlassBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dark = (resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    private var lights: List<RadialGradient> = emptyList()
    private var ribbonLight: LinearGradient? = null
    private val ribbon = Path()

    /**
     * Radii scale with width only. For w=1000 and h=2000, the second light is centered at (1030,
     * 1100), just past the right edge, with radius 850.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Three radial light masses, positioned and sized relative to the view,
        // each fading to transparent.
        fun light(fx: Float, fy: Float, fr: Float, color: String): RadialGradient =
            RadialGradient(
                w * fx, h * fy, w * fr,
                Color.parseColor(color), 0x00000000, Shader.TileMode.CLAMP,
            )
        lights = listOf(
            light(0.05f, 0.24f, 0.95f, if (dark) "#59625B" else "#C4CDC3"),
            light(1.03f, 0.55f, 0.85f, if (dark) "#514A43" else "#DDD0BF"),
            light(0.20f, 0.98f, 0.90f, if (dark) "#303E3C" else "#C1D0CA"),
        )
        // One slow ribbon across the view.
        ribbon.reset()
        // The start point and both control points lie outside the view (x from -0.5w to 1.6w), so
        // the curve swings across the full width before ending off the left edge.
        ribbon.moveTo(w * 1.20f, h * 0.08f)
        ribbon.cubicTo(-w * 0.50f, h * 0.28f, w * 1.60f, h * 0.58f, -w * 0.20f, h * 0.88f)
        val white = if (dark) 0x507C9DAA else 0x6095AEB8
        val edge = if (dark) 0x70A6B5AA else 0xB0FFFFFF.toInt()
        // With null positions, the four colors are spaced evenly at 0, 1/3, 2/3 and 1 along the
        // top-left to bottom-right diagonal. Both ends are transparent, so the ribbon fades out
        // toward those corners.
        ribbonLight = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            intArrayOf(0x00000000, white, edge, 0x00000000), null, Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(if (dark) 0xFF151716.toInt() else 0xFFEEEDE9.toInt())
        for (shader in lights) {
            paint.shader = shader
            // The style is set on every pass because the same paint is left in STROKE mode at the
            // end of the previous frame.
            paint.style = Paint.Style.FILL
            // CLAMP holds the transparent end color beyond each radius, so filling the whole rect
            // only tints the area near each center.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
        // The ribbon is stroked twice: a broad band, then a 1dp hairline.
        paint.shader = ribbonLight
        paint.style = Paint.Style.STROKE
        // The broad band is 14% of the view width, e.g. about 151px on a 1080px-wide view.
        paint.strokeWidth = width * 0.14f
        canvas.drawPath(ribbon, paint)
        // density equals the number of pixels in 1dp, so the second stroke is a hairline on any
        // screen.
        paint.strokeWidth = resources.displayMetrics.density
        canvas.drawPath(ribbon, paint)
    }
}
