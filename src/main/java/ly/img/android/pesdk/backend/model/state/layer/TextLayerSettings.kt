package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.utils.MathUtils

/**
 * With this layer settings you are able to set text stickers and define its position, transformation and style
 */
open class TextLayerSettings : SpriteLayerSettings {

    /**
     * Stored in degrees and not normalized, so any float is kept as given.
     */
    private var stickerRotationValue: Float
            by value(0f)
    private var stickerXValue: Double
            by value(0.5)
    private var stickerYValue: Double
            by value(0.5)
    private var stickerTextSizeValue: Double
            by value(0.05)
    /**
     * A negative width is kept negative by the rescaling in setPosition, e.g. -1.0 times 0.75
     * gives -0.75.
     */
    private var stickerWidthValue: Double
            by value(-1.0)
    private var horizontalMirrored: Boolean
            by value(false)
    private var stickerConfigValue: TextStickerConfig?
            by value<TextStickerConfig?>(
                    null,
                    revertStrategy = RevertStrategy.CLONE_REVERT,
                    callOnChange = Event.CONFIG
            )
    private var colorMatrixValue: ColorMatrix?
            by value<ColorMatrix?>(
                    null,
                    persistent = false
            )
    private var tintColorValue: Int
            by value(0)
    private var inkColorValue: Int
            by value(0)
    /**
     * Plain field, not delegated like the others, so it takes no part in revert; the parcel
     * constructor resets it to false.
     */
    private var inEditModeValue: Boolean = false

    private var hasInitialPosition: Boolean by value(false)

    /**
     * A text sticker with the given image source.
     */
    var stickerConfig: TextStickerConfig
        set(value) {
            // The getter force-unwraps this value, so it has to be assigned before first read;
            // both constructors assume it is set.
            stickerConfigValue = value
        }
        get() = stickerConfigValue!!

    /**
     * Returns the x position of the text sticker
     */
    open val stickerX: Double
        get() = stickerXValue

    /**
     * Returns the y position of the text sticker
     */
    open val stickerY: Double
        get() = stickerYValue

    /**
     * The color used for tinting the text. By default the text is tinted corresponding to the chosen background color.
     * This can get overridden by given values by tintColor. If tintColor is set to 0 no tint will be added.
     */
    open val tintColor: Int
        get() = tintColorValue

    /**
     * The color used for tinting the text. By default the text is tinted corresponding to the chosen text color.
     * This can get overridden by given values by inkColor. If inkColor is set to 0 no ink color will be added.
     */
    open val inkColor: Int
        get() = inkColorValue

    /**
     * The current text size multiplier
     */
    val stickerTextSize: Double
        get() = MathUtils.clamp(stickerTextSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)

    /**
     * The maximum width of the text box.
     */
    var stickerWidth: Double
        get() = stickerWidthValue
        set(value) {
            this.stickerWidthValue = value
            dispatchEvent(Event.BOUNDING_BOX)
            dispatchEvent(Event.PLACEMENT_INVALID)
        }

    /**
     * Creates a new LayerSettings with the given [TextStickerConfig]
     *
     * @param stickerConfig the config to use initially
     */
    constructor(stickerConfig: TextStickerConfig) : super() {
        this.stickerConfig = stickerConfig
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "TextLayerSettings"
        /**
         * Will be called when the state has been reverted by undo
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        /**
         * Will be called when the config has updated.
         */
        const val CONFIG = "$CLASS.CONFIG"

        /**
         * Called when text changes position.
         */
        const val POSITION = "$CLASS.POSITION"

        /**
         * Called when text changes size.
         */
        const val TEXT_SIZE = "$CLASS.TEXT_SIZE"

        /**
         * Called when ui edit mode changed
         */
        const val EDIT_MODE: String = "$CLASS.EDIT_MODE"

        /**
         * Called when text changes color.
         */
        const val COLOR_FILTER = "$CLASS.COLOR_FILTER"

        /**
         * Called when vertical mirror changes
         */
        const val FLIP_VERTICAL = "$CLASS.FLIP_VERTICAL"

        /**
         * Called when the horizontal mirror state changes
         */
        const val FLIP_HORIZONTAL = "$CLASS.FLIP_HORIZONTAL"

        /**
         * Called if something happens which invalids the placement of the text
         * and the ui might want to update the text to fit on screen again
         */
        const val PLACEMENT_INVALID = "$CLASS.PLACEMENT_INVALID"

        /**
         * Will be called when the text box has changed.
         */
        const val BOUNDING_BOX = "$CLASS.BOUNDING_BOX"
    }

