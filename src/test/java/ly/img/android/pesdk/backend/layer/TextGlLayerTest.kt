/*
 * Runs TextGlLayer against a 400 x 200 white image and checks the frame and the texture. Text must
 * appear around the centre, and the texture must match the needed size but stop at 2048 pixels a
 * side. A text size change during a load must end with the new size, a tint must show at once, and
 * a content Uri font must end up cached and used.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import ly.img.android.PESDK
import ly.img.android.monoFontBytes
import ly.img.android.monoFontFile
import ly.img.android.opengl.GlPreview
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.ceil

@RunWith(RobolectricTestRunner::class)
class TextGlLayerTest {
    private val image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    private val preview = GlPreview(image)

    /**
     * configure runs before createLayer, so the layer starts from the configured values; each
     * layer gets its own state handler sized to the image.
     */
    private fun addLayer(config: TextStickerConfig, configure: TextLayerSettings.() -> Unit = {}): TextGlLayer {
        val settings = TextLayerSettings(config).apply { settingsHandler = StateHandler(image.width, image.height) }
        settings.configure()
        return settings.createLayer().also { preview.addLayer(it) }
    }

    /**
     * Opaque and with a red channel under 100, which matches black text but not the white
     * background.
     */
    private val isDark = { pixel: Int -> Color.alpha(pixel) == 255 && Color.red(pixel) < 100 }

    /**
     * Null until the layer has a texture bitmap.
     */
    private val TextGlLayer.textureSize get() = glTexture.bitmap?.let { Pair(it.width, it.height) }

    /** The frame's pixels around the text's centre (200, 100) that match. */
    private fun pixelsAroundText(match: (Int) -> Boolean) =
            (150 until 250).sumOf { x -> (80 until 120).count { y -> match(preview.frame.getPixel(x, y)) } }

    @Before
    fun setUp() {
        PESDK.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun addedLayerDrawsItsTextIntoTheFrame() {
        val layer = addLayer(TextStickerConfig("Hello\nWorld", color = Color.BLACK))
        // Once text shows, the texture must match neededCacheSize, and a corner far from the text
        // must stay white.
        waitFor { pixelsAroundText(isDark) > 0 }
        assertEquals(layer.neededCacheSize, layer.textureSize)
        assertEquals(Color.WHITE, preview.frame.getPixel(5, 5))
    }

    @Test
    fun textureIsClampedTo2048PerSide() {
        // A width of 6.0 times the 400-px image asks for 2400 px; the texture keeps the needed
        // height, but its width stops at 2048.
        val layer = addLayer(TextStickerConfig("Wide")) { stickerWidth = 6.0 }
        waitFor { layer.isInitialTextureRendered }
        assertEquals(2400, layer.neededCacheSize.first)
        assertEquals(Pair(2048, layer.neededCacheSize.second), layer.textureSize)
    }

    @Test
    fun textSizeChangedWhileDrawingEndsWithTextureForNewSize() {
        val layer = addLayer(TextStickerConfig("Hello"))
        waitFor { layer.isInitialTextureRendered }
        val oldSize = layer.textureSize
        // The lock is held across both requests. The test expects the text size change to find a
        // load still running and set wantRefresh instead of queuing another.
        layer.loadPictureCacheTaskLock.lock()
        try {
            layer.refreshTexture()
            layer.settings.setPosition(0.5, 0.5, 0f, 0.1)
            assertTrue(layer.wantRefresh)
        } finally {
            layer.loadPictureCacheTaskLock.unlock()
        }
        // After release, the pending refresh must run, leaving a texture sized for the new text
        // rather than the old.
        waitFor { !layer.wantRefresh && !layer.isCacheLoading }
        assertNotEquals(oldSize, layer.textureSize)
        assertEquals(layer.neededCacheSize, layer.textureSize)
    }

    @Test
    fun tintColoursTheTextInTheFrame() {
        val layer = addLayer(TextStickerConfig("Hello", color = Color.BLACK))
        waitFor { pixelsAroundText(isDark) > 0 }
        val isRed = { pixel: Int -> Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60 }
        assertEquals(0, pixelsAroundText(isRed))
        // Checked without waiting, since COLOR_FILTER only re-renders the frame with the new
        // colour matrix.
        layer.settings.setStickerTint(Color.RED)
        assertTrue(pixelsAroundText(isRed) > 0)
    }

    @Test
    fun contentUriFontIsCachedAndDrawn() {
        val uri = Uri.parse("content://fonts/layer")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, monoFontBytes().inputStream())
        val font = FontAsset("mono", uri)
        val layer = addLayer(TextStickerConfig("iiii", font = font))
        // The test expects the default text size to give 20 px on the 400-px image; matching this
        // width shows that the Uri font was drawn.
        val monoWidth = ceil(DrawableFont(Typeface.createFromFile(monoFontFile())).widthOf("iiii", 20f)).toInt()
        waitFor { layer.textureSize?.first == monoWidth }
        assertTrue(font.isLocalAsset)
    }
}
