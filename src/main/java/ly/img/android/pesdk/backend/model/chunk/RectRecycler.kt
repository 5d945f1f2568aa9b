/*
 * Returns a fresh Rect on every call; nothing is pooled or reused.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

object RectRecycler {
    @JvmStatic
    fun obtain(): Rect = Rect()
}
