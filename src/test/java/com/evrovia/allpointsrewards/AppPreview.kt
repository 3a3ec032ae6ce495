/*
 * Runs the app from its launch intent under Robolectric and records the screen it ends on. The
 * stub servers start once before the test and stop after it. startFromLauncher builds each
 * activity and follows it while it finishes and starts another. It then prints the final screen's
 * texts through dump and draws its decor view into a PNG.
 */
package com.evrovia.allpointsrewards

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.LocalServers
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths

/**
 * The README's start command (mvn test -Dtest=AppPreview): starts the server replacements of stubs/ with
 * the data file given by -Dpreview.data (default stubs/server/data/default.json), then the app from its
 * launcher as a launcher would, follows the screens it opens, prints the visible text of the one it
 * settles on and saves it as target/preview/<Activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppPreview {

    companion object {
        @BeforeClass @JvmStatic
        fun startServers() {
            LocalServers.start(Paths.get(System.getProperty("preview.data", "stubs/server/data/default.json")))
        }

        @AfterClass @JvmStatic
        fun stopServers() = LocalServers.stop()
    }

    @Test
    fun startFromLauncher() {
        val app = RuntimeEnvironment.getApplication()
        // This is the intent a launcher would send; each turn of the loop replaces it with the
        // next started activity.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            println("start: ${intent.component!!.className}")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup runs the create, start and resume steps, and visible attaches the window so
            // the views are measured and have a size to draw.
            activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
            // An activity that stays open ends the loop. One that finishes without starting
            // another also ends it, because nextStartedActivity is then null.
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        val root = activity!!.window.decorView
        println("screen: ${activity.javaClass.name}")
        dump(root)
        // The size follows the configured qualifiers: 411 by 731 dp at the xhdpi factor of 2 gives
        // a bitmap of about 822 by 1462 pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode makes this draw real pixels rather than leaving the bitmap blank.
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("preview.dir", "target/preview"), "${activity.javaClass.simpleName}.png")
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath} (${root.width}x${root.height})")
    }

    private fun dump(view: View) {
        // A view that is not VISIBLE is skipped along with all its children, so only text a user
        // could see is printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i))
    }
}
