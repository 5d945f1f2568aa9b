package ly.img.android.pesdk.annotations

/**
 * Marks an object that holds the names of the events a settings class dispatches.
 */
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents
