package io.renreto.android

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runDesktopComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherShowsTitleVersionAndFindDevice() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runDesktopComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("Roumai Wristband").assertExists()
            onNodeWithText("Developer Edition").assertExists()
            waitUntil { onAllNodes(androidx.compose.ui.test.hasText("1.0.6")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Find Device").assertExists()
        }
    }
}
