/*
 * Stand-in for the Xiaomi MiPush SDK and its server, which no registry serves. The device's
 * registration id and push switch live in the SDK's own preferences; what the server sends reaches
 * the app's PushMessageReceiver by broadcast, off the caller's stack, as MiPush delivers it.
 */
package com.xiaomi.mipush.sdk

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.xiaomi.channel.commonutils.logger.LoggerInterface
import java.io.Serializable
import java.util.UUID

class MiPushCommandMessage(
    val command: String,
    val resultCode: Long,
    val commandArguments: List<String>?,
) : Serializable

class MiPushMessage(val messageId: String, val extra: Map<String, String>) : Serializable

abstract class PushMessageReceiver : BroadcastReceiver() {
    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) = Unit

    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) = Unit

    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) = Unit

    override fun onReceive(context: Context, intent: Intent) {
        when (val message = intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE)) {
            is MiPushCommandMessage -> onReceiveRegisterResult(context, message)
            is MiPushMessage ->
                if (intent.getBooleanExtra(MiPushClient.EXTRA_CLICKED, false)) onNotificationMessageClicked(context, message)
                else onNotificationMessageArrived(context, message)
        }
    }
}

object ErrorCode {
    const val SUCCESS = 0L
}

object Logger {
    private var logger: LoggerInterface? = null
    var fileLogEnabled = true
        private set

    @JvmStatic
    fun setLogger(context: Context, logger: LoggerInterface) {
        this.logger = logger
    }

    @JvmStatic
    fun disablePushFileLog(context: Context) {
        fileLogEnabled = false
    }

    internal fun log(content: String) = logger?.log(content)
}

object MiPushClient {
    const val COMMAND_REGISTER = "register"
    const val ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
    internal const val EXTRA_MESSAGE = "mipush_message"
    internal const val EXTRA_CLICKED = "mipush_clicked"

    private fun prefs(context: Context) = context.getSharedPreferences("mipush_sdk", Context.MODE_PRIVATE)

    /** The device keeps its registration id until it unregisters; the server answers by broadcast. */
    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
        Logger.log("registerPush")
        val regId = getRegId(context) ?: UUID.randomUUID().toString().also {
            prefs(context).edit().putString("regId", it).apply()
        }
        deliver(context, MiPushCommandMessage(COMMAND_REGISTER, ErrorCode.SUCCESS, listOf(regId)), false)
    }

    @JvmStatic
    fun unregisterPush(context: Context) {
        Logger.log("unregisterPush")
        prefs(context).edit().remove("regId").apply()
    }

    @JvmStatic
    fun enablePush(context: Context) {
        prefs(context).edit().putBoolean("enabled", true).apply()
    }

    @JvmStatic
    fun disablePush(context: Context) {
        prefs(context).edit().putBoolean("enabled", false).apply()
    }

    @JvmStatic
    fun clearNotification(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancelAll()
    }

    @JvmStatic
    fun getRegId(context: Context): String? = prefs(context).getString("regId", null)

    /**
     * The server's side: a notification for regId arrives while the device is registered under it
     * and push is on; the user may then open it. Returns whether it was delivered.
     */
    fun send(context: Context, regId: String, message: MiPushMessage, clicked: Boolean): Boolean {
        if (regId != getRegId(context) || !prefs(context).getBoolean("enabled", false)) return false
        deliver(context, message, clicked)
        return true
    }

    private fun deliver(context: Context, message: Serializable, clicked: Boolean) {
        context.sendBroadcast(
            Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.packageName)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_CLICKED, clicked)
        )
    }
}
