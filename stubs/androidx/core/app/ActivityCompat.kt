// Stand-in for AndroidX's ActivityCompat: hands on to the framework's own permission calls.
package androidx.core.app

import android.app.Activity
import android.content.Context

object ActivityCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    /**
     * Calls the API 23 method directly; ActivityCompat also handles older APIs.
     */
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
