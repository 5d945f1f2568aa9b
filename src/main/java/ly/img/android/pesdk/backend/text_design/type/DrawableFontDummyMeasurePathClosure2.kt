package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Path

object DrawableFontDummyMeasurePathClosure2 : () -> Path {
    override fun invoke(): Path = Path()
}
