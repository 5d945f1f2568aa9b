/*
 * Checks TextLayerSettings through the events it dispatches and the values it keeps. It covers
 * text size clamping with its width correction, flips and rotation, and the tint and ink colour
 * matrices. It also covers config and width events, a Parcel round trip and the licence check. One
 * listener records every event in order.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings.Event
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class TextLayerSettingsTest {
    private val events = ArrayList<String>()
    private val settings = TextLayerSettings(TextStickerConfig("Hello")).apply {
        settingsHandler = StateHandler(100, 100).apply { addListener { events.add(it) } }
    }

    /**
     * Applies the 4 x 5 matrix to a colour. Each output row is its first four entries times red,
     * green, blue and alpha, plus the fifth entry as an offset, rounded and clamped to 0..255; row
     * 3 gives alpha. In the identity matrix, row 0 is 1, 0, 0, 0, 0, so red passes unchanged.
     */
    private fun ColorMatrix.apply(color: Int): Int {
        val m = array
        val argb = floatArrayOf(Color.red(color).toFloat(), Color.green(color).toFloat(), Color.blue(color).toFloat(), Color.alpha(color).toFloat())
        val channel = { row: Int -> (0..3).sumOf { (m[row * 5 + it] * argb[it]).toDouble() }.plus(m[row * 5 + 4]).roundToInt().coerceIn(0, 255) }
        return Color.argb(channel(3), channel(0), channel(1), channel(2))
    }

    @Test
    fun setPositionClampsTextSizeAndCorrectsWidth() {
        // After width 0.4 is set, a text size of 3.0 clamps to the maximum and the width becomes
        // 0.2. No BOUNDING_BOX event comes with that correction.
        settings.stickerWidth = 0.4
        events.clear()
        settings.setPosition(0.2, 0.3, 10f, 3.0)
        assertEquals(TextLayerSettings.MAX_STICKER_SCALING, settings.stickerTextSize, 1e-9)
        assertEquals(0.2, settings.stickerWidth, 1e-9)
        assertEquals(listOf(Event.TEXT_SIZE, Event.POSITION, Event.PLACEMENT_INVALID), events)

        events.clear()
        // With an explicit width of 0.5, a size of 0.01 clamps to the minimum, the width becomes
        // 2.5 and BOUNDING_BOX is dispatched.
        settings.setPosition(0.6, 0.7, 20f, 0.01, 0.5)
        assertEquals(TextLayerSettings.MIN_STICKER_SCALING, settings.stickerTextSize, 1e-9)
        assertEquals(2.5, settings.stickerWidth, 1e-9)
        assertEquals(0.7, settings.stickerY, 1e-9)
        assertEquals(listOf(Event.TEXT_SIZE, Event.POSITION, Event.BOUNDING_BOX, Event.PLACEMENT_INVALID), events)

        events.clear()
        // Repeating the minimum size dispatches no TEXT_SIZE event.
        settings.setPosition(0.6, 0.7, 20f, TextLayerSettings.MIN_STICKER_SCALING)
        assertEquals(listOf(Event.POSITION, Event.PLACEMENT_INVALID), events)
    }

    @Test
    fun flipsToggleTheMirrorAndVerticalTurnsBy180() {
        // Rotation 270 plus the 180 of flipVertical wraps to 90, and flipVertical also toggles the
        // mirror back off.
        settings.setStickerRotation(270f)
        settings.flipHorizontal()
        assertTrue(settings.isHorizontalFlipped())
        settings.flipVertical()
        assertFalse(settings.isHorizontalFlipped())
        assertEquals(90f, settings.getStickerRotation())
        assertEquals(listOf(Event.POSITION, Event.PLACEMENT_INVALID, Event.FLIP_HORIZONTAL, Event.PLACEMENT_INVALID,
                Event.FLIP_VERTICAL, Event.PLACEMENT_INVALID), events)
    }

    @Test
    fun tintAndInkColourTheText() {
        // A red tint turns blue into red. Blue ink then maps white to blue and keeps black. Ink 0
        // gives back the identity matrix though the tint stays stored, and each of the three calls
        // dispatches one COLOR_FILTER.
        settings.setStickerTint(Color.RED)
        assertEquals(Color.RED, settings.getColorMatrix().apply(Color.BLUE))
        assertEquals(Color.RED, settings.tintColor)

        settings.setStickerInk(Color.BLUE)
        assertEquals(Color.BLUE, settings.getColorMatrix().apply(Color.WHITE))
        assertEquals(Color.BLACK, settings.getColorMatrix().apply(Color.BLACK))
        assertEquals(Color.BLUE, settings.inkColor)
        assertEquals(Color.RED, settings.tintColor)

        settings.setStickerInk(0)
        assertArrayEquals(ColorMatrix().array, settings.getColorMatrix().array, 0f)
        assertEquals(List(3) { Event.COLOR_FILTER }, events)
    }

    @Test
    fun configAndWidthDispatchTheirEvents() {
        // The config change dispatches only CONFIG, and the width change dispatches BOUNDING_BOX
        // plus PLACEMENT_INVALID.
        settings.stickerConfig = TextStickerConfig("Bye")
        settings.stickerWidth = 0.5
        assertEquals(listOf(Event.CONFIG, Event.BOUNDING_BOX, Event.PLACEMENT_INVALID), events)
    }

    @Test
    fun parcelRestoresPersistentValuesButNotTheColourMatrix() {
        settings.stickerConfig = TextStickerConfig("Two\nlines", color = Color.RED, backgroundColor = Color.BLUE)
        settings.setPosition(0.25, 0.75, 45f, 0.1, 0.6)
        settings.flipHorizontal()
        settings.setStickerInk(Color.GREEN)
        settings.setStickerTint(Color.YELLOW)

        val parcel = Parcel.obtain()
        settings.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = TextLayerSettings.CREATOR.createFromParcel(parcel)

        assertEquals("Two\nlines", restored.stickerConfig.text)
        assertEquals(Color.RED, restored.stickerConfig.color)
        assertEquals(Color.BLUE, restored.stickerConfig.backgroundColor)
        assertEquals(0.25, restored.stickerX, 0.0)
        assertEquals(0.75, restored.stickerY, 0.0)
        assertEquals(45f, restored.getStickerRotation())
        assertEquals(0.1, restored.stickerTextSize, 0.0)
        assertEquals(0.6, restored.stickerWidth, 0.0)
        assertTrue(restored.isHorizontalFlipped())
        assertTrue(restored.hasInitialPosition())
        assertEquals(Color.YELLOW, restored.tintColor)
        assertEquals(Color.GREEN, restored.inkColor)
        // The matrix comes back as identity even though both the ink and the tint colours are
        // restored.
        assertArrayEquals(ColorMatrix().array, restored.getColorMatrix().array, 0f)
    }

    @Test
    fun textIsNotAllowedWithoutLicence() {
        // Without a licence granting the text feature, this must be false.
        assertFalse(settings.isAllowedWithLicensed())
    }
}
