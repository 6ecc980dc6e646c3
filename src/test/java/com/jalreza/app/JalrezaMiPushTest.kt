/*
 * Robolectric tests that drive JalrezaMiPush and JalrezaAndroidPush through registration, message
 * delivery, acknowledgement, permission loss, stop and restoreStop. Each test starts from
 * pushReset, with both providers stopped and notification permission granted. startedToken
 * prepares tenant-a and starts with the epoch that prepare returned. Results arrive
 * asynchronously, so every wait goes through settle, which pumps the main looper.
 */
package com.jalreza.app

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JalrezaMiPushTest {
    /**
     * JUnit builds a new instance for each test, so this reset runs before every test.
     */
    private val app = pushReset()

    private fun startedToken(): String {
        JalrezaMiPush.start(app, JalrezaMiPush.prepare(app, "tenant-a"))
        // start returns before registration ends, so this waits until the snapshot reports active.
        settle { JalrezaMiPush.snapshot(app)["active"] == true }
        return JalrezaMiPush.snapshot(app)["token"] as String
    }

    private fun registered(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("registered", false)

    @Test
    fun registerResultArrivesAndNotificationsFillTheInbox() {
        val token = startedToken()
        assertEquals(MiPushClient.getRegId(app), token)
        // Calling restoreStop on a provider that is running leaves its token in place.
        JalrezaMiPush.restoreStop(app)
        assertEquals(token, JalrezaMiPush.snapshot(app)["token"])

        val message = MiPushMessage("m-1", mapOf("eventRef" to "todo-17"))
        // Two unclicked deliveries and one click of the same message give two events, received
        // then opened, because the repeated delivery is recorded only once.
        listOf(false, false, true).forEach { MiPushClient.send(app, token, message, clicked = it) }
        settle { JalrezaMiPush.pending(app, "tenant-a").size == 2 }
        val events = JalrezaMiPush.pending(app, "tenant-a")
        assertEquals(listOf("received", "opened"), events.map { it["type"] })
        assertEquals(listOf("todo-17", "todo-17"), events.map { it["eventRef"] })
        assertTrue(JalrezaMiPush.pending(app, "tenant-b").isEmpty())
        val id = events[0]["id"] as String
        // Acknowledging an event removes it from pending and also from the stored inbox string.
        JalrezaMiPush.acknowledge(app, id)
        assertEquals(1, JalrezaMiPush.pending(app, "tenant-a").size)
        assertFalse(app.getSharedPreferences("jalreza_mipush_v1", Context.MODE_PRIVATE).getString("inbox", "")!!.contains(id))

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        JalrezaMiPush.permissionRequested(app)
        assertEquals("denied", JalrezaMiPush.snapshot(app)["permissionStatus"])
        assertEquals("", JalrezaMiPush.snapshot(app)["token"])
    }

    @Test
    fun stopEmptiesAndRefusesOlderStartsAndLateResults() {
        val token = startedToken()
        val epoch = JalrezaMiPush.generation
        MiPushClient.send(app, token, MiPushMessage("m-2", mapOf("eventRef" to "todo-18")), clicked = false)
        settle { JalrezaMiPush.pending(app, "tenant-a").isNotEmpty() }
        JalrezaMiPush.stop(app)
        assertNull(MiPushClient.getRegId(app))
        JalrezaMiPush.prepare(app, "tenant-a")
        assertTrue(JalrezaMiPush.pending(app, "tenant-a").isEmpty())
        // Starting with the epoch taken before stop registers nothing. A register result handed
        // straight to the receiver afterwards sets neither the token nor the registered flag.
        JalrezaMiPush.start(app, epoch)
        settle { true }
        assertNull(MiPushClient.getRegId(app))

        JalrezaMiPushReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", 0, listOf("late")))
        assertEquals("", JalrezaMiPush.snapshot(app)["token"])
        assertFalse(registered("jalreza_mipush_v1"))
    }

    @Test
    fun androidPushStopAndRestoreStopReachBothProvidersAndRetryFailedShutdowns() {
        // Any preference file whose name ends in _sdk throws when opened, while the app's own
        // files open normally; getApplicationContext returns the wrapper, so the failure is not
        // bypassed through the real application.
        val sdkDown = object : ContextWrapper(app) {
            override fun getApplicationContext() = this

            override fun getSharedPreferences(name: String, mode: Int) =
                if (name.endsWith("_sdk")) throw IllegalStateException("SDK down") else super.getSharedPreferences(name, mode)
        }
        JalrezaMiPush.prepare(app, "tenant-a")
        JalrezaHmsPush.prepare(app, "tenant-a")
        // A stop that throws leaves both registered flags set. restoreStop with the failing
        // context records an error code for each provider, and restoreStop with the working
        // context then clears both flags.
        assertThrows(IllegalStateException::class.java) { JalrezaAndroidPush.stop(sdkDown) }
        assertTrue(registered("jalreza_mipush_v1") && registered("jalreza_hms_v1"))
        JalrezaAndroidPush.restoreStop(sdkDown)
        assertEquals("MIPUSH_STOP_FAILED", JalrezaMiPush.snapshot(app)["errorCode"])
        assertEquals("HMS_STOP_FAILED", JalrezaHmsPush.snapshot(app)["errorCode"])
        JalrezaAndroidPush.restoreStop(app)
        assertFalse(registered("jalreza_mipush_v1") || registered("jalreza_hms_v1"))
    }
}
