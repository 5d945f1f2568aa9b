package ly.img.android.pesdk.utils

import android.graphics.Typeface
import ly.img.android.PESDK
import java.io.File

object TypefaceLoader {

    /**
     * Loads a font from the app's assets, or gives null when it can't be loaded.
     */
    @JvmStatic
    fun getTypeface(assetPath: String): Typeface? = try {
        // Needs PESDK.init first. A missing or unreadable asset throws a RuntimeException, which
        // becomes null here.
        Typeface.createFromAsset(PESDK.appContext.assets, assetPath)
    } catch (e: RuntimeException) {
        null
    }

    /**
     * Loads a font from a file, or gives null when it can't be loaded.
     */
    @JvmStatic
    fun getTypeface(file: File): Typeface? = try {
        Typeface.createFromFile(file)
    } catch (e: RuntimeException) {
        null
    }
}
