/*
 * Checks font loading with a monospace font from the test resources. A font file and a content Uri
 * must both give the same text width as that font loaded directly. A missing file must fall back
 * to the default typeface, and a FontAsset must survive a Parcel. DrawableFont's measuring and
 * letter-spacing helpers are checked as well.
 */
package ly.img.android.pesdk.backend

import android.graphics.Typeface
import android.net.Uri
import android.os.Parcel
import android.text.Spanned
import android.text.style.ScaleXSpan
import ly.img.android.PESDK
import ly.img.android.monoFontBytes
import ly.img.android.monoFontFile
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FontTest {
    /**
     * Narrow letters, whose width at 40 px differs by more than half a pixel between the monospace
     * and the default font, as the first test asserts.
     */
    private val text = "iiii"
    /**
     * Reference width taken from the font file itself, without going through FontAsset.
     */
    private val monoWidth by lazy { DrawableFont(Typeface.createFromFile(monoFontFile())).widthOf(text, 40f) }

    private fun widthWith(font: FontAsset) = DrawableFont(font).widthOf(text, 40f)

    /**
     * Registers the font bytes with Robolectric's content resolver under a Uri of the given name.
     */
    private fun contentUri(name: String): Uri {
        val uri = Uri.parse("content://fonts/$name")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, monoFontBytes().inputStream())
        return uri
    }

    @Before
    fun setUp() {
        PESDK.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun fileFontIsLoadedAndMissingFileFallsBackToDefault() {
        // Makes sure the two fonts really differ; otherwise the width checks below would prove
        // nothing.
        assertNotEquals(DrawableFont(Typeface.DEFAULT).widthOf(text, 40f), monoWidth, 0.5f)
        assertEquals(monoWidth, widthWith(FontAsset("mono", monoFontFile())), 0.01f)
        assertSame(Typeface.DEFAULT, FontAsset("missing", File("/missing.ttf")).typeface)
    }

    @Test
    fun contentUriFontIsCachedAsLocalFile() {
        val font = FontAsset("mono", contentUri("cached"))
        // A content Uri font is not local until cacheExternalAsset succeeds.
        assertFalse(font.isLocalAsset)
        assertTrue(font.cacheExternalAsset())
        assertTrue(font.isLocalAsset)
        assertEquals(monoWidth, widthWith(font), 0.01f)

        val preloaded = FontAsset("mono", contentUri("preloaded"))
        // Asking an uncached font for its typeface gives the default at once. The test then only
        // waits, expecting the font to become local without another call.
        assertSame(Typeface.DEFAULT, preloaded.typeface)
        waitFor { preloaded.isLocalAsset }
        assertEquals(monoWidth, widthWith(preloaded), 0.01f)
    }

    @Test
    fun fontAssetGoesThroughParcel() {
        val parcel = Parcel.obtain()
        FontAsset("mono", monoFontFile()).writeToParcel(parcel, 0)
        // Rewinds the Parcel so the read starts at the first written value.
        parcel.setDataPosition(0)
        val restored = FontAsset.CREATOR.createFromParcel(parcel)
        assertEquals("mono", restored.id)
        assertEquals(monoWidth, widthWith(restored), 0.01f)
    }

    @Test
    fun drawableFontMeasures() {
        val font = DrawableFont(Typeface.DEFAULT)
        assertTrue(font.widthOf("abcd", 40f) > font.widthOf("ab", 40f))
        assertTrue(font.boundsOf("abcd", 40f).width() > font.boundsOf("ab", 40f).width())
        // A line spacing of 2 doubles the height of a one-line text.
        assertEquals(2 * font.boundsOf("ab", 40f).height(), font.boundsOf("ab", 40f, lineSpacing = 2f).height(), 0.01f)

        // Spacing puts a no-break space between letters, each carrying a ScaleXSpan of 0.5 at
        // indices 1 and 3.
        val spaced = DrawableFont.letterSpaceSpanable("abc", 0.5f)
        assertEquals("a\u00A0b\u00A0c", spaced.toString())
        for (index in listOf(1, 3)) {
            val span = spaced.getSpans(index, index + 1, ScaleXSpan::class.java).single()
            assertEquals(0.5f, span.scaleX)
            assertEquals(index, spaced.getSpanStart(span))
            assertEquals(Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, spaced.getSpanFlags(span))
        }
    }
}
