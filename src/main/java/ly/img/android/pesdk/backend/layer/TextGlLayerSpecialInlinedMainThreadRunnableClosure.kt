/*
 * Main-thread task that draws the text layer and then refreshes its texture once if the layer
 * asked for it.
 */
package ly.img.android.pesdk.backend.layer

import android.support.annotation.MainThread

import ly.img.android.pesdk.utils.ThreadUtils

class TextGlLayerSpecialInlinedMainThreadRunnableClosure(private val textGlLayer: TextGlLayer) : ThreadUtils.MainThreadRunnable() {

    @MainThread
    override fun run() {
        textGlLayer.render()
        if (textGlLayer.wantRefresh) {
            // The flag is cleared before refreshing, so one request leads to one refresh.
            textGlLayer.wantRefresh = false
            textGlLayer.refreshTexture()
        }
    }
}