    /**
     * Returns, if this is horizontal flipped
     *
     * @return true if horizontal flipped
     */
    open fun isHorizontalFlipped(): Boolean {
        return horizontalMirrored
    }

    /**
     * {@inheritDoc}
     */
    override fun layerCanvasMode(): Int {
        return 12
    }

    /**
     * Toggles the horizontal mirror state of the text.
     */
    override fun flipHorizontal(): TextLayerSettings {
        horizontalMirrored = !isHorizontalFlipped()
        dispatchEvent(Event.FLIP_HORIZONTAL)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    /**
     * Flips the text vertical by rotating it by 180 degrees and toggling the horizontal mirror state
     * (This simulates a real vertical flip for our renderer).
     */
    override fun flipVertical(): TextLayerSettings {
        // Kotlin % keeps the sign of the dividend, so the result stays in (-360, 360); for example
        // -90 becomes 90, and -270 becomes -90.
        stickerRotationValue = (stickerRotationValue + 180) % 360
        horizontalMirrored = !isHorizontalFlipped()
        dispatchEvent(Event.FLIP_VERTICAL)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    /**
     * Sets the ink color. This color will be used like a background color.
     * Starts the text alphaMask greyscale and then colors it with this [color]
     *
     * @param color the new ink color to set
     */
    open fun setStickerInk(color: Int) {
        // Ink and tint share the single color matrix, so the last call wins, and passing 0 to
        // either clears the matrix set by the other.
        inkColorValue = color
        if (color == 0) {
            setColorMatrix(null)
        } else {
            // Greyscale first, then each channel is scaled by the color; for example ink (255,
            // 128, 0) maps grey level g to (g, g*0.502, 0).
            val rst = ColorMatrix()
            rst.setSaturation(0f)
            rst.postConcat(ColorMatrix(floatArrayOf(
                    Color.red(color) / 255f, 0f, 0f, 0f, 0f,
                    0f, Color.green(color) / 255f, 0f, 0f, 0f,
                    0f, 0f, Color.blue(color) / 255f, 0f, 0f,
                    0f, 0f, 0f, Color.alpha(color) / 255f, 0f
            )))
            setColorMatrix(rst)
        }
    }

    /**
     * Sets the tint color. The color will only tint the text and not apply it as background color.
     * A base white text will be tinted with this [color]
     *
     * @param color the new color to set
     */
    open fun setStickerTint(color: Int) {
        tintColorValue = color
        if (color == 0) {
            setColorMatrix(null)
        } else {
            // ColorMatrix offsets use the 0..255 range, so channels are taken raw; these rows
            // ignore the source RGB and output the tint color, with only alpha scaled by the tint
            // alpha.
            val red = Color.red(color).toFloat()
            val green = Color.green(color).toFloat()
            val blue = Color.blue(color).toFloat()
            val alpha = Color.alpha(color) / 255f
            val rst = ColorMatrix()
            rst.setSaturation(0f)
            rst.postConcat(ColorMatrix(floatArrayOf(
                    0f, 0f, 0f, 0f, red,
                    0f, 0f, 0f, 0f, green,
                    0f, 0f, 0f, 0f, blue,
                    0f, 0f, 0f, alpha, 0f
            )))
            setColorMatrix(rst)
        }
    }

    fun hasInitialPosition(): Boolean = hasInitialPosition

    /**
     * Gets the rotation of the text sticker in degree.
     *
     * @return the rotation of the text sticker in degree.
     */
    open fun getStickerRotation(): Float = stickerRotationValue

    /**
     * Sets the rotation of the text sticker in degree.
     *
     * @param stickerRotation the rotation of the text sticker in degree.
     * @return this for chaining
     */
    override fun setStickerRotation(stickerRotation: Float): TextLayerSettings {
        stickerRotationValue = stickerRotation
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    /**
     * Set position of text sticker by its values.
     *
     * @param x          X Transformation
     * @param y          Y Transformation
     * @param angle      Rotation
     * @param textSize   current size of text (scale)
     */
    override fun setPosition(x: Double, y: Double, angle: Float, textSize: Double): TextLayerSettings {
        hasInitialPosition = true
        stickerXValue = x
        stickerYValue = y
        stickerRotationValue = angle

        // Compared against the requested size, not the clamped one, so a request outside the
        // limits clamps and fires TEXT_SIZE on every call.
        if (stickerTextSizeValue != textSize) {
            stickerTextSizeValue = MathUtils.clamp(textSize, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
            dispatchEvent(Event.TEXT_SIZE)
        }

        // Shrinks the width by the amount the size was clamped; for example textSize 2.0 clamped
        // to 1.5 gives 0.75, so width 400 becomes 300. When nothing is clamped, the ratio is 1.
        val limitCorrectionRatio = stickerTextSizeValue / textSize
        stickerWidthValue *= limitCorrectionRatio
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)

        return this
    }

    /**
     * Set position of text sticker by its values.
     *
     * @param x            X Transformation
     * @param y            Y Transformation
     * @param angle        Rotation
     * @param textSize     current size of text (scale)
     * @param stickerWidth current stickerWidth
     */
    fun setPosition(x: Double, y: Double, angle: Float, textSize: Double, stickerWidth: Double): TextLayerSettings {
        hasInitialPosition = true
        stickerXValue = x
        stickerYValue = y
        stickerRotationValue = angle

        if (stickerTextSizeValue != textSize) {
            stickerTextSizeValue = MathUtils.clamp(textSize, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
            dispatchEvent(Event.TEXT_SIZE)
        }

        val limitCorrectionRatio = stickerTextSizeValue / textSize
        // Same correction, applied to the passed width instead of the stored one; BOUNDING_BOX
        // fires because the width is replaced.
        stickerWidthValue = stickerWidth * limitCorrectionRatio
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.BOUNDING_BOX)
        dispatchEvent(Event.PLACEMENT_INVALID)

        return this
    }

    fun refreshConfig() {
        dispatchEvent(Event.CONFIG)
    }

    /**
     * Throws if these settings are not yet attached to a settings handler.
     */
    override fun createLayer(): TextGlLayer = TextGlLayer(settingsHandler!!, this)

    override fun getLayerToolId(): String {
        return "imgly_tool_text_options"
    }

    /**
     * Several text layers may exist at once.
     */
    override fun isSingleton(): Boolean = false

    companion object {
        /**
         * Mutable and read at every clamp, so changing them affects existing layers on their next
         * read or setPosition.
         */
        @JvmField
        var MIN_STICKER_SCALING = 0.05
        @JvmField
        var MAX_STICKER_SCALING = 1.5

        @JvmField
        val CREATOR: Parcelable.Creator<TextLayerSettings> = object : Parcelable.Creator<TextLayerSettings> {
            override fun createFromParcel(source: Parcel): TextLayerSettings {
                return TextLayerSettings(source)
            }

            override fun newArray(size: Int): Array<TextLayerSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun setColorMatrix(filter: ColorMatrix?): TextLayerSettings {
        colorMatrixValue = filter
        dispatchEvent(Event.COLOR_FILTER)
        return this
    }

    override fun getColorMatrix(): ColorMatrix {
        // Lazily stores an identity matrix, so later calls return the same instance until
        // setColorMatrix replaces it.
        if (colorMatrixValue == null) {
            colorMatrixValue = ColorMatrix()
        }
        return colorMatrixValue!!
    }

    override fun hasNonDefaults(): Boolean = true

    override fun getScaleDownFactor() = 1.0f

    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.TEXT)

    protected constructor(parcel: Parcel) : super(parcel) {
        inEditModeValue = false
    }
}
