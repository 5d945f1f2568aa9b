/*
 * Limits a Double or Int to min..max; if min exceeds max, min wins.
 */
package ly.img.android.pesdk.utils

object MathUtils {
    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double): Double = Math.max(min, Math.min(max, value))
}

fun Int.clamp(min: Int, max: Int): Int = Math.max(min, Math.min(max, this))
