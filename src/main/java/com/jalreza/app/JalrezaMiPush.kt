/*
 * Holds the app's MiPush state. Consent and an event inbox live in a JalrezaPushState stored under
 * "jalreza_mipush_v1", while the token and error code are kept in memory. Each synchronized method
 * calls load first, so app calls and receiver callbacks work on stored values and run one at a
 * time on this object. The app calls prepare to give consent and get a generation, then passes it
 * to start; stop raises the generation so an older start is ignored.
 */
package com.jalreza.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.xiaomi.channel.commonutils.logger.LoggerInterface
import com.xiaomi.mipush.sdk.ErrorCode
import com.xiaomi.mipush.sdk.Logger
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import java.io.IOException
import java.security.NoSuchAlgorithmException

internal object JalrezaMiPush {
    /**
     * Only stop raises this. Example: prepare returns 0 and stop makes it 1, so a later
     * start(context, 0) returns without registering.
     */
    var generation = 0L
        private set
    private val state = JalrezaPushState("jalreza_mipush_v1")
    private var consent by state::consent
    /**
     * Token and error are fields of this object rather than state, so each new process starts with
     * both empty.
     */
    private var token = ""
    private var error = ""
    private val registration get() = state.registration
    private val inbox get() = state.inbox
    var foreground = false
    var changed: (() -> Unit)? = null

    private fun prefs(context: Context) = state.prefs(context)

    @Synchronized
    private fun load(context: Context) = state.load(context)

    internal fun save(context: Context) = state.save(context)

    /**
     * Returns "unknown", "denied" or "granted". On API 33+, a missing POST_NOTIFICATIONS grant
     * reads "unknown" until permissionRequested has run, and "denied" after that.
     */
    fun permission(context: Context): String {
        val requested = prefs(context).getBoolean("permissionRequested", false)
        val requiredDenied = Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        if (requiredDenied) return if (!requested) "unknown" else "denied"
        return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "granted" else "denied"
    }

    @Synchronized
    fun prepare(context: Context, scope: String): Long {
        load(context)
        inbox.bind(scope)
        consent = true
        save(context)
        return generation
    }

    fun permissionRequested(context: Context) {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs(context).edit().putBoolean("permissionRequested", true).commit())
    }

    @Synchronized
    fun start(context: Context, epoch: Long) {
        load(context)
        if (epoch < generation) return
        // With consent the state is saved, then the SDK registers; without it the SDK is shut down.
        if (consent) registration.start(JalrezaMiPushSave(context), JalrezaMiPushRegister(context))
        else registration.stop(JalrezaMiPushSave(context), JalrezaMiPushShutdown(context))
    }

    internal fun configureLogging(context: Context) {
        Logger.setLogger(
            context,
            object : LoggerInterface {
                override fun setTag(tag: String) = Unit
                override fun log(content: String) = Unit
                override fun log(content: String, throwable: Throwable?) = Unit
            }
        )
        Logger.disablePushFileLog(context)
    }

    internal fun stopSdk(context: Context) {
        configureLogging(context)
        MiPushClient.disablePush(context)
        MiPushClient.clearNotification(context)
        MiPushClient.unregisterPush(context)
    }

    @Synchronized
    fun restoreStop(context: Context) {
        load(context)
        if (registration.cleanupRequired) {
            try {
                stop(context)
            } catch (_: Exception) {
                error = "MIPUSH_STOP_FAILED"
            }
        }
    }

    @Synchronized
    fun stop(context: Context) {
        load(context)
        // Raising the generation makes any epoch handed out by an earlier prepare stale for start.
        generation++
        consent = false
        token = ""
        error = ""
        inbox.clear()
        registration.stop({ save(context) }, { stopSdk(context) })
        changed?.invoke()
    }

    @Synchronized
    fun snapshot(context: Context): Map<String, Any?> {
        load(context)
        val status = permission(context)
        // Active needs consent, a "granted" status and a token; otherwise the token is reported as
        // empty.
        val active = consent && status == "granted" && token.isNotEmpty()
        return mapOf(
            "active" to active,
            "token" to if (active) token else "",
            "permissionStatus" to status,
            "errorCode" to error
        )
    }

    @Synchronized
    fun registration(context: Context, result: MiPushCommandMessage) {
        load(context)
        if (result.command != MiPushClient.COMMAND_REGISTER) return
        // If registration does not accept the result, any token is dropped and listeners are still
        // notified.
        if (!registration.acceptResult(false, { save(context) }, { stopSdk(context) })) {
            token = ""
            changed?.invoke()
            return
        }
        // A success with no arguments yields an empty token, and so the registration-failed error.
        token = if (result.resultCode == ErrorCode.SUCCESS) result.commandArguments?.firstOrNull().orEmpty() else ""
        error = if (token.isEmpty()) "MIPUSH_REGISTRATION_FAILED" else ""
        changed?.invoke()
    }

    @Synchronized
    fun event(context: Context, message: MiPushMessage, type: String) {
        load(context)
        // The event is ignored without consent or when the inbox declines to record it. Only
        // recorded events are saved and announced.
        if (!consent || !inbox.record(message.messageId, type, message.extra["eventRef"], System.currentTimeMillis())) return
        save(context)
        changed?.invoke()
    }

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun pending(context: Context, scope: String): List<Map<String, Any?>> {
        load(context)
        return inbox.pending(scope, System.currentTimeMillis()).map { it.bridgeValue() }
    }

    @Synchronized
    fun acknowledge(context: Context, id: String) {
        load(context)
        // Saved right after so the stored inbox reflects the acknowledgement.
        inbox.acknowledge(id)
        save(context)
    }

    fun handleIntent(context: Context, intent: Intent?) {
    }
}
