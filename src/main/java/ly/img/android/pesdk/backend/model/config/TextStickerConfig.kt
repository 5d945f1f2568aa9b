/*
 * Holds the text, alignment, font and colours of a text sticker, and passes them between
 * components through a Parcel.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Color
import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.WorkerThread

/**
 * The content and style of a text sticker.
 */
class TextStickerConfig @JvmOverloads constructor(
        val text: String,
        val align: Paint.Align = Paint.Align.LEFT,
        val font: FontAsset = FontAsset.SYSTEM_FONT,
        val color: Int = Color.WHITE,
        val backgroundColor: Int = Color.TRANSPARENT
) : Parcelable {

    /**
     * Caches a font that is loaded by Uri as a local file.
     */
    @WorkerThread
    fun loadExternalFont() {
        // Runs on a worker thread; caching turns a font given by a content Uri into a local file,
        // as the font tests check.
        font.cacheExternalAsset()
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The alignment travels as
     * its enum name, so an unknown name makes valueOf throw.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            Paint.Align.valueOf(parcel.readString()!!),
            parcel.readParcelable(FontAsset::class.java.classLoader)!!,
            parcel.readInt(),
            parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeString(align.name)
        dest.writeParcelable(font, flags)
        dest.writeInt(color)
        dest.writeInt(backgroundColor)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextStickerConfig> = object : Parcelable.Creator<TextStickerConfig> {
            override fun createFromParcel(source: Parcel): TextStickerConfig = TextStickerConfig(source)

            override fun newArray(size: Int): Array<TextStickerConfig?> = arrayOfNulls(size)
        }
    }
}
