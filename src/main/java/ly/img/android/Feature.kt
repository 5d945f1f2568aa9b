package ly.img.android

/**
 * The features that a licence can grant.
 */
enum class Feature {
    /**
     * SpriteLayerSettings.hasFeature passes these values to License.hasFeature.
     */
    TEXT
}
