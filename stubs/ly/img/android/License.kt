/*
 * Stand-in for the SDK's licence check. No licence can be verified here, so it grants no feature.
 */
package ly.img.android

object License {
    fun hasFeature(feature: Feature): Boolean = false
}
