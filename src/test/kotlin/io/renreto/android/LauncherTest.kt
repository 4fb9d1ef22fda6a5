/*
 * Drives MainActivity under Robolectric and composes the content it set, in a desktop Compose UI
 * test, to check the launcher texts and the device-search flow. The Bluetooth adapter comes from
 * the Robolectric application. advertise hands fake LE results to whatever scan callbacks the
 * shadow scanner holds, so results reach the screen only once a scan has registered one. The
 * search test must grant the permissions, press Find Device, feed results, let the scan end and
 * tap a row, and only then check the started Intent, outside the compose block.
 */
package io.renreto.android

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.core.service.DeviceSearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Builds a ScanResult with no scan record and a zero timestamp, so only the device's MAC and
     * name and the RSSI can be shown.
     */
    private fun advertise(mac: String, name: String, rssi: Int) {
        val device: BluetoothDevice = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        val result = ScanResult(device, null, rssi, 0)
        // With no running scan the list of callbacks is empty and the result is silently lost.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(0, result) }
    }

    @Test
    fun launcherShowsTitleVersionAndFindDevice() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runDesktopComposeUiTest {
            // content holds the composable that the activity's setContent stored, so the test can
            // host it.
            setContent { activity.content!!() }
            onNodeWithText("Roumai Wristband").assertExists()
            onNodeWithText("Developer Edition").assertExists()
            // The version text comes in later, so the test waits for it instead of asserting at
            // once.
            waitUntil { onAllNodes(hasText("1.0.6")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(" | Build: ").assertExists()
            onNodeWithText("Find Device").assertExists()
        }
    }

    @Test
    fun findDeviceListsEachWristbandOnceAndOpensItsDashboard() {
        // An enabled adapter is needed for the scan to start once the permissions are granted.
        shadowOf(adapter).setEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runDesktopComposeUiTest {
            // The spinner turns for as long as the scan, so the clock is moved by hand.
            mainClock.autoAdvance = false
            setContent { activity.content!!() }
            // Without the Bluetooth permissions the press asks for them and starts no scan.
            onNodeWithText("Find Device").performClick()
            mainClock.advanceTimeBy(500)
            onAllNodes(hasContentDescription("finding...")).assertCountEquals(0)
            assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
            // Grants every permission of the last request, so the second press finds them held and
            // starts the scan.
            shadowOf(app).grantPermissions(*shadowOf(activity).lastRequestedPermission.requestedPermissions)
            onNodeWithText("Find Device").performClick()
            mainClock.advanceTimeBy(500)
            onAllNodes(hasContentDescription("finding...")).assertCountEquals(1)
            advertise("AA:BB:CC:00:00:01", "Wristband-1", -48)
            advertise("AA:BB:CC:00:00:02", "Wristband-2", -61)
            // A second result for the same MAC: the row keeps -48, the value of the first result,
            // and no second row appears.
            advertise("AA:BB:CC:00:00:01", "Wristband-1", -50)
            mainClock.advanceTimeBy(500)
            onNodeWithText("Wristband-1").assertExists()
            onNodeWithText("-48dBm").assertExists()
            onNodeWithText("MAC: AA:BB:CC:00:00:02").assertExists()
            onAllNodes(hasText("Wristband-1")).assertCountEquals(1)
            // 500 + 500 + 8000 ms after the second press the scan has ended and the spinner is
            // gone.
            mainClock.advanceTimeBy(8_000)
            onAllNodes(hasContentDescription("finding...")).assertCountEquals(0)

            onNodeWithText("Wristband-2").performClick()
        }
        // Read after the compose block, once the click on Wristband-2 has started
        // DashboardActivity.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, started.component!!.className)
        assertEquals("Wristband-2", started.getStringExtra("name"))
        assertEquals("AA:BB:CC:00:00:02", started.getStringExtra("mac"))
    }
}
