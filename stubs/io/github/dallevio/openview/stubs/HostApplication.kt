/*
 * Stand-in for the device's storage and process: Robolectric's Environment has no external
 * storage volume, so Environment.isExternalStorageManager() fails on an empty list, and it keeps
 * static state between tests that a new app process would not have. This application (named in
 * src/test/resources/robolectric.properties) gives the host one volume before the app starts and
 * drops the FileProvider paths cached for an earlier test's cache folder.
 */
package io.github.dallevio.openview.stubs

import android.app.Application
import androidx.core.content.FileProvider
import org.robolectric.shadows.ShadowEnvironment

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ShadowEnvironment.addExternalDir("emulated")
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let {
            (it.get(null) as MutableMap<*, *>).clear()
        }
    }
}
