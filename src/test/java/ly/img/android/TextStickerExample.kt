/*
 * Shows the host's steps end to end. It initialises the SDK and sizes a state handler to an 800 x
 * 600 white image. Then it adds the text layer to a preview, moves, turns and tints the sticker,
 * and saves the finished frame as a PNG.
 */
package ly.img.android

import android.graphics.Bitmap
import android.graphics.Color
import ly.img.android.opengl.GlPreview
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The host's part: a text sticker on a blank image, written as a PNG. Run it with `mvn -B test -Dtest=TextStickerExample`.
 */
@RunWith(RobolectricTestRunner::class)
class TextStickerExample {

    @Test
    fun writeTextSticker() {
        // Must come first, as fonts are loaded through the application context.
        PESDK.init(RuntimeEnvironment.getApplication())
        val image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val stateHandler = StateHandler(image.width, image.height)
        val settings = TextLayerSettings(TextStickerConfig("Hello\nText Sticker", color = Color.BLACK))
        // Set before createLayer; without a handler the settings' events are dropped.
        settings.settingsHandler = stateHandler
        val layer = settings.createLayer()
        val preview = GlPreview(image)
        preview.addLayer(layer)

        // Centre at 0.4 x 800 = 320 and 0.3 x 600 = 180 px, with a text size of 0.08 x 800 = 64
        // px.
        settings.setPosition(0.4, 0.3, 0f, 0.08)
        settings.setStickerRotation(-15f)
        settings.setStickerTint(Color.rgb(0, 90, 200))
        // Waits until the first texture exists and no load is running or pending, so the saved
        // frame shows the final settings.
        waitFor { layer.isInitialTextureRendered && !layer.isCacheLoading && !layer.wantRefresh }
        preview.render()

        val file = File("target/text-sticker.png")
        file.outputStream().use { preview.frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath}")
    }
}
