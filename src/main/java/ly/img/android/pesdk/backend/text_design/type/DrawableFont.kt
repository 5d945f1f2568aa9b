/*
 * Wraps a Typeface for measuring text and building paints. The measuring methods share one lazily
 * created TextPaint and scratch Path. Each sets the text size, and the alignment where it matters,
 * before measuring, so one call's settings do not carry into the next. Lazy mode NONE means
 * nothing guards these shared objects across threads. createTextPaint instead returns a fresh
 * paint with the same defaults, and the companion spreads letters apart using scaled non-breaking
 * spaces.
 */
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ScaleXSpan

import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.config.FontAsset

class DrawableFont constructor(
        val font: Typeface
) {
    constructor(font: FontAsset)
            : this(font.typeface)

    /**
     * A scratch path reused by boundsOf, so measuring does not create a new Path each time.
     */
    val dummyMeasurePath: Path by lazy(LazyThreadSafetyMode.NONE) { Path() }

    val paint: TextPaint by lazy(LazyThreadSafetyMode.NONE) {
        TextPaint().also { paint ->
            paint.typeface = font
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.textAlign = Paint.Align.LEFT
        }
    }

    fun fontMetrics(fontSize: Float): Paint.FontMetrics =
            paint.run {
                textSize = fontSize
                textAlign = Paint.Align.LEFT
                fontMetrics
            }

    /**
     * params runs after the defaults are set, so it can override the typeface, antialiasing or
     * alignment.
     */
    fun createTextPaint(params: Paint.() -> Unit = {}) =
            TextPaint().also { paint ->
                paint.typeface = font
                paint.isAntiAlias = true
                paint.isFilterBitmap = true
                paint.textAlign = Paint.Align.LEFT

                params.invoke(paint)
            }

    /**
     * The bounds come from getTextBounds in whole pixels, relative to the baseline origin; the
     * target rect defaults to one from RectRecycler.
     */
    fun approximatelyBoundsOf(
            str: String,
            fontSize: Float,
            destinationRect: Rect = RectRecycler.obtain()
    ) = paint.run {
        textSize = fontSize
        getTextBounds(str, 0, str.length, destinationRect)
        // Restores left alignment on the shared paint, which boundsOf may have changed.
        textAlign = Paint.Align.LEFT

        destinationRect
    }

    fun boundsOf(
            str: String,
            fontSize: Float,
            destinationRect: MultiRect = MultiRect.obtain(),
            lineSpacing: Float = 1f,
            alignment: Paint.Align = Paint.Align.LEFT
    ) = paint.run {
        textSize = fontSize
        textAlign = alignment

        // Measures the outline of the glyph path, so the bounds fit the drawn ink and move with
        // the alignment around x = 0.
        getTextPath(str, 0, str.length, 0f, 0f, dummyMeasurePath)
        dummyMeasurePath.computeBounds(destinationRect, true)

        // Only the height is scaled: a height of 40 with lineSpacing 1.5 becomes 60, and the width
        // stays the same.
        if (lineSpacing != 1f) {
            destinationRect.height *= lineSpacing
        }
        destinationRect
    }

    /**
     * Returns the advance width from measureText, which can differ from the ink bounds that
     * boundsOf reports.
     */
    fun widthOf(str: String, size: Float) =
            paint.run {
                textSize = size
                measureText(str)
            }

    companion object {

        // Inserts a horizontally scaled non-breaking space between each pair of characters
        @JvmStatic
        fun letterSpaceSpanable(text: CharSequence,
                                letterSpace: Float): Spannable {
            // A SpannableStringBuilder argument is edited in place and returned; any other text is
            // copied into a new builder first.
            with((text as? SpannableStringBuilder)
                    ?: SpannableStringBuilder(text)) {
                ((length - 1) downTo 1).forEach {
                    // The span covers only the inserted space and scales its width by letterSpace.
                    insert(it, NON_BREAKING_SPACE).setSpan(ScaleXSpan(letterSpace), it, it + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                return this
            }
        }
        
        const val NON_BREAKING_SPACE = "\u00A0"
    }

}
