/*
 * Draws one text sticker over the preview in two stages. On a change, the main thread lays the
 * text out with textDrawer and queues a cache task on the shared worker, which draws into
 * glTexture. Each frame then draws that texture centred on the sticker point, rotated, optionally
 * mirrored and colour-filtered. While isCacheLoading is set, further requests only set
 * wantRefresh.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.support.annotation.MainThread
import android.text.Layout
import android.text.StaticLayout
import ly.img.android.opengl.GlCanvasTexture
import ly.img.android.opengl.GlPreview
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.utils.ThreadUtils
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.ceil

/**
 * The layer that draws a text sticker: the text is drawn into a texture on the worker, and the texture into each frame.
 */
class TextGlLayer(private val stateHandler: StateHandler, val settings: TextLayerSettings) : GlPreview.Layer {
    /**
     * Prefix for the names of this layer's worker tasks, built from the instance's identity hash.
     */
    private val id = "TextGlLayer" + System.identityHashCode(this)
    private var preview: GlPreview? = null

    /**
     * These flags are volatile because the main thread and the worker tasks share them; callers
     * poll them to wait until drawing has settled.
     */
    @Volatile
    var isSetupDone = false

    @Volatile
    var isCacheLoading = false

    @Volatile
    var wantRefresh = false

    @Volatile
    var isInitialTextureRendered = false

    val loadPictureCacheTaskLock: Lock = ReentrantLock()
    val glTexture = GlCanvasTexture()
    val textDrawer = TextDrawer()
    val afterTextureUpdated = TextGlLayerSpecialInlinedMainThreadRunnableClosure(this)

    /**
     * The texture size, in pixels, that the worker's text drawer needs.
     */
    val neededCacheSize: Pair<Int, Int>
        get() {
            // Reads the worker's drawer, so it needs a prior workerSafe update; before that the
            // layout is null and the call throws. Sizes round up, e.g. a 120.3 x 45.0 box needs
            // 121 x 45 pixels.
            val bounds = textDrawer.workerSafe.obtainRealRectWithBounds()
            return Pair(ceil(bounds.width()).toInt(), ceil(bounds.height()).toInt()).also { bounds.recycle() }
        }

    /**
     * Only size and box changes redraw the texture. Position, colour filter and flips just
     * re-render the frame with the existing texture, and a config change goes through the font
     * task first.
     */
    init {
        stateHandler.addListener { event ->
            when (event) {
                TextLayerSettings.Event.CONFIG -> loadFontAndRefresh()
                TextLayerSettings.Event.TEXT_SIZE, TextLayerSettings.Event.BOUNDING_BOX -> refreshTexture()
                TextLayerSettings.Event.POSITION, TextLayerSettings.Event.COLOR_FILTER,
                TextLayerSettings.Event.FLIP_HORIZONTAL, TextLayerSettings.Event.FLIP_VERTICAL -> render()
            }
        }
    }

    /**
     * The preview is stored first, since render() does nothing while it is null.
     */
    override fun onAttached(preview: GlPreview) {
        this.preview = preview
        isSetupDone = true
        loadFontAndRefresh()
    }

    private fun loadFontAndRefresh() {
        // The worker runs this after every task added before it.
        ThreadUtils.worker.addTask(TextGlLayerSpecialInlinedSequenceRunnableClosure(id, "$id.font", this))
    }

    fun refreshTexture() {
        TextGlLayerSpecialInlinedMainThreadRunnableClosure2(this)()
    }

    @MainThread
    fun loadBitmapCache() {
        // The main-thread drawer is updated before any load, so onDrawFrame already uses the new
        // bounds. If a load is running, the request only sets wantRefresh instead of queuing
        // another task.
        textDrawer.update()
        if (isCacheLoading) {
            wantRefresh = true
        } else {
            isCacheLoading = true
            ThreadUtils.worker.addTask(TextGlLayerSpecialInlinedReplaceRunnableClosure(id, "$id.cache", this))
        }
    }

    fun render() {
        preview?.render()
    }

    fun drawText(canvas: Canvas, config: TextStickerConfig, drawer: TextDrawer) {
        // The background colour fills the whole canvas before the text, so the texture's
        // background is the config's colour.
        canvas.drawColor(config.backgroundColor)
        drawer.draw(canvas)
    }

    override fun onDrawFrame(canvas: Canvas) {
        // Nothing is drawn until the first texture has been rendered.
        if (!isInitialTextureRendered) return
        val bounds = textDrawer.obtainRealRectWithBounds()
        // Centres the box on the origin: a 200 x 80 box becomes (-100, -40, 100, 40), so the text
        // is centred on the sticker point.
        bounds.offset(-bounds.centerX(), -bounds.centerY())
        canvas.save()
        // Sticker coordinates are fractions of the image size, e.g. 0.4 x 800 = 320 px. Rotation
        // and mirroring come after the translation, so they turn around that point.
        canvas.translate((settings.stickerX * stateHandler.imageWidth).toFloat(), (settings.stickerY * stateHandler.imageHeight).toFloat())
        canvas.rotate(settings.getStickerRotation())
        if (settings.isHorizontalFlipped()) {
            canvas.scale(-1f, 1f)
        }
        glTexture.draw(canvas, bounds, Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(settings.getColorMatrix())
        })
        // Restoring undoes the transform for later layers, and the rect goes back to the pool.
        canvas.restore()
        bounds.recycle()
    }

    /**
     * Lays the text out in image pixels, from the current settings.
     */
    inner class TextDrawer {
        /**
         * Null until the first update, so draw does nothing before then. The workerSafe drawer
         * keeps its own layout apart from this one.
         */
        private var layout: StaticLayout? = null

        /**
         * A second drawer, for the worker.
         */
        val workerSafe: TextDrawer by lazy { TextDrawer() }

        fun update(): TextDrawer {
            val config = settings.stickerConfig
            val imageWidth = stateHandler.imageWidth
            val paint = DrawableFont(config.font).createTextPaint {
                // Text size is a fraction of the image width: 0.08 on an 800-px image gives 64 px.
                textSize = (settings.stickerTextSize * imageWidth).toFloat()
                color = config.color
            }
            // A negative width means fit the widest line. Otherwise it is a fraction of the image
            // width, e.g. 0.5 x 400 = 200 px, rounded up for the layout.
            val width = if (settings.stickerWidth < 0) {
                config.text.lines().maxOf { paint.measureText(it) }.toDouble()
            } else {
                settings.stickerWidth * imageWidth
            }
            val alignment = when (config.align) {
                Paint.Align.LEFT -> Layout.Alignment.ALIGN_NORMAL
                Paint.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
                Paint.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            }
            layout = StaticLayout.Builder.obtain(config.text, 0, config.text.length, paint, ceil(width).toInt())
                    .setAlignment(alignment)
                    .build()
            return this
        }

        /**
         * The text box (0, 0, width, height) in image pixels.
         */
        fun obtainRealRectWithBounds(): MultiRect = MultiRect.obtain().apply {
            set(0f, 0f, layout!!.width.toFloat(), layout!!.height.toFloat())
        }

        fun draw(canvas: Canvas) {
            layout?.draw(canvas)
        }
    }
}
