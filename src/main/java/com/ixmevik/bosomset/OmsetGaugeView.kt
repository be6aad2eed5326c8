/*
 * Draws a circular omset gauge: a ring over a disc, a 210-degree arc of 14 segments lit in
 * proportion to omset over target, a small bar chart with a curved arrow, a two-line title, and a
 * pill holding the formatted amount with a percentage line beneath it. setOmsetData stores clamped
 * values and requests a redraw. onDraw recomputes every dimension from the smaller side of the
 * view on each pass, so the drawing scales with the view. The paints are created once; each draw
 * changes only their stroke width, text size or color.
 */
package com.ixmevik.bosomset

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class OmsetGaugeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Until setOmsetData is called, the gauge shows zero against a target of 1,000,000.
     */
    private var currentOmset: Long = 0L
    private var targetOmset: Long = OmsetPrefs.DEFAULT_TARGET_OMSET

    private val outerRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#FFF7DC")
    }

    private val innerDiscPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#005F24")
    }

    private val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }

    private val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#FFD400")
    }

    private val pillBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#FFF7DC")
        strokeWidth = 4f
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B9E35B")
        strokeCap = Paint.Cap.ROUND
    }

    private val amountPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#0A5C26")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val pctPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFF7DC")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val chartPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#FFE45C")
    }

    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#FFD400")
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    fun setOmsetData(omset: Long, target: Long) {
        // Negative values become 0, and the target is at least 1, so the progress and percentage
        // divisions never divide by zero.
        currentOmset = omset.coerceAtLeast(0L)
        targetOmset = target.coerceAtLeast(1L)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val size = min(width, height).toFloat()
        // A view with zero width or height, for example before layout, draws nothing.
        if (size <= 0f) return

        val cx = width / 2f
        val cy = height / 2f

        // Every dimension is a fraction of size. For a 400px square view, ringStroke is 18 and
        // outerRadius is 182, so the stroke's outer edge sits at 191 and stays inside the bounds.
        val ringStroke = size * 0.045f
        val outerRadius = size / 2f - ringStroke
        outerRingPaint.strokeWidth = ringStroke

        // With 400px the disc radius is 175.7, which reaches under the ring's inner edge at 173.
        // Drawing the disc first lets the ring cover the seam.
        val inDiscRadius = outerRadius - ringStroke * 0.35f
        canvas.drawCircle(cx, cy, inDiscRadius, innerDiscPaint)
        canvas.drawCircle(cx, cy, outerRadius, outerRingPaint)

        val segments = 14
        val gapDegrees = 3.2f
        val startDeg = 165f
        val sweepTotal = 210f
        // (210 - 13 * 3.2) / 14 gives about 12.03 degrees per segment. Starting at 165 degrees and
        // running clockwise, the arc spans the top of the circle and ends at 15 degrees.
        val segmentSweep = (sweepTotal - (segments - 1) * gapDegrees) / segments.toFloat()

        val segmentRadius = outerRadius - ringStroke * 1.38f
        val segmentStroke = size * 0.088f
        segmentPaint.strokeWidth = segmentStroke

        val segmentRect = RectF(
            cx - segmentRadius,
            cy - segmentRadius,
            cx + segmentRadius,
            cy + segmentRadius
        )

        // Progress is clamped to 0..1 and rounded to whole segments. For example, 500,000 of
        // 1,000,000 lights 7 segments, while 30,000 gives 0.42, which rounds to 0.
        val progress = (currentOmset.toFloat() / targetOmset.toFloat()).coerceIn(0f, 1f)
        val activeCount = (progress * segments).roundToInt().coerceIn(0, segments)

        for (i in 0 until segments) {
            val startAngle = startDeg + i * (segmentSweep + gapDegrees)
            // The fraction runs from 0 at the first segment to 1 at the last, so each segment's
            // color depends on its position, not on how many segments are lit.
            val fraction = i.toFloat() / (segments - 1).toFloat()
            // Any positive omset lights at least the first segment, even when rounding gives zero
            // active segments.
            val isActive = i < activeCount || (currentOmset > 0L && i == 0)

            segmentPaint.color = if (isActive) {
                interpolateGreenToYellow(fraction)
            } else {
                Color.parseColor("#144D24")
            }

            canvas.drawArc(segmentRect, startAngle, segmentSweep, false, segmentPaint)
        }

        val chartBarWidth = size * 0.036f
        val chartBarGap = size * 0.018f
        val chartBottom = cy - size * 0.145f
        // Three bars and two gaps span 3w + 2g, so starting 1.5w + g left of center keeps the
        // chart centered above the title.
        val chartStartX = cx - chartBarWidth * 1.5f - chartBarGap

        val chartHeights = floatArrayOf(
            chartBarWidth,
            size * 0.056f,
            size * 0.082f
        )

        for (i in 0..2) {
            val left = chartStartX + i * (chartBarWidth + chartBarGap)
            val top = chartBottom - chartHeights[i]
            canvas.drawRoundRect(
                RectF(left, top, left + chartBarWidth, chartBottom),
                4f,
                4f,
                chartPaint
            )
        }

        arrowPaint.strokeWidth = size * 0.014f

        val arrowPath = Path()
        // The curve starts above the first bar, bends through a control point on the center line,
        // and ends above the right edge of the third bar.
        arrowPath.moveTo(chartStartX, chartBottom - chartHeights[0] - size * 0.024f)
        arrowPath.quadTo(
            cx,
            chartBottom - chartHeights[1] - size * 0.052f,
            chartStartX + chartBarWidth * 3 + chartBarGap * 2,
            chartBottom - chartHeights[2] - size * 0.030f
        )
        canvas.drawPath(arrowPath, arrowPaint)

        val arrowHeadX = chartStartX + chartBarWidth * 3 + chartBarGap * 2
        val arrowHeadY = chartBottom - chartHeights[2] - size * 0.030f
        val headLen = size * 0.020f
        // The two barbs are offset from -35 degrees by -0.5 and +0.9 radians and subtracted from
        // the tip. One barb points down-left and the other nearly straight left.
        val headAngle = Math.toRadians(-35.0)

        canvas.drawLine(
            arrowHeadX,
            arrowHeadY,
            arrowHeadX - (headLen * cos(headAngle - 0.5)).toFloat(),
            arrowHeadY - (headLen * sin(headAngle - 0.5)).toFloat(),
            arrowPaint
        )

        canvas.drawLine(
            arrowHeadX,
            arrowHeadY,
            arrowHeadX - (headLen * cos(headAngle + 0.9)).toFloat(),
            arrowHeadY - (headLen * sin(headAngle + 0.9)).toFloat(),
            arrowPaint
        )

        labelPaint.textSize = size * 0.062f
        canvas.drawText("OMSET", cx, cy - size * 0.058f, labelPaint)
        canvas.drawText("SAAT INI", cx, cy + size * 0.008f, labelPaint)

        linePaint.strokeWidth = size * 0.010f
        // Short rules flank the gap between "OMSET" and "SAAT INI", leaving 0.34 * size clear in
        // the middle.
        val lineY = cy - size * 0.028f
        canvas.drawLine(cx - size * 0.25f, lineY, cx - size * 0.17f, lineY, linePaint)
        canvas.drawLine(cx + size * 0.17f, lineY, cx + size * 0.25f, lineY, linePaint)

        // The pill's top sits one ring stroke below the center, under the title, and its fully
        // rounded ends come from a corner radius of half its height.
        val pillHeight = size * 0.175f
        val pillWidth = size * 0.660f
        val pillRect = RectF(
            cx - pillWidth / 2f,
            cy + ringStroke,
            cx + pillWidth / 2f,
            cy + ringStroke + pillHeight
        )
        val pillCorner = pillHeight / 2f
        canvas.drawRoundRect(pillRect, pillCorner, pillCorner, pillPaint)
        canvas.drawRoundRect(pillRect, pillCorner, pillCorner, pillBorderPaint)

        val valueText = OmsetPrefs.formatRpCompact(currentOmset)
        // Formatted amounts longer than 10 characters get smaller text so they fit the pill's
        // width.
        amountPaint.textSize = if (valueText.length > 10) size * 0.088f else size * 0.104f
        // Ascent is negative and descent positive, so subtracting half their sum from centerY
        // centers the glyphs vertically in the pill.
        val amountY = pillRect.centerY() - (amountPaint.fontMetrics.ascent + amountPaint.fontMetrics.descent) / 2f
        canvas.drawText(valueText, cx, amountY, amountPaint)

        // Unlike the segment progress, the percentage can exceed 100. It is truncated, and capped
        // at 999: 1,234,567 of 1,000,000 shows 123%.
        val pct = ((currentOmset.toDouble() / targetOmset.toDouble()) * 100.0).toInt().coerceIn(0, 999)
        pctPaint.textSize = size * 0.045f
        canvas.drawText("$pct% dari target", cx, pillRect.bottom + size * 0.068f, pctPaint)
    }

    private fun interpolateGreenToYellow(fraction: Float): Int {
        // Fraction 0 yields rgb(53,212,48) and fraction 1 yields rgb(255,230,0), with the channels
        // clamped to 0..255.
        val r = (53 + 202 * fraction).toInt().coerceIn(0, 255)
        val g = (212 + 18 * fraction).toInt().coerceIn(0, 255)
        val b = (48 * (1f - fraction)).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }
}
