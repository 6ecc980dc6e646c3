package com.jalreza.app

import android.content.Context
import android.content.Intent
import com.huawei.hmf.tasks.Tasks
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.huawei.hms.push.HmsMessaging
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The HMS provider, kept as JalrezaMiPush keeps its state, in its own preferences file. The token
 * lives in a fence whose generation is the epoch that prepare hands out, so a stop invalidates a
 * registration still running off the main thread.
 */
internal object JalrezaHmsPush {
    /**
     * The fence holds both the token and the generation that start, current and finish compare
     * epochs against.
     */
    private val fence = JalrezaPushTokenFence()
    private val state = JalrezaPushState("jalreza_hms_v1")
    private var consent by state::consent
    /**
     * error is held in memory only and is never saved. snapshot reports it as errorCode, and stop
     * resets it.
     */
    private var error = ""
    private val registration get() = state.registration
    private val inbox get() = state.inbox
    var foreground = false
    /**
     * Called after finish, after stop, and after each newly recorded event. The push module
     * assigns it to emit a JS event.
     */
    var changed: (() -> Unit)? = null

    @Synchronized
    private fun load(context: Context) = state.load(context)

    private fun save(context: Context) = state.save(context)

    /** The notification permission is the app's, whichever provider asks. */
    fun permission(context: Context) = JalrezaMiPush.permission(context)

    fun permissionRequested(context: Context) = JalrezaMiPush.permissionRequested(context)

    @Synchronized
    fun prepare(context: Context, scope: String): Long {
        load(context)
        inbox.bind(scope)
        consent = true
        save(context)
        return fence.generation
    }

    @Synchronized
    fun start(context: Context, epoch: Long) {
        load(context)
        // A start with an epoch older than the fence, such as one from before a stop, returns
        // without doing anything.
        if (epoch < fence.generation) return
        // Without consent, start performs a shutdown instead of a registration, and saves.
        if (!consent) return registration.stop({ save(context) }, { stopSdk(context) })
        registration.start({ save(context) }) {
            // The token request blocks, so it runs off the caller's thread and outside this lock.
            // finish then takes the lock again to apply the result.
            Thread({ register(context, epoch) }, "JalrezaHmsRegistration").start()
        }
    }

    /** A new token from HMS registers again for the current epoch. */
    fun refresh(context: Context) = start(context, fence.generation)

    /**
     * Runs unsynchronized on the registration thread. isCurrent lets the registration give up once
     * a stop or a newer prepare has made the epoch stale.
     */
    private fun register(context: Context, epoch: Long) {
        val token = try {
            JalrezaHmsRegistration.register(
                requestToken = { HmsInstanceId.getInstance(context).getToken(JalrezaAndroidPush.applicationId, "HCM") },
                enablePush = { Tasks.await(HmsMessaging.getInstance(context).turnOnPush(), it, TimeUnit.MILLISECONDS) },
                isCurrent = { current(epoch) },
                isCachePending = { (it as? ApiException)?.statusCode == HmsMessaging.ERROR_CACHE_PENDING },
            )
        } catch (failure: Exception) {
            // An exception whose message starts with "HMS_" keeps that message as the error code.
            // Any other message, or a null one, becomes HMS_REGISTRATION_FAILED.
            return finish(context, epoch, null, failure.message?.takeIf { it.startsWith("HMS_") } ?: "HMS_REGISTRATION_FAILED")
        }
        finish(context, epoch, token, "HMS_REGISTRATION_FAILED")
    }

    @Synchronized
    private fun current(epoch: Long) = epoch == fence.generation && consent

    /** The token is taken through the fence for this epoch alone; a null token is a failure. */
    @Synchronized
    private fun finish(context: Context, epoch: Long, token: String?, failure: String) {
        // For a null token, accepted means only that the epoch is still current, so the waiting
        // start is settled while the fence records a failure. For a real token, fence.accept
        // decides.
        val accepted = if (token == null) current(epoch).also { fence.fail(epoch) } else fence.accept(epoch, consent, token)
        // error changes only when the waiting start's own result is accepted. A result that no
        // start is waiting for shuts the SDK down inside acceptResult.
        if (registration.acceptResult(!accepted, { save(context) }, { stopSdk(context) })) {
            error = if (fence.token.isEmpty()) failure else ""
        }
        changed?.invoke()
    }

    /** Turns push off and deletes the token. */
    internal fun stopSdk(context: Context) {
        Tasks.await(HmsMessaging.getInstance(context).turnOffPush(), 15_000, TimeUnit.MILLISECONDS)
        HmsInstanceId.getInstance(context).deleteToken(JalrezaAndroidPush.applicationId, "HCM")
    }

    @Synchronized
    fun restoreStop(context: Context) {
        load(context)
        if (registration.cleanupRequired) {
            try {
                stop(context)
            } catch (_: Exception) {
                error = "HMS_STOP_FAILED"
            }
        }
    }

    @Synchronized
    fun stop(context: Context) {
        load(context)
        // Invalidating first makes current() false for any running registration before the SDK is
        // turned off.
        fence.invalidate()
        consent = false
        error = ""
        inbox.clear()
        // If stopSdk throws, the state is still saved, the exception reaches the caller and
        // changed is not invoked.
        registration.stop({ save(context) }, { stopSdk(context) })
        changed?.invoke()
    }

    @Synchronized
    fun snapshot(context: Context): Map<String, Any?> {
        load(context)
        val status = permission(context)
        // All three conditions are required. For example, with consent and a token but permission
        // "denied", active is false and the token is reported as "".
        val active = consent && status == "granted" && fence.token.isNotEmpty()
        return mapOf(
            "active" to active,
            "token" to if (active) fence.token else "",
            "permissionStatus" to status,
            "errorCode" to error
        )
    }

    /**
     * Data that is not JSON yields a null eventRef. A missing key yields "". In both cases the
     * inbox records nothing.
     */
    fun received(context: Context, data: String?, messageId: String?) =
        record(context, messageId, "received", data?.let { runCatching { JSONObject(it).optString("eventRef") }.getOrNull() })

    /** A tray notification opens MainActivity with the message's data as extras. */
    fun handleIntent(context: Context, intent: Intent?) =
        record(context, null, "opened", intent?.getStringExtra("eventRef"))

    @Synchronized
    private fun record(context: Context, messageId: String?, type: String, eventRef: String?) {
        load(context)
        // Nothing is saved or announced without consent, without an eventRef, or for a message
        // already recorded.
        if (!consent || !inbox.record(messageId, type, eventRef, System.currentTimeMillis())) return
        save(context)
        changed?.invoke()
    }

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun pending(context: Context, scope: String): List<Map<String, Any?>> {
        load(context)
        // Returns an empty list unless the scope's hash matches the bound owner. Events older than
        // the inbox's maximum age are pruned before they are returned.
        return inbox.pending(scope, System.currentTimeMillis()).map { it.bridgeValue() }
    }

    @Synchronized
    fun acknowledge(context: Context, id: String) {
        load(context)
        // acknowledge saves even when no event has that id.
        inbox.acknowledge(id)
        save(context)
    }
}
