/*
 * Stand-in for the OpenGL texture of a layer: a canvas draws into a back bitmap, which unlock() shows.
 */
package ly.img.android.opengl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class GlCanvasTexture {
    private var backBitmap: Bitmap? = null

    /**
     * The bitmap that the texture shows.
     */
    var bitmap: Bitmap? = null
        private set

    fun setSize(width: Int, height: Int) {
        if (backBitmap?.width != width || backBitmap?.height != height) {
            backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
    }

    fun lockCanvas(): Canvas? = backBitmap?.let { Canvas(it) }

    @Synchronized
    fun unlock() {
        backBitmap = bitmap.also { bitmap = backBitmap }
    }

    @Synchronized
    fun draw(canvas: Canvas, destination: RectF, paint: Paint) {
        bitmap?.let { canvas.drawBitmap(it, null, destination, paint) }
    }
}
