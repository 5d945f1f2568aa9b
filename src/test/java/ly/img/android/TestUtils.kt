package ly.img.android

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Idles the main looper until [condition] holds, for ten seconds at most.
 */
fun waitFor(condition: () -> Boolean) {
    // 1000 rounds × 10 ms is about ten seconds. Idling runs the tasks posted to the paused main
    // looper.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * A real font from the test classpath.
 */
fun monoFontBytes(): ByteArray = PESDK::class.java.classLoader!!.getResourceAsStream("fonts/DroidSansMono.ttf")!!.use { it.readBytes() }

/**
 * A new temp file each call, so tests never share one.
 */
fun monoFontFile(): File = File.createTempFile("mono", ".ttf").apply { writeBytes(monoFontBytes()) }
