package com.jalreza.app

import android.Manifest
import android.app.Application
import android.os.Looper
import com.facebook.react.ReactInstanceManager
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The push providers live as long as the process, which Robolectric keeps across tests: both are stopped. */
fun pushReset(): Application = RuntimeEnvironment.getApplication().also {
    JalrezaAndroidPush.stop(it)
    shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}

/** Launches MainActivity as Android does; MainApplication is created first. */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

val MainActivity.react: ReactInstanceManager get() = reactActivityDelegate.reactInstanceManager

/** Runs the main looper until done holds, giving background threads up to five seconds. */
fun settle(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > deadline) fail("not settled in time")
        Thread.sleep(10)
    }
}
