package com.taltator.flitrack.vts

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this machine (`mvn -B -q test -Pstart`): Robolectric is the host. It opens the
 * screen as the vehicle list does, for a signed-in user whose server is the stand-in on this
 * machine, lets it run for a few timer periods and saves what it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {

    @Test
    fun start() {
        val support = TestSupport()
        try {
            val activity = support.open().get()
            // 35 seconds of timer time let several polls arrive before the capture.
            support.advance(35)
            val view = activity.window.decorView
            // NATIVE graphics mode makes this draw produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshot.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        } finally {
            // Closing restores the schedulers and stops the server even when the capture fails.
            support.close()
        }
    }
}
