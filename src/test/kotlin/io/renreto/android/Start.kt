package io.renreto.android

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app as Android does: the activity that the manifest names as launcher is created with
 * Robolectric, and the screen its setContent gives is rendered to target/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Installed when the resource apk was built, as the version pane's build time shows.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).lastUpdateTime =
            File("target/app.ap_").lastModified()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out ComponentActivity>
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        // 1080 × 2160 px at density 2.625 is about 411 × 823 dp.
        val scene = ImageComposeScene(1080, 2160, Density(2.625f)) { activity.content!!() }
        // Frames at 0 to 0.9 s let effects and animations run before the frame at 1 s is kept.
        repeat(10) { scene.render(it * 100_000_000L) }
        val png = scene.render(1_000_000_000L).encodeToData(EncodedImageFormat.PNG)!!.bytes
        val file = File("target/launcher.png").absoluteFile
        file.writeBytes(png)
        println(file.path)
    }
}

/**
 * Runs the test without a build tool; the exit code is 1 on any failure.
 */
fun main() {
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
