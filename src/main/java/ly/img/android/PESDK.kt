package ly.img.android

import android.content.Context

/**
 * The start of the SDK: call [init] once, before any asset is loaded.
 */
object PESDK {
    /**
     * The application context, with which fonts and external assets are loaded.
     */
    @JvmStatic
    lateinit var appContext: Context
        /**
         * Reading this before init throws UninitializedPropertyAccessException.
         */
        private set

    @JvmStatic
    fun init(context: Context) {
        // The application context is kept rather than the one passed in, so no Activity is held.
        appContext = context.applicationContext
    }
}
