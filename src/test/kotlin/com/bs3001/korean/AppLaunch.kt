package com.bs3001.korean

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

// The program's start, kept out of the default test run: MainActivity in Robolectric against the in-process server
// replacement; prints the text on the screen and writes target/screenshot.png. Run: mvn test -Dtest=AppLaunch
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch : AppTest() {
    @Test
    fun start() {
        val activity = launch()
        println(activity.screenText())
        val screen = activity.window.decorView
        // Exact measure and layout at 720×1280 give the view a size. Unlaid-out views draw
        // nothing.
        screen.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY))
        screen.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
