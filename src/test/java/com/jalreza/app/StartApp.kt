package com.jalreza.app

import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: Android launches MainActivity, creating MainApplication first, and
 * prints what the app set up. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch().get()
        activity.getSystemService(NotificationManager::class.java).notificationChannels.sortedBy { it.id }
            .forEach { println("notification channel: ${it.id} (${it.name})") }
        activity.react.nativeModules.keys.forEach { println("native module: $it") }
        activity.react.viewManagers.forEach { println("view manager: ${it.getName()}") }
    }
}
