package ly.img.android.pesdk.backend.model.constant

/**
 * How a settings value is restored when a state is reverted.
 */
enum class RevertStrategy {
    /**
     * SpriteLayerSettings.value uses this strategy as its default.
     */
    REFERENCE_REVERT,
    CLONE_REVERT
}
