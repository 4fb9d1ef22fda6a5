package io.renreto.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Shared at file level and used only in the effect. It uses the device's default locale and time
 * zone, and the pattern keeps minutes but drops seconds.
 */
val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm")

// Version pane
@Composable
fun VersionPane() {
    val context = LocalContext.current
    // An empty string here keeps the whole text column hidden; see the check on the version below.
    var version by remember { mutableStateOf("") }
    // Starts at a fixed year, and the effect only ever moves it forward to the device's current
    // year.
    var year by remember { mutableStateOf(2024) }
    var lastReleasedAt by remember { mutableStateOf("") }    
    // Reads the installed package's version and update time once.
    LaunchedEffect(key1 = "init-version") {
        // Flags 0 asks for the basic package info only, which is enough for the version name and
        // the update time.
        val packageInfo = context.applicationContext.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName becomes empty, so the pane stays blank instead of showing "null".
        version = packageInfo.versionName ?: ""
        // lastUpdateTime is in epoch milliseconds, which is why it is wrapped in a Date before
        // formatting.
        lastReleasedAt = dateFormatter.format(Date(packageInfo.lastUpdateTime))
        val currentYear = Calendar.getInstance()[Calendar.YEAR]
        if (year < currentYear) {
            year = currentYear
        }
    }

    // The fixed 120dp height keeps the layout from jumping when the text appears after the effect
    // runs.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (version.isNotBlank()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Copyright.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = year.toString() + " © Example Corp. ",
                        color = Color.Gray,
                        fontSize = 14.sp,
                    )
                }
                // Version.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "Version: ",
                        color = Color.Gray,
                        fontSize = 14.sp,
                    )
                    Text(
                        text = version,
                        color = Color.Gray,
                        fontSize = 14.sp,
                    );
                    // Last released at.
                    Text(
                        text = " | Build: ",
                        color = Color.Gray,
                        fontSize = 14.sp,
                    )
                    Text(
                        text = lastReleasedAt,
                        color = Color.Gray,
                        fontSize = 14.sp,
                    );
                }
            }
        }
    }
}
