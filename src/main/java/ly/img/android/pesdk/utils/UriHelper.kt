package ly.img.android.pesdk.utils

import android.net.Uri
import ly.img.android.PESDK
import java.io.File
import java.net.URL

object UriHelper {
    private const val ASSET_PATH = "/android_asset/"

    @JvmStatic
    fun isFileResource(uri: Uri): Boolean = uri.scheme == "file"

    @JvmStatic
    fun isAssetResource(uri: Uri): Boolean = isFileResource(uri) && uri.path?.startsWith(ASSET_PATH) == true

    /**
     * The path inside the app's assets of a file:///android_asset/… Uri.
     */
    @JvmStatic
    fun getAssetResourcePath(uri: Uri): String = uri.path!!.substring(ASSET_PATH.length)

    /**
     * Copies the content of the Uri into a new file in the app's cache folder.
     */
    @JvmStatic
    fun copyAsFile(uri: Uri): File {
        val context = PESDK.appContext
        // Every call makes a new file, which nothing here deletes. A null suffix gives ".tmp".
        val file = File.createTempFile("imgly_", null, context.cacheDir)
        val input = if (uri.scheme == "http" || uri.scheme == "https") {
            URL(uri.toString()).openStream()
        } else {
            // A null stream from the resolver throws NullPointerException here.
            context.contentResolver.openInputStream(uri)!!
        }
        // Both streams are closed even when the copy fails. A failed copy leaves a partial file.
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }
}
