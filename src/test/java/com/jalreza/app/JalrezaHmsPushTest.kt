/*
 * Covers JalrezaHmsPush under Robolectric against the HMS SDK test classes. One test runs the
 * token lifecycle, including a stop that races a background registration. The other fills the
 * inbox from data messages and tray intents. registrationEnded waits for the registration thread
 * by name before checking the results.
 */
package com.jalreza.app

import android.content.Context
import android.content.Intent
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import com.huawei.hms.push.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalrezaHmsPushTest {
    private val app = pushReset()

    private fun registrationEnded() = settle { Thread.getAllStackTraces().keys.none { it.name == "JalrezaHmsRegistration" } }

    @Test
    fun startRegistersTheTokenAndStopsSupersedeIt() {
        // The epoch from prepare is passed straight to start, as JS would do.
        JalrezaHmsPush.start(app, JalrezaHmsPush.prepare(app, "tenant-a"))
        registrationEnded()
        assertEquals(true, JalrezaHmsPush.snapshot(app)["active"])
        assertEquals(HmsInstanceId.getInstance(app).getToken("", "HCM"), JalrezaHmsPush.snapshot(app)["token"])
        assertTrue(HmsMessaging.getInstance(app).isPushOn)

        // A new token waits in the SDK's cache, so this registration is still running at the stop.
        JalrezaHmsPush.stop(app)
        // This epoch is reused at the second start after the stop, by which point it is stale.
        val epoch = JalrezaHmsPush.prepare(app, "tenant-a")
        JalrezaHmsPush.start(app, epoch)
        JalrezaHmsPush.stop(app)
        registrationEnded()
        JalrezaHmsPush.prepare(app, "tenant-a")
        // The stale start returns at once. The earlier thread's late result then finds no waiting
        // start and shuts the SDK down, so no token remains, push is off and "registered" is saved
        // as false.
        JalrezaHmsPush.start(app, epoch)
        registrationEnded()
        assertEquals("", JalrezaHmsPush.snapshot(app)["token"])
        assertFalse(HmsMessaging.getInstance(app).isPushOn)
        assertFalse(app.getSharedPreferences("jalreza_hms_v1", Context.MODE_PRIVATE).getBoolean("registered", false))
    }

    @Test
    fun dataMessagesAndTrayIntentsFillTheInbox() {
        JalrezaHmsPush.prepare(app, "tenant-a")
        val service = Robolectric.buildService(JalrezaHmsMessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage("m-5", """{"eventRef":"notice-5"}"""))
        // The same eventRef is recorded twice, because the type is part of the dedupe key. The
        // intent without an eventRef records nothing.
        JalrezaHmsPush.handleIntent(app, Intent(app, MainActivity::class.java).putExtra("eventRef", "notice-5"))
        JalrezaHmsPush.handleIntent(app, Intent(app, MainActivity::class.java))
        val events = JalrezaHmsPush.pending(app, "tenant-a")
        assertEquals(listOf("received", "opened"), events.map { it["type"] })
        assertEquals(listOf("notice-5", "notice-5"), events.map { it["eventRef"] })
    }
}
