package io.renreto.android

import android.view.WindowInsets
import androidx.activity.ComponentActivity

open class BaseActivity : ComponentActivity() {
    /**
     * Hides the status and navigation bars of this activity's window.
     */
    fun hideSystemUI() {
        // WindowInsets.Type needs API 30; with a null controller the bars are left as they are.
        window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
    }
}
