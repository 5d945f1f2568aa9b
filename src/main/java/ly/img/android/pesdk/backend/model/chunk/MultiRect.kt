package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/**
 * A [RectF] taken from and given back to a small pool.
 */
class MultiRect private constructor() : RectF() {

    /**
     * The height; setting it keeps the top and moves the bottom.
     */
    var height: Float
        get() = height()
        set(value) {
            // Only bottom moves. A negative value makes the rect inverted.
            bottom = top + value
        }

    fun recycle() {
        synchronized(pool) {
            // At most 32 rects are kept. Extra ones are left for the garbage collector.
            if (pool.size < POOL_SIZE) pool.add(this)
        }
    }

    companion object {
        private const val POOL_SIZE = 32
        private val pool = ArrayList<MultiRect>()

        @JvmStatic
        fun obtain(): MultiRect = synchronized(pool) { pool.removeLastOrNull() }?.apply { setEmpty() } ?: MultiRect()
    }
}
