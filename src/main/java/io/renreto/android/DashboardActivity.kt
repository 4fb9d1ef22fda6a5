/*
 * Shows the dashboard for the Bluetooth device named in the launching intent, after preparing a
 * directory for recordings. onCreate starts storage setup, which needs storage permission. When
 * that permission is already held the directory is set at once. Otherwise a permission request is
 * sent and onRequestPermissionsResult finishes setup later, so RECORDING_DIR can still hold its
 * first value while the UI is built. The chosen path is kept in the companion's RECORDING_DIR for
 * other code to read.
 */
package io.renreto.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import io.renreto.android.ui.Dashboard
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.core.service.DeviceItem
import io.renreto.common.ui.bciColors
import io.renreto.common.ui.main.Context
import io.renreto.common.ui.main.RealTimeGraphParams
import java.io.File

private const val RECORD_DIR = "cbci/records"

class DashboardActivity : BaseActivity() {
    /**
     * Fallback recording locations, tried in order only when the computed directory cannot be
     * created.
     */
    private val directories = arrayOf(
        "/sdcard/${Environment.DIRECTORY_DOCUMENTS}/${RECORD_DIR}",
        "/sdcard/${Environment.DIRECTORY_DOWNLOADS}/${RECORD_DIR}",
        "/sdcard/${Environment.DIRECTORY_DOWNLOADS}",
        "/sdcard/roumai/$RECORD_DIR"
    )

    companion object {
        private const val TAG = "BCIDashboard"
        // Path of the recording directory, set by initFileStorageImpl and shared across the
        // process.
        var RECORDING_DIR = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initFileStorage()
        Log.i(TAG, "Record dir init: $RECORDING_DIR")

        // The intent must carry name and mac extras; the !! operator throws if either is missing.
        val device = Bluetooth(DeviceItem(intent.getStringExtra("name")!!, intent.getStringExtra("mac")!!, 0, Any()))
        device.setContext(application)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Pixels divided by density give dp: a width of 1080 px at density 2.75 is about 392.7 dp.
        val dpHeight = displayMetrics.heightPixels / displayMetrics.density
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density

        val context = Context(
            this,
            this,
            mutableStateOf(DpSize(dpWidth.dp, dpHeight.dp)),
            currentBleDevice = mutableStateOf(device),
            recording = mutableStateOf(false),
            loadingResources = mutableStateOf(false),
            realtimeGraphParams = mutableStateOf(RealTimeGraphParams())
        )
        super.hideSystemUI()
        setContent { MaterialTheme(colors = bciColors()) { Dashboard(context, device) } }
    }

    private fun initFileStorage() {
        Log.i(TAG, "#initFileStorage .1")
        if (checkPermission()) {
            Log.i(TAG, "#initFileStorage .2")
            initFileStorageImpl()
        }
    }

    private fun initFileStorageImpl() {
        // Uses the app-specific external directory, or the internal files directory when external
        // storage is unavailable.
        var filesDir = getExternalFilesDir(RECORD_DIR)?.absolutePath
        if (null == filesDir) {
            filesDir = this.filesDir.absolutePath + "/$RECORD_DIR"
        }
        // Cutting at /Android moves from app-private storage to the shared Documents folder, e.g.
        // /storage/emulated/0/Android/data/app/files/cbci/records becomes
        // /storage/emulated/0/Documents/cbci/records.
        val sdCard = filesDir.indexOf("/Android")
        if (sdCard > -1) {
            filesDir = filesDir.substring(0, sdCard) + "/${Environment.DIRECTORY_DOCUMENTS}/${RECORD_DIR}"
        }
        RECORDING_DIR = filesDir
        val rsd = File(RECORDING_DIR)
        if (false == rsd.exists()) {
            val success = rsd.mkdirs()
            Log.i(TAG, "File storage init success?: $success")
            if (false == success) {
                // Fall back to the first well-known directory that exists or can be created
                for (dir in directories) {
                    val d = File(dir)
                    if (d.exists() && d.isDirectory) {
                        RECORDING_DIR = dir
                        break
                    }
                    // If no entry exists or can be created, RECORDING_DIR keeps the computed path
                    // that failed.
                    if (d.mkdirs()) {
                        RECORDING_DIR = dir
                        break
                    }
                }
            }
        }
        Log.i(TAG, "File storage init done: $RECORDING_DIR")
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it asks for the
     * listed permissions and returns false, leaving setup to the result callback.
     */
    private fun checkPermission(): Boolean {
        // Only the runtime permissions are checked: system-only ones are never granted to an app.
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
            PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        ) {
            // Request code 2 is what onRequestPermissionsResult matches to resume storage setup.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                ),
                2
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.i(TAG, "#onRequestPermissionsResult, code=$requestCode")
        Log.i(TAG, "permissions: " + permissions.joinToString(", "))
        Log.i(TAG, "results:" + grantResults.joinToString(", "))
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Setup runs whatever the grant results are, so a denied request still tries the computed
        // path and the fallbacks.
        if (requestCode == 2) { initFileStorageImpl() }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
