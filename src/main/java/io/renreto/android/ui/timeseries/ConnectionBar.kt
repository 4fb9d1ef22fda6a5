/*
 * Draws the dashboard's top bar and the dialogs it opens, holding each panel's visibility and the
 * connection, working and battery state for as long as the bar stays composed. The connect button
 * launches either a connect or a session stop in the bar's coroutine scope, and
 * context.loadingResources blocks repeat taps while connecting. Configs reported through
 * ConfigObserver are copied into context.currentConfig, which the config dialog prefers over the
 * Bluetooth object's own config. Recording, annotations, mode and stimulation read and write state
 * owned by the context or the caller, so the bar only reflects it.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ScaffoldState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.renreto.android.ui.configpane.ConfigurationWindow
import io.renreto.common.core.file.rememberFileChooser
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.core.service.Config
import io.renreto.common.ui.FONT_GRAY
import io.renreto.common.ui.FONT_WHITE
import io.renreto.common.ui.GREEN
import io.renreto.common.ui.RED
import io.renreto.common.ui.XDialog
import io.renreto.common.ui.XRoundedButton
import io.renreto.common.ui.YELLOW
import io.renreto.common.ui.configuration.ConfigObserver
import io.renreto.common.ui.main.Context
import kotlinx.coroutines.launch

/**
 * One column, with its own tap counter, per entry in the annotation dialog, in this order. Adding
 * a label adds a column.
 */
private val ANNOTATION_LABELS = arrayOf("A", "B", "C", "D")

/**
 * The dashboard's top bar: the device, its battery, the connection, recording, annotations, the
 * mode, stimulation, the device config and the "more" panel.
 */
