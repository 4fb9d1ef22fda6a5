/*
 * Builds the device-picker screen: a title block, a scrollable list of found Bluetooth devices, a
 * version row and a Find Device button at the bottom. Pressing the button calls the permission
 * callback and, if it passes, starts a search. That search's callbacks set a shared loading flag
 * and append newly seen devices to a state list. Changes to that list and flag trigger
 * recomposition, so new device buttons appear and the refresh icon spins while the search runs.
 * Tapping a device button opens DashboardActivity with that device's name and address as extras.
 */
package io.renreto.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.renreto.android.DashboardActivity
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.core.service.DeviceSearch
import io.renreto.common.core.service.OnDeviceSearch
import io.renreto.common.ui.BLUE
import io.renreto.common.ui.DIALOG_BACKGROUND
import io.renreto.common.ui.FONT_WHITE
import io.renreto.common.ui.GREEN
import io.renreto.common.ui.YELLOW
import io.renreto.common.ui.main.AppConfig
import kotlinx.coroutines.launch

private const val TAG = "BCIScanner"

/**
 * The context parameter supplies the Application used to obtain the searcher. checkPermission is
 * called on every Find Device press, and a false result skips the search.
 */
@Composable
fun AndroidAppDevices(context: Activity, checkPermission: () -> Boolean) {
    // Device taps launch activities through the composition's local context, not through the
    // context parameter.
    val appContext: Context = LocalContext.current
    val deviceSearcher = DeviceSearch.getInstance(context.application)

    // loading scan devices progress
    var loading by remember { mutableStateOf(false) }
    // While loading is true, the angle animates from 0 to 360 degrees every 1000 ms with linear
    // easing, so a quarter turn takes 250 ms. While it is false, the angle stays at a remembered
    // 0.
    val rotation: State<Float> =
        if (loading) {
            rememberInfiniteTransition().animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    tween(durationMillis = 1000, easing = LinearEasing),
                ),
                label = "",
            )
        } else {
            remember {
                mutableStateOf(0f)
            }
        }

    val scope = rememberCoroutineScope()

    // Remembered so found devices survive recomposition. Each address appears at most once because
    // onFound checks the list before adding.
    val devices = remember { mutableStateListOf<Bluetooth>() }
    // Holding the ScrollState in remembered state keeps the list's scroll position across
    // recompositions.
    val scrollState = remember { mutableStateOf(ScrollState(0)) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DIALOG_BACKGROUND),
    ){
        Column {
            // Both header lines choose their text from the same AppConfig.isSustechSupported flag.
            Text(
                text = if (AppConfig.isSustechSupported) "Roumai EMG Platform" else "Roumai Wristband",
                color = Color.White, fontSize = 48.sp,
                style = TextStyle(lineHeight = 48.sp)
            )
            Text(
                text = if (AppConfig.isSustechSupported) "Sustech Dev Edition (24CH)" else "Developer Edition",
                color = Color.White, fontSize = 24.sp,
                style = TextStyle(fontStyle = FontStyle.Italic, lineHeight = 24.sp)
            )
            // The 80 dp bottom padding adds space after the last device button inside the scrolled
            // content.
            Column(
                modifier = Modifier
                    .verticalScroll(scrollState.value)
                    .padding(start = 12.dp, top=24.dp, end = 12.dp, bottom=80.dp),
                 verticalArrangement = Arrangement.spacedBy(8.dp),
                  horizontalAlignment = Alignment.Start,
            ) {
                // map is used only to emit one button per device. key ties each button to the
                // device address, so existing buttons keep their identity as new devices are
                // appended.
                devices.map { bluetooth ->
                    key(bluetooth.deviceInfo.address) {
                        // Tapping starts DashboardActivity with the extras "name" and "mac" taken
                        // from this device's info.
                        Button(
                            onClick = {
                                val intent = Intent(appContext, DashboardActivity::class.java)
                                intent.putExtra("name", bluetooth.deviceInfo.name)
                                intent.putExtra("mac", bluetooth.deviceInfo.address)
                                appContext.startActivity(intent)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(64.dp), colors = ButtonDefaults.buttonColors(
                                backgroundColor = BLUE
                            )
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()){
                                Row (modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // With weights 0.9 and 0.2, the row splits its width 9 to 2,
                                    // so the name gets about 82 percent and the signal strength
                                    // about 18 percent. A name too long for its slot is cut with
                                    // an ellipsis.
                                    Text(
                                        text = bluetooth.deviceInfo.name,
                                        color = Color.White, fontSize = 17.sp,
                                        modifier = Modifier.weight(0.9f),
                                        overflow = TextOverflow.Ellipsis,
                                        softWrap = true,
                                    )
                                    // Shows the rssi field of this listed entry followed by dBm.
                                    // It stays on one line and may overflow its slot rather than
                                    // wrap.
                                    Text(
                                        text = "${bluetooth.deviceInfo.rssi}dBm",
                                        color = YELLOW,
                                        modifier = Modifier.weight(0.2f),
                                        overflow = TextOverflow.Visible,
                                        softWrap = false,
                                        maxLines = 1,
                                    )
                                }
                                Text(
                                    text = "MAC: " + bluetooth.deviceInfo.address,
                                    color = FONT_WHITE, fontSize = 12.sp,
                                    )
                            }
                        }
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ){
                VersionPane()
            }

            // fillMaxSize with bottom alignment places the Find Device button at the bottom of the
            // space left under the list and the version row.
            Row(
                modifier = Modifier
                    .fillMaxSize(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Bottom
            ) {
                Button(
                    enabled = true,
                    onClick = {
                        scope.launch {
                            // The permission check runs before every search; while it returns
                            // false (permissions asked for, not yet granted) no search starts.
                            if (!checkPermission()) return@launch
                            // Each press starts a search with a new callback object, and every
                            // such object writes into the same devices list and loading flag.
                            deviceSearcher.searchDevice(object : OnDeviceSearch{
                                override fun onStart() {
                                    // Setting loading shows the spinning icon and switches
                                    // rotation to the infinite animation on the next
                                    // recomposition.
                                    loading = true
                                }

                                override fun onStop() {
                                    // Clearing loading hides the icon and returns rotation to the
                                    // fixed 0.
                                    loading = false
                                }

                                override fun onFound(ble: Bluetooth) {
                                    // Devices are matched by address only. If one address is
                                    // reported at -60 dBm and again at -50 dBm, the second report
                                    // is not added, and the list keeps the entry from the first
                                    // report.
                                    val isListed = devices.any { it.deviceInfo.address == ble.deviceInfo.address }
                                    if (!isListed){
                                        devices.add(ble)
                                    }
                                }

                                override fun onUpdated(ble: Bluetooth) {
                                }
                            })
                        }
                    }, modifier = Modifier
                        .padding(horizontal = 8.dp, vertical = 12.dp)
                        .fillMaxWidth()
                        .height(56.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = GREEN
                ),
                ) {
                    Text(
                        text = "Find Device", color = Color.White, fontSize = 18.sp,
                        modifier =
                            Modifier
                                .padding(horizontal = 12.dp, vertical = 0.dp),
                    )
                    // The icon is composed only while loading, so it appears beside the label just
                    // during a search.
                    if (loading) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "finding...",
                            modifier = Modifier.rotate(rotation.value),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}
