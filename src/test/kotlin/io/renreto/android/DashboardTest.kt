/*
 * Drives the dashboard in Robolectric with a desktop Compose test host. The helpers in Dashboards
 * open the activity, connect to the wristband registered under MAC and capture pixels. The tests
 * move the Compose clock by hand and compare pixel lists taken before and after a change, rather
 * than reading graph values. Several tests reset shared static state first (RECORDING_DIR,
 * ConfigObserver.lastConfig, currentFocusedDevice), because that state outlives a single test.
 */
package io.renreto.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.clj.fastble.Wristband
import core.loadAppConfig
import io.renreto.android.Dashboards.MAC
import io.renreto.android.Dashboards.connect
import io.renreto.android.Dashboards.freeze
import io.renreto.android.Dashboards.graphs
import io.renreto.android.Dashboards.isEnabled
import io.renreto.android.Dashboards.open
import io.renreto.android.Dashboards.pixels
import io.renreto.android.Dashboards.show
import io.renreto.android.Dashboards.shows
import io.renreto.android.Dashboards.until
import io.renreto.common.core.service.currentFocusedDevice
import io.renreto.common.ui.configuration.ConfigObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Matches every node with a set-progress action, i.e. the zoom bar's sliders. Tests pick them
     * by index, so their order on screen matters.
     */
    private val sliders = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    @Test
    fun dashboardShowsTheDeviceGraphsAndZoomBarAndSetsTheRecordDirectory() {
        // With storage denied, the record directory stays unset until the result for request code
        // 2 arrives. Even an empty result must lead to a created directory.
        DashboardActivity.RECORDING_DIR = ""
        val denied = open(grantStorage = false)
        assertEquals("", DashboardActivity.RECORDING_DIR)
        denied.onRequestPermissionsResult(2, arrayOf(), intArrayOf())
        assertTrue(File(DashboardActivity.RECORDING_DIR).isDirectory)

        DashboardActivity.RECORDING_DIR = ""
        val activity = open()
        assertTrue(File(DashboardActivity.RECORDING_DIR).isDirectory)
        runDesktopComposeUiTest {
            show(activity)
            onNodeWithText("Wristband-7").assertExists()
            onNodeWithText(MAC).assertExists()
            // The texts 16, 1.50s and X1.0 are expected as soon as the dashboard shows, before any
            // interaction.
            onNodeWithText("16").assertExists()
            onNodeWithText("1.50s").assertExists()
            onNodeWithText("X1.0").assertExists()
        }
    }

    @Test
    fun connectSpinsThenRunsTheTaskWithTheDeviceConfig() {
        ConfigObserver.lastConfig = null
        val activity = open()
        runDesktopComposeUiTest {
            show(activity)
            // The button's pixels must differ 250 ms after the tap, which proves it animates while
            // connecting. The record button must stay disabled until the connection finishes.
            val idle = onNodeWithTag("connect").pixels()
            onNodeWithTag("connect").performClick()
            mainClock.advanceTimeBy(250)
            val turning = onNodeWithTag("connect").pixels()
            assertFalse(onNodeWithContentDescription("开始记录").isEnabled())
            assertTrue(idle != turning)
            until { onNodeWithContentDescription("开始记录").isEnabled() }
            until { ConfigObserver.lastConfig != null }
            // The config pane opens on the config loaded from the wristband (DSP code 3).
            onNodeWithContentDescription("设备配置").performClick()
            shows("3: 21.250 Hz")
        }
    }

    @Test
    fun malformedMacFailsAndTheBarStaysDisconnected() {
        // Reset first, so the final null check shows that this connection attempt never set a
        // focused device.
        currentFocusedDevice = null
        val activity = open(mac = "C0:FF:EE")
        runDesktopComposeUiTest {
            show(activity)
            onNodeWithTag("connect").performClick()
            val spinning = { onNodeWithTag("connect").pixels() }
            // Waits until two captures 300 ms apart are equal, i.e. the spinner has stopped. After
            // that, the bar must still be disconnected.
            until { val a = spinning(); mainClock.advanceTimeBy(300); a == spinning() }
            assertFalse(onNodeWithContentDescription("开始记录").isEnabled())
            assertNull(currentFocusedDevice)
        }
    }

    @Test
    fun graphsMoveOnAndTheBandStopsFilterThem() {
        val activity = open()
        runDesktopComposeUiTest {
            show(activity)
            connect()
            val first = graphs()
            // Both clocks move: the Compose clock drives redraws, and real time lets the wristband
            // stream new samples.
            repeat(5) { mainClock.advanceTimeBy(100); Thread.sleep(100) }
            assertTrue(first != graphs())

            // After freeze no new data arrives, so every pixel difference from here on comes from
            // the filter toggles. Toggles 0 and 1 are the first two in the more menu.
            freeze()
            val raw = graphs()
            onNodeWithContentDescription("更多").performClick()
            mainClock.advanceTimeBy(300)
            onAllNodes(isToggleable())[0].performClick()
            mainClock.advanceTimeBy(300)
            val notched = graphs()
            assertTrue(raw != notched)
            onAllNodes(isToggleable())[1].performClick()
            mainClock.advanceTimeBy(300)
            assertTrue(notched != graphs())
            // With the first toggle off again and the second still on, the graphs must match the
            // raw picture.
            onAllNodes(isToggleable())[0].performClick()
            mainClock.advanceTimeBy(300)
            assertTrue(raw == graphs())
        }
    }

    @Test
    fun focusingAChannelShowsItAloneUntilClosed() {
        val activity = open()
        runDesktopComposeUiTest {
            show(activity)
            // Clicking the parent of the label 2 focuses that channel. Label 3 must then vanish,
            // and Exit must bring every channel back.
            onNodeWithText("2").onParent().performClick()
            mainClock.advanceTimeBy(200)
            onAllNodes(hasText("3")).assertCountEquals(0)
            onNodeWithContentDescription("Exit").performClick()
            mainClock.advanceTimeBy(200)
            onNodeWithText("3").assertExists()
            onAllNodes(hasContentDescription("Exit")).assertCountEquals(0)
        }
    }

    @Test
    fun zoomBarChangesWhatTheGraphsShowAndResetsRestoreIt() {
        val activity = open()
        runDesktopComposeUiTest {
            show(activity)
            connect()
            freeze()
            val start = graphs()
            // Progress 0.5 must show 3.77s, and 0.22937 must show 1.50s again. Both are values the
            // zoom bar's mapping has to produce.
            onAllNodes(sliders)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            mainClock.advanceTimeBy(200)
            onNodeWithText("3.77s").assertExists()
            assertTrue(start != graphs())
            onAllNodes(sliders)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.22937f) }
            mainClock.advanceTimeBy(200)
            onNodeWithText("1.50s").assertExists()
            val span = graphs()

            // Sliders 1 and 2 at progress 2 must show 2.00mV and X12.8. The two reset buttons must
            // restore 0.00mV, X1.0 and an identical picture.
            onAllNodes(sliders)[1].performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            onAllNodes(sliders)[2].performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            mainClock.advanceTimeBy(200)
            onNodeWithText("2.00mV").assertExists()
            onNodeWithText("X12.8").assertExists()
            assertTrue(span != graphs())
            onAllNodes(hasContentDescription("reset"))[0].performClick()
            onAllNodes(hasContentDescription("reset"))[1].performClick()
            mainClock.advanceTimeBy(200)
            onNodeWithText("0.00mV").assertExists()
            onNodeWithText("X1.0").assertExists()
            assertTrue(span == graphs())
        }
    }
}
