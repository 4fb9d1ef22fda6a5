package io.renreto.android

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import com.clj.fastble.Wristband
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opening a dashboard the way the device list does, and driving it like its user. */
@OptIn(ExperimentalTestApi::class)
object Dashboards {
    /**
     * The valid six-octet form; the malformed-MAC test passes a shorter one.
     */
    const val MAC = "C0:FF:EE:00:00:07"

    fun open(mac: String = MAC, grantStorage: Boolean = true): DashboardActivity {
        val app = RuntimeEnvironment.getApplication()
        if (grantStorage) {
            // The storage permissions that a user can grant; the system-only ones never are.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        val intent = Intent(app, DashboardActivity::class.java).putExtra("name", "Wristband-7").putExtra("mac", mac)
        // setup() takes the activity through create, start and resume, so its content is ready to
        // show.
        return Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()
    }

    /** Moves the screen's clock on while the wristband works in real time, until [condition] holds. */
    fun ComposeUiTest.until(seconds: Int = 15, condition: () -> Boolean) {
        // A wall-clock deadline, because the frame clock only moves by hand. The default is 15 s.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass moves frame time 80 ms against 20 ms of real sleep.
            mainClock.advanceTimeBy(80)
            Thread.sleep(20)
        }
    }

    /** Waits until a node that [matcher] matches is on the screen. */
    fun ComposeUiTest.shows(matcher: SemanticsMatcher) = until { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeUiTest.shows(text: String, substring: Boolean = false) = shows(hasText(text, substring))

    fun ComposeUiTest.show(activity: DashboardActivity) {
        // The graphs redraw for as long as they are shown, so the clock is moved by hand.
        mainClock.autoAdvance = false
        // Fails if the activity has set no content.
        setContent { activity.content!!() }
        mainClock.advanceTimeBy(100)
    }

    /** A tap through the node's click action, as accessibility services give it. */
    fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The raw ARGB buffer as a list, so two captures compare by value.
     */
    fun SemanticsNodeInteraction.pixels() = captureToImage().toPixelMap().buffer.toList()

    fun SemanticsNodeInteraction.isEnabled() =
        !fetchSemanticsNode().config.contains(SemanticsProperties.Disabled)

    /** The pixels of the graphs' column, left of any popup. */
    fun ComposeUiTest.graphs(): List<Int> {
        val image = onAllNodes(isRoot())[0].captureToImage().toPixelMap()
        // The left two-fifths of the screen, skipping the top 60 px and bottom 200 px and taking
        // every second row; a 1000 px wide image gives columns 0 to 399.
        return (0 until image.width * 2 / 5).flatMap { x -> (60 until image.height - 200 step 2).map { y -> image[x, y].toArgb() } }
    }

    /** Waits for the wristband to stream, then silences it, so that the graphs stand still. */
    fun ComposeUiTest.freeze() {
        // The battery text appears only once a connected wristband has reported a level.
        shows("电量", substring = true)
        // About a second of samples first, so the graphs have something to hold.
        repeat(10) { mainClock.advanceTimeBy(100); Thread.sleep(100) }
        Wristband.connected[MAC]!!.unsubscribe("0000ace0", "0000ace3")
        // Lets the last received samples draw before the graphs are compared.
        repeat(5) { mainClock.advanceTimeBy(100); Thread.sleep(50) }
    }

    fun ComposeUiTest.connect() {
        onNodeWithTag("connect").performClick()
        until { onNodeWithContentDescription("开始记录").isEnabled() }
    }
}
