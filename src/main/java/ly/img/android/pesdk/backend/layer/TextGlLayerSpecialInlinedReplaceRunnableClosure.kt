/*
 * Worker-thread task that redraws the text layer's texture while holding the layer's cache-loading
 * lock. Once setup is done, it takes a worker-safe copy of the text drawer and sizes the texture
 * to the layer's needed cache size, clamped to 1..2048 per side. It then clears the texture and
 * draws the text, scaled from the text's real bounds to the bitmap size. The finally block resets
 * isCacheLoading and fires afterTextureUpdated even when setup is not done or drawing throws.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Color
import android.graphics.PorterDuff
import android.support.annotation.WorkerThread

import kotlin.concurrent.withLock

import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.clamp

class TextGlLayerSpecialInlinedReplaceRunnableClosure(private val id: String,
                                                     threadName: String,
                                                     private val textGlLayer: TextGlLayer) : ThreadUtils.ReplaceThreadRunnable(threadName) {

    @WorkerThread
    override fun run() {
        // The whole load runs under this lock, so other code that takes it waits until
        // afterTextureUpdated has run.
        textGlLayer.loadPictureCacheTaskLock.withLock {
            try {
                if (textGlLayer.isSetupDone) {
                    val workerSafeTextDrawer = textGlLayer.textDrawer.workerSafe.update()
                    val realBounds = workerSafeTextDrawer.obtainRealRectWithBounds()

                    val (requestedBitmapWidth, requestedBitmapHeight) = textGlLayer.neededCacheSize

                    // Texture size is limited to 2048 pixels per side
                    val bitmapWidth = requestedBitmapWidth.clamp(1, 2048)
                    val bitmapHeight = requestedBitmapHeight.clamp(1, 2048)

                    if (bitmapWidth >= 1 && bitmapHeight >= 1) {
                        val glTexture = textGlLayer.glTexture
                        glTexture.setSize(bitmapWidth, bitmapHeight)
                        glTexture.lockCanvas()?.also { canvas ->
                            try {
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                                // Maps text-bounds units to bitmap pixels; for example, bounds 500
                                // wide drawn into a 1000-pixel-wide bitmap give an x scale of 2.
                                canvas.scale(
                                        bitmapWidth / realBounds.width(),
                                        bitmapHeight / realBounds.height())
                                textGlLayer.drawText(canvas, textGlLayer.settings.stickerConfig, workerSafeTextDrawer)
                            } finally {
                                // Unlocking in finally releases the canvas even if drawing the
                                // text throws.
                                glTexture.unlock()
                            }
                        }
                        // This is set after the size check even if lockCanvas returned null and
                        // nothing was drawn.
                        textGlLayer.isInitialTextureRendered = true
                    }
                    realBounds.recycle()
                }
            } finally {
                textGlLayer.isCacheLoading = false
                textGlLayer.afterTextureUpdated.invoke()
            }
        }
    }
}
