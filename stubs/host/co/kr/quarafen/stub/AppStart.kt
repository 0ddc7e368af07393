/*
 * The app's start on this machine: MainActivity under Robolectric against the stub store. It
 * prints the first screen's texts and the catalog's, and writes a PNG of each
 * (target/start.png, target/start-catalog.png).
 */
package co.kr.quarafen.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import co.kr.quarafen.app.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val activity = Host.launch().get()
        val root = activity.window.decorView
        capture(root, "start")
        activity.findViewById<View>(R.id.nav_catalog).performClick()
        Host.until { "데일리 리페어 세럼" in Host.texts(root) }
        Host.until { Host.views(root, ImageView::class.java).all { it.drawable != null } }
        capture(root, "start-catalog")
    }

    private fun capture(root: View, name: String) {
        println("== $name: " + Host.texts(root).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== wrote $file")
    }
}
