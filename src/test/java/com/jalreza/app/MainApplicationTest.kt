/*
 * Launches MainActivity, which creates MainApplication, and checks what startup set up: SoLoader
 * initialised, the Expo lifecycle dispatcher holding the application, two notification channels,
 * the main component name, the native modules in registration order and the single view manager.
 * It then checks that a configuration change reaches the dispatcher.
 */
package com.jalreza.app

import android.app.NotificationManager
import android.content.res.Configuration
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun appStartBuildsTheReactHostWithTheAppPackages() {
        val activity = launch().get()
        val app = activity.application as MainApplication
        assertTrue(SoLoader.isInitialized())
        assertEquals(app, ApplicationLifecycleDispatcher.application)
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        // The channels are sorted first because the order they come back in is not what is being
        // checked.
        assertEquals(listOf("jalreza_system_notices", "jalreza_workflow_todos"), channels.sorted())
        assertEquals("jalreza-app", activity.reactActivityDelegate.mainComponentName)
        assertEquals(listOf("JalrezaDocumentOpener", "JalrezaPush"), activity.react.nativeModules.keys.toList())
        assertEquals(listOf("JalrezaGeofenceMap"), activity.react.viewManagers.map { it.getName() })

        // This is a copy of the current configuration with only fontScale changed.
        val config = Configuration(app.resources.configuration).apply { fontScale = 1.5f }
        app.onConfigurationChanged(config)
        assertEquals(1.5f, ApplicationLifecycleDispatcher.configuration!!.fontScale)
    }
}
