/*
 * Checks what the dashboard does with a connected wristband: showing the battery, recording to a
 * file, applying a config, stimulation, Wi-Fi setup, choosing the record folder and disconnecting.
 * Each test opens a fresh activity and connects through the UI. It then checks both the screen and
 * the wristband object kept in Wristband.connected under MAC, which holds the config and the
 * stimulation packets it receives. The waits go through until and shows, because the wristband
 * answers in real time while the Compose clock is moved by hand.
 */
package io.renreto.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.clj.fastble.Wristband
import core.loadAppConfig
import io.renreto.android.Dashboards.MAC
import io.renreto.android.Dashboards.connect
import io.renreto.android.Dashboards.isEnabled
import io.renreto.android.Dashboards.open
import io.renreto.android.Dashboards.show
import io.renreto.android.Dashboards.shows
import io.renreto.android.Dashboards.tap
import io.renreto.android.Dashboards.until
import io.renreto.common.core.service.Stimulation
import io.renreto.common.core.service.StimulationConstantParams
import io.renreto.common.core.service.StimulationSinParams
import io.renreto.common.core.service.StimulationSquareParams
import io.renreto.common.core.service.StimulationType
import io.renreto.common.core.service.currentFocusedDevice
import io.renreto.common.core.service.encodeStimulationPayload
import io.renreto.common.core.task.StimTask
import io.renreto.common.ui.configuration.ConfigObserver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * A getter, so each use looks the wristband up again. The !! throws until a connection has
     * registered it, so use it only after connect.
     */
    private val wristband get() = Wristband.connected[MAC]!!

    @Test
    fun batteryLevelOfTheWristbandIsShown() {
        val activity = open()
        runDesktopComposeUiTest {
            show(activity)
            connect()
            // The battery text must carry exactly the level the wristband object reports.
            shows("电量 ${wristband.batteryLevel}%")
        }
    }

    @Test
    fun recordingWritesSixteenChannelRowsAndCountsAnnotations() {
        val activity = open()
        runDesktopComposeUiTest {
            show(activity)
            connect()
            onNodeWithContentDescription("开始记录").performClick()
            shows(hasContentDescription("停止记录"))
            onNodeWithContentDescription("标注").performClick()
            mainClock.advanceTimeBy(200)
            // After two taps on A, exactly two nodes with the text 2 are expected.
            repeat(2) { onNodeWithText("A").performClick() }
            mainClock.advanceTimeBy(200)
            onAllNodes(hasText("2")).assertCountEquals(2)
            onNodeWithContentDescription("关闭").performClick()
            // About 2.5 s of real time, so that the file gathers more than 1000 rows.
            repeat(25) { mainClock.advanceTimeBy(100); Thread.sleep(100) }
            onNodeWithContentDescription("停止记录").performClick()
            shows("记录已保存至 ${DashboardActivity.RECORDING_DIR}")
        }
        // The newest file in the record folder is taken as the one just written. It must have a
        // time column plus channel-1 to channel-16 as its header, and 17 fields in every data row.
        val lines = File(DashboardActivity.RECORDING_DIR).listFiles()!!.maxBy { it.lastModified() }.readLines()
        assertEquals("time,${(1..16).joinToString(",") { "channel-$it" }}", lines[0])
        assertTrue(lines.size > 1000)
        assertTrue(lines.drop(1).all { it.split(",").size == 17 })
    }

    @Test
    fun configPaneAppliesTheConfigToTheWristband() {
        currentFocusedDevice = null
        val activity = open()
        // A 1024 by 1000 window, larger than the other tests use.
        runDesktopComposeUiTest(1024, 1000) {
            show(activity)
            onNodeWithContentDescription("设备配置").tap()
            mainClock.advanceTimeBy(200)
            // Before connecting, applying the config must fail with the not-connected message
            // 设备未连接.
            onAllNodes(hasText("更新配置"))[0].tap()
            shows("设备未连接", substring = true)
            onNodeWithContentDescription("关闭").tap()

            ConfigObserver.lastConfig = null
            connect()
            until { ConfigObserver.lastConfig != null }
            onNodeWithContentDescription("设备配置").tap()
            shows("3: 21.250 Hz")
            // The steps below pick values by their visible texts and must leave sr 500, ub 1000,
            // dspCf 5 and u false on the wristband. Renaming or reordering the pane's options
            // breaks them.
            onNodeWithText("500").tap()
            mainClock.advanceTimeBy(200)
            onNodeWithText("1,000").tap()
            onNode(hasSetTextAction() and hasText("1000")).performTextReplacement("500")
            onAllNodes(isToggleable())[0].tap()
            onNodeWithText("3: 10.625 Hz").tap()
            mainClock.advanceTimeBy(200)
            onNodeWithText("05: 0.005053").tap()
            onAllNodes(hasText("更新配置"))[1].tap()
            shows("配置更新成功")
            val stored = wristband.config
            assertEquals(listOf(500, 1000, 5), listOf("sr", "ub", "dspCf").map { stored[it].asInt })
            assertEquals(false, stored["u"].asBoolean)

            // Reopened, the pane shows the current config.
            onNodeWithContentDescription("关闭").tap()
            mainClock.advanceTimeBy(200)
            onNodeWithContentDescription("设备配置").tap()
            // Reopening shows DSP code 5 because the bar's ConfigObserver subscription copied the
            // applied config into context.currentConfig.
            shows("5: 2.527 Hz")
        }
    }

    @Test
    fun stimulationSendsTheSavedWaveformsAndStops() {
        val activity = open()
        // Stop packets are compared whole; start packets are compared only from their third byte.
        val stopPacket = listOf<Byte>(1, '#'.code.toByte(), 0)
        runDesktopComposeUiTest {
            show(activity)
            connect()
            onNodeWithContentDescription("刺激模式").performClick()
            mainClock.advanceTimeBy(200)
            onNodeWithText("5Hz").assertExists()
            val waveforms = listOf(
                "正弦" to Stimulation(StimulationType.SIN, StimulationSinParams(1000000, 1000000, 5000f, 0)),
                "方波" to Stimulation(StimulationType.SQUARE, StimulationSquareParams(1000000, 1000000, 100, 400, false)),
                "恒电流" to Stimulation(StimulationType.CONSTANT, StimulationConstantParams(1000000, 1000000)),
            )
            // Each waveform adds one start packet and one stop packet. After waveform i, the
            // wristband holds 2i+1 and then 2i+2 packets; for i = 2 that is 5, then 6.
            waveforms.forEachIndexed { i, (label, stimulation) ->
                onNodeWithText(label).performClick()
                onNodeWithText("保存").performClick()
                onNodeWithContentDescription("开始刺激").performClick()
                until { wristband.stimulations.size == 2 * i + 1 }
                assertEquals(encodeStimulationPayload(stimulation).drop(2), wristband.stimulations.last().drop(2))
                shows(hasContentDescription("停止刺激"))
                onNodeWithContentDescription("停止刺激").performClick()
                until { wristband.stimulations.size == 2 * i + 2 }
                assertEquals(stopPacket, wristband.stimulations.last().toList())
                shows(hasContentDescription("开始刺激"))
            }
        }
        // The loop leaves six packets, so a StimTask run directly on the focused device adds
        // packets 6 and 7 (zero-based).
        val square = Stimulation(StimulationType.SQUARE, StimulationSquareParams(7, 8, 9, 10, true))
        runBlocking { StimTask(currentFocusedDevice!!).run { startStim(square); stopStim() } }
        assertEquals(encodeStimulationPayload(square).drop(2), wristband.stimulations[6].drop(2))
        assertEquals(stopPacket, wristband.stimulations[7].toList())
    }

    @Test
    fun wifiSetupKeepsTheSpacesTypedAndIsNotSupported() {
        val activity = open()
        runDesktopComposeUiTest {
            show(activity)
            onNodeWithContentDescription("更多").tap()
            mainClock.advanceTimeBy(200)
            onNodeWithText("Wi-Fi 配网").tap()
            // Waits for exactly two text fields, SSID then password.
            until { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
            // Typed a key at a time, as on a keyboard.
            "home net".forEach { onAllNodes(hasSetTextAction())[0].performTextInput("$it") }
            " my secret ".forEach { onAllNodes(hasSetTextAction())[1].performTextInput("$it") }
            // Spaces typed one key at a time, leading and trailing ones included, must be kept as
            // typed.
            onNodeWithText("home net").assertExists()
            onNodeWithText(" my secret ").assertExists()
            onNodeWithText("确认").tap()
            shows("暂不支持该功能")
            onNodeWithContentDescription("关闭").tap()
            mainClock.advanceTimeBy(200)
            onNodeWithContentDescription("更多").tap()
            mainClock.advanceTimeBy(200)
            // Index 2 matches the third menu item, WifiOption, after the two band-stop items, and
            // it must be disabled.
            onAllNodes(isToggleable())[2].assertIsNotEnabled()
        }
    }

    @Test
    fun recordFolderAlertOpensThePickerAndSavesThePickedFolder() {
        val activity = open()
        runDesktopComposeUiTest {
            show(activity)
            onNodeWithContentDescription("更多").performClick()
            mainClock.advanceTimeBy(200)
            onNodeWithText("记录目录").performClick()
            mainClock.advanceTimeBy(200)
            onNodeWithText("取消").performClick()
            mainClock.advanceTimeBy(200)
            onAllNodes(hasText("选择")).assertCountEquals(0)
            // Cancel must close the alert without starting any activity.
            assertNull(shadowOf(activity).nextStartedActivityForResult)

            onNodeWithContentDescription("更多").performClick()
            mainClock.advanceTimeBy(200)
            onNodeWithText("记录目录").performClick()
            mainClock.advanceTimeBy(200)
            onNodeWithText("选择").performClick()
            mainClock.advanceTimeBy(200)
        }
        // Choosing must start a folder-tree picker. Feeding back a tree URI for Documents/cbci on
        // primary storage must store the matching path under external storage as recordingFileDir.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2Fcbci")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder))
        assertEquals("${Environment.getExternalStorageDirectory().path}/Documents/cbci", loadAppConfig().recordingFileDir)
    }

    @Test
    fun disconnectClosesTheRecordingAndTheLink() {
        val activity = open()
        runDesktopComposeUiTest {
            show(activity)
            ConfigObserver.lastConfig = null
            connect()
            // Once the connect sequence's own request (the config load) is answered.
            until { ConfigObserver.lastConfig != null }
            // Stopping the device's task directly must return true before recording is started
            // through the UI.
            assertTrue(runBlocking { currentFocusedDevice!!.stopTask() })
            onNodeWithContentDescription("开始记录").performClick()
            shows(hasContentDescription("停止记录"))
            // Tapping connect while connected must save the recording, disable the record button,
            // remove the wristband from Wristband.connected and clear the focused device.
            onNodeWithTag("connect").performClick()
            shows("记录已保存至", substring = true)
            until { !onNodeWithContentDescription("开始记录").isEnabled() }
            assertNull(Wristband.connected[MAC])
            assertNull(currentFocusedDevice)
        }
    }
}
