// Device stand-in for Robolectric: the moment the phone's hardware appears, replacing a phone that has it before the app starts.
package ru.cymeno.camera.device

import android.app.Application
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * Robolectric's application shadow that installs the [Device] when the application's onCreate
 * reaches [Application.onCreate], that is before the app's own onCreate body runs. Named in
 * robolectric.properties, so it serves every test and the start.
 */
@Implements(Application::class)
class ShadowDeviceApplication : ShadowApplication() {
    @RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        Device.install(application)
    }
}