@Composable
fun ConnectionBar(
    context: Context,
    bluetooth: Bluetooth,
    scaffoldState: ScaffoldState,
    mode: Boolean,
    stimulating: Boolean,
    changeMode: (Boolean) -> Unit,
    start: () -> Unit,
    stop: () -> Unit
) {
    // Coroutines launched from the buttons run in this scope and are cancelled when the bar leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val connected = ConnectedInit()
    val working = remember { mutableStateOf(false) }
    // -1 means no reading yet. The battery text appears only while connected and the value is 0 or
    // more.
    val batteryLevel = remember { mutableStateOf(-1) }
    val annotationPaneVisible = remember { mutableStateOf(false) }
    val configPaneVisible = remember { mutableStateOf(false) }
    val moreVisible = remember { ConnectionBarMoreVisible() }
    val preferWifi = remember { ConnectionBarPreferWifi() }
    val blufied = BlufiedInit()
    val blufiDialogVisible = remember { mutableStateOf(false) }
    val alertVisible = AlertVisibleInit()

    // Every config that is loaded from the device or applied to it becomes the current one.
    remember(context) {
        // Keyed on context, so the subscription is made once per context value, not on every
        // recomposition.
        ConfigObserver.subscribe("ConnectionBar", object : ConfigObserver.Subscriber {
            override fun invoke(config: Config) {
                context.currentConfig.value = config
            }
        })
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp, 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the name and address all width the buttons leave, so the buttons keep
        // their size.
        Column(modifier = Modifier.weight(1f)) {
            Text(bluetooth.deviceInfo.name, color = FONT_WHITE, fontSize = 16.sp, maxLines = 1)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(bluetooth.deviceInfo.address, color = FONT_GRAY, fontSize = 12.sp)
                if (connected.value && batteryLevel.value >= 0) {
                    Text("电量 ${batteryLevel.value}%", color = YELLOW, fontSize = 12.sp)
                }
            }
        }

        // The test tag "connect" is how the tests find this button and capture its pixels while it
        // spins.
        Row(modifier = Modifier.testTag("connect")) {
            XRoundedButton(
                loading = context.loadingResources.value,
                imageVector = if (connected.value) Icons.Default.Close else Icons.Default.Refresh,
                backgroundColor = if (connected.value) RED else GREEN,
                onClick = {
                    if (context.loadingResources.value) return@XRoundedButton
                    scope.launch {
                        if (connected.value) {
                            // Tapping while connected ends the session, with the same recording
                            // state the record button uses. In that state the button is red with a
                            // close icon.
                            stopSession(context, working, context.recording, scaffoldState, bluetooth, connected)
                        } else {
                            // The flag is raised before the connect call, so taps during it return
                            // early and the button shows loading. It is lowered only after
                            // connectBluetoothInBackground returns.
                            context.loadingResources.value = true
                            connectBluetoothInBackground(bluetooth, context, connected, working, batteryLevel)
                            context.loadingResources.value = false
                        }
                    }
                }
            )
        }

        // Disabled until connected. While recording, the tap stops and saves; otherwise it starts.
        // The tint has three states: red while recording, white when connected, gray otherwise.
        IconButton(
            enabled = connected.value,
            onClick = {
                scope.launch {
                    if (context.recording.value) context.recording.stopRecordingInBackground(context, scaffoldState)
                    else startRecording(context, context.recording)
                }
            }
        ) {
            Icon(
                Icons.Default.Star,
                contentDescription = if (context.recording.value) "停止记录" else "开始记录",
                tint = if (context.recording.value) RED else if (connected.value) FONT_WHITE else FONT_GRAY
            )
        }

        IconButton(onClick = ShowAnnotationPane(annotationPaneVisible)) {
            Icon(Icons.Default.Edit, contentDescription = "标注", tint = FONT_WHITE)
        }

        // The caller owns mode and passes it back in, so the icon and the stimulation button
        // follow it only on the next composition.
        IconButton(onClick = { changeMode(!mode) }) {
            Icon(Icons.Default.Build, contentDescription = if (mode) "采集模式" else "刺激模式", tint = FONT_WHITE)
        }

        // The stimulation button exists only while mode is true. The caller-owned stimulating flag
        // picks whether the tap runs stop or start.
        if (mode) {
            IconButton(onClick = {
                scope.launch { if (stimulating) stimulationStop(stop) else stimulationStart(start) }
            }) {
                Icon(
                    if (stimulating) Icons.Default.Close else Icons.Default.PlayArrow,
                    contentDescription = if (stimulating) "停止刺激" else "开始刺激",
                    tint = if (stimulating) RED else GREEN
                )
            }
        }

        IconButton(onClick = OpenConfigPane(configPaneVisible)) {
            Icon(Icons.Default.Settings, contentDescription = "设备配置", tint = FONT_WHITE)
        }

        Row {
            IconButton(onClick = { moreVisible.value = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "更多", tint = FONT_WHITE)
            }
            // The menu sits in a Row with its button, which anchors it there. Dismissing it resets
            // moreVisible.
            DropdownMenu(expanded = moreVisible.value, onDismissRequest = { moreVisible.value = false }) {
                Column(modifier = Modifier.padding(12.dp, 6.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Bandstop50HzItem(context, connected)
                    Bandstop50HzHarmonicItem(context)
                    WifiOption(preferWifi, blufied)
                    Text("Wi-Fi 配网", fontSize = 12.sp, modifier = Modifier.clickable(onClick = OpenBlufiDialog(blufiDialogVisible, moreVisible)))
                    // Opening the folder alert also closes the menu, so only the alert stays on
                    // screen.
                    Text("记录目录", fontSize = 12.sp, modifier = Modifier.clickable {
                        alertVisible.value = true
                        moreVisible.value = false
                    })
                }
            }
        }
    }

    XDialog(annotationPaneVisible.value, "标注", { annotationPaneVisible.value = false }, DpSize(480.dp, 160.dp)) {
        Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth()) {
            // Each label gets its own count, remembered at its place in the loop. The tap action
            // appends to the current task, which does nothing while context.task is null.
            ANNOTATION_LABELS.forEach { label ->
                val count = remember { mutableIntStateOf(0) }
                val tap = remember(context) {
                    AnnotationTapPaneTapAction(onAction = { context.task.value?.appendAnnotation(it) }, label, count)
                }
                Row(modifier = Modifier.clickable(onClick = tap)) { AnnotationTapPaneLabel(label, count) }
            }
        }
    }

    XDialog(configPaneVisible.value, "设备配置", { configPaneVisible.value = false }, DpSize(360.dp, 640.dp)) {
        // Uses the config last reported through the subscription above, and falls back to the
        // Bluetooth object's config until one arrives.
        ConfigurationWindow(context.currentConfig.value ?: bluetooth.config, scaffoldState)
    }

    // Remembered outside the dialog, so the typed SSID and password stay when the dialog is closed
    // and reopened.
    val ssid = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    XDialog(blufiDialogVisible.value, "Wi-Fi 配网", { blufiDialogVisible.value = false }, DpSize(360.dp, 240.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextField(ssid.value, BlufiSsidChangeHandler(ssid), label = { Text("SSID") }, singleLine = true)
            TextField(
                password.value, BlufiPasswordChangeHandler(password), label = { Text("密码") }, singleLine = true,
                keyboardActions = KeyboardActions(onDone = BlufiImeActionHandler)
            )
            // The confirm action is given only the coroutine scope and the scaffold state, for its
            // snackbar.
            Button(onClick = UnsupportedFeatureAction(scope, scaffoldState)) { Text("确认") }
        }
    }

    // The alert is composed only while visible. The file chooser is remembered inside its confirm
    // button, so it exists only while the alert is shown.
    if (alertVisible.value) {
        AlertDialog(
            onDismissRequest = DismissAlert(alertVisible),
            title = { Text("记录目录") },
            text = { Text("选择保存记录文件的文件夹") },
            confirmButton = {
                TextButton(onClick = LaunchFolderChooser(alertVisible, rememberFileChooser(FolderChosenHandler()))) { Text("选择") }
            },
            dismissButton = { TextButton(onClick = DismissAlert(alertVisible)) { Text("取消") } }
        )
    }
}
