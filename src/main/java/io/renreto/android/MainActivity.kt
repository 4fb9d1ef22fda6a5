/*
 * Shows the device list screen under the app's colours and hands it a permission check it can call
 * before Bluetooth work. The check asks Android only for the Bluetooth scan/connect and location
 * permissions not yet granted, with request code 1. It returns false whenever any is missing,
 * because the user's answer arrives later and is not part of this call.
 */
package io.renreto.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.core.app.ActivityCompat
import io.renreto.android.ui.AndroidAppDevices
import io.renreto.common.ui.bciColors

class MainActivity : ComponentActivity() {
    private val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme(colors = bciColors()) { AndroidAppDevices(this) { checkPermission() } } }
    }

    /**
     * Asks for the Bluetooth scan/connect and location permissions that are missing; true when all
     * are granted.
     */
    private fun checkPermission(): Boolean {
        val missing = permissions.filter {
            PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, it)
        }
        // For example, with only location granted, just the two Bluetooth permissions are
        // requested and the caller gets false.
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
            return false
        }
        return true
    }
}
