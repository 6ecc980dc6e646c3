/*
 * Builds the React Native host, adding the app's document, push and geofence map packages to the
 * autolinked list. It runs with developer support and the new architecture off and Hermes on.
 * onCreate runs its steps in a fixed order: native library loading, restoreStop on both push
 * backends, Flipper, Expo's application hooks, then the notification channels. Configuration
 * changes are forwarded to Expo's lifecycle dispatcher.
 */
package com.jalreza.app

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.flipper.ReactNativeFlipper
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            override fun getPackages(): MutableList<ReactPackage> {
              // PackageList holds the autolinked packages; the three local packages are appended
              // after them.
              val packages = PackageList(this).packages
              packages.add(JalrezaDocumentPackage())
              packages.add(JalrezaPushPackage())
              packages.add(JalrezaGeofenceMapPackage())
              return packages
            }

            override fun getJSMainModuleName(): String = "index"

            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true
          })

  /**
   * Derived from reactNativeHost on each access through DefaultReactHost.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Must run before any native library is loaded by the steps that follow.
    SoLoader.init(this, false)
    JalrezaAndroidPush.restoreStop(this)
    initializeFlipperIfPermitted()
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
    createPushNotificationChannels()
  }

  /**
   * Skips Flipper when the ACCESS_WIFI_STATE check fails.
   */
  private fun initializeFlipperIfPermitted() {
    // Flipper is only started when ACCESS_WIFI_STATE is granted.
    if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) !=
        PackageManager.PERMISSION_GRANTED) {
      return
    }
    ReactNativeFlipper.initializeFlipper(this, reactNativeHost.reactInstanceManager)
  }

  private fun createPushNotificationChannels() {
    // Notification channels exist only from API 26 (O), so older devices skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java)
    // The channel IDs are the ones notifications must name to be shown on API 26 and later. Both
    // channels use default importance.
    val system = NotificationChannel("jalreza_system_notices", "系统公告", NotificationManager.IMPORTANCE_DEFAULT).apply {
      description = "淇岳系统公告"
    }
    val workflow = NotificationChannel("jalreza_workflow_todos", "工作流待办", NotificationManager.IMPORTANCE_DEFAULT).apply {
      description = "淇岳工作流待办提醒"
    }
    // Calling this again on every launch is harmless: existing channels keep their importance and
    // only their name and description are updated.
    manager.createNotificationChannels(listOf(system, workflow))
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
