/*
 * Stand-in for the OpenGL preview: it draws each frame it is asked for into a bitmap of the image's size,
 * the image first, then each layer added to it.
 */
package ly.img.android.opengl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

class GlPreview(private val image: Bitmap) {

    interface Layer {
        fun onAttached(preview: GlPreview)

        fun onDrawFrame(canvas: Canvas)
    }

    private val layers = ArrayList<Layer>()

    val frame: Bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)

    fun addLayer(layer: Layer) {
        layers.add(layer)
        layer.onAttached(this)
    }

    fun render() {
        frame.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(frame)
        canvas.drawBitmap(image, 0f, 0f, null)
        layers.forEach { it.onDrawFrame(canvas) }
    }
}
