/*
 * Stand-in for the device's storage: Robolectric's Environment has no external storage volume, so
 * Environment.isExternalStorageManager() fails on an empty list. This application (named in
 * src/test/resources/robolectric.properties) gives the host one volume before the app starts.
 */
package io.github.dallevio.openview.stubs

import android.app.Application
import org.robolectric.shadows.ShadowEnvironment

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ShadowEnvironment.addExternalDir("emulated")
    }
}
