/*
 * Base of the layer settings. Subclasses declare their fields through value(), which keeps each
 * persistent one in a list. writeToParcel writes that list's values in order. The Parcel
 * constructor reads them back as an iterator that later value() calls consume one by one, so the
 * declaration order fixes the Parcel layout. Setting a value can dispatch an event to the
 * listeners of settingsHandler.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.ColorMatrix
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.License
import ly.img.android.opengl.GlPreview
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The settings of a layer that is placed on the image. Its persistent values go through a Parcel in declaration order.
 */
abstract class SpriteLayerSettings : Parcelable {
    private val persistentValues = ArrayList<Value<*>>()
    private val restoredValues: Iterator<Any?>?

    /**
     * The [StateHandler] that these settings belong to, set by the host that adds the layer.
     */
    var settingsHandler: StateHandler? = null

    constructor() {
        restoredValues = null
    }

    constructor(parcel: Parcel) {
        // This runs before any subclass field initialiser calls value(), because a Kotlin
        // superclass constructor runs first.
        restoredValues = parcel.readArrayList(SpriteLayerSettings::class.java.classLoader)!!.iterator()
    }

    /**
     * A settings value; setting it dispatches [callOnChange] when one is given.
     */
    protected fun <T> value(
            initValue: T,
            revertStrategy: RevertStrategy = RevertStrategy.REFERENCE_REVERT,
            callOnChange: String? = null,
            persistent: Boolean = true
    ): ReadWriteProperty<Any?, T> {
        // Example: with a = value(1), b = value("x", persistent = false) and c = value(2.0), the
        // Parcel holds [1, 2.0]. On restore, a and c take the next items and b keeps "x".
        // Declaring more persistent values than were written makes next() throw
        // NoSuchElementException.
        @Suppress("UNCHECKED_CAST")
        val value = Value(if (persistent && restoredValues != null) restoredValues.next() as T else initValue, callOnChange)
        if (persistent) persistentValues.add(value)
        return value
    }

    private inner class Value<T>(var value: T, private val callOnChange: String?) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        /**
         * Every set dispatches the event, even when the value is unchanged.
         */
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            callOnChange?.let { dispatchEvent(it) }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only persistent values are written, so non-persistent ones start from their initial
        // value after a restore.
        dest.writeList(persistentValues.map { it.value })
    }

    override fun describeContents(): Int = 0

    /**
     * Without a settingsHandler, the event is dropped.
     */
    fun dispatchEvent(event: String) {
        settingsHandler?.dispatchEvent(event)
    }

    fun hasFeature(feature: Feature): Boolean = License.hasFeature(feature)

    abstract fun layerCanvasMode(): Int

    abstract fun flipHorizontal(): SpriteLayerSettings

    abstract fun flipVertical(): SpriteLayerSettings

    abstract fun setStickerRotation(stickerRotation: Float): SpriteLayerSettings

    abstract fun setPosition(x: Double, y: Double, angle: Float, textSize: Double): SpriteLayerSettings

    abstract fun createLayer(): GlPreview.Layer

    abstract fun getLayerToolId(): String

    abstract fun isSingleton(): Boolean

    abstract fun setColorMatrix(filter: ColorMatrix?): SpriteLayerSettings

    abstract fun getColorMatrix(): ColorMatrix

    abstract fun hasNonDefaults(): Boolean

    abstract fun getScaleDownFactor(): Float

    abstract fun isAllowedWithLicensed(): Boolean
}
