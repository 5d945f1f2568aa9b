/*
 * Main-thread task whose only job is telling the text layer to load its bitmap cache.
 */
package ly.img.android.pesdk.backend.layer

import android.support.annotation.MainThread

import ly.img.android.pesdk.utils.ThreadUtils

class TextGlLayerSpecialInlinedMainThreadRunnableClosure2(private val textGlLayer: TextGlLayer) : ThreadUtils.MainThreadRunnable() {

    @MainThread
    override fun run() {
        textGlLayer.loadBitmapCache()
    }
}
