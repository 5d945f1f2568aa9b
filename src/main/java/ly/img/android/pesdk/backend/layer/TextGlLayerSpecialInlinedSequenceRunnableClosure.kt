/*
 * Sequenced worker task that loads the sticker config's external font off the main thread. It then
 * creates a main-thread runnable that refreshes the layer's texture, so the text is redrawn with
 * that font.
 */
package ly.img.android.pesdk.backend.layer

import android.support.annotation.MainThread
import android.support.annotation.WorkerThread

import ly.img.android.pesdk.utils.ThreadUtils

class TextGlLayerSpecialInlinedSequenceRunnableClosure(private val id: String,
                                                      threadName: String,
                                                      private val textGlLayer: TextGlLayer
) : ThreadUtils.SequencedThreadRunnable(threadName) {

    @WorkerThread
    override fun run() {
        textGlLayer.settings.stickerConfig.loadExternalFont()

        object : ThreadUtils.MainThreadRunnable() {
            @MainThread
            public override fun run() {
                textGlLayer.refreshTexture()
            }
        }()
    }
}
