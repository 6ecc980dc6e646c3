/*
 * Runs JalrezaPushModule end to end as JavaScript would. The activity is launched, the module is
 * looked up by name in the React instance, and each method is called with a PromiseImpl whose
 * resolved value is returned. The run goes stop, prepare, start, a delivered message, acknowledge
 * and stop again. It then checks that pausing and resuming the activity flips the foreground flag.
 */
package com.jalreza.app

import android.Manifest
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JalrezaPushModuleTest {
    @Test
    fun javascriptDrivesPushThroughTheModule() {
        val controller = launch()
        val activity = controller.get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val module = activity.react.nativeModules["JalrezaPush"] as JalrezaPushModule
        // JUnit's assertNull takes the failure text first, so this asserts that the code is null,
        // meaning the promise was not rejected; otherwise it reports the rejection message.
        fun call(method: (Promise) -> Unit) = PromiseImpl().also(method).also { assertNull(it.message, it.code) }.value
        fun snapshot() = (call { module.snapshot(it) } as ReadableMap).toHashMap()
        fun pending() = (call { module.pending("tenant-a", it) } as ReadableArray).toArrayList().map { it as Map<*, *> }

        call { module.stop(it) }
        // The epoch comes back as a Double and is passed to start unchanged.
        val epoch = call { module.prepare("tenant-a", it) } as Double
        call { module.start(epoch, it) }
        settle { snapshot()["active"] == true }
        val jsCalls = activity.react.currentReactContext!!.jsCalls
        assertTrue(jsCalls.any { it.method == "emit" && it.args[0] == "JalrezaPushChanged" })

        MiPushClient.send(activity, snapshot()["token"] as String, MiPushMessage("m-1", mapOf("eventRef" to "todo-17")), clicked = false)
        settle { pending().size == 1 }
        call { module.acknowledge(pending()[0]["id"] as String, it) }
        assertTrue(pending().isEmpty())
        call { module.stop(it) }
        assertEquals("", snapshot()["token"])
        assertEquals("mipush", module.getConstants()["provider"])

        controller.pause()
        assertFalse(JalrezaAndroidPush.foreground)
        controller.resume()
        assertTrue(JalrezaAndroidPush.foreground)
    }
}
