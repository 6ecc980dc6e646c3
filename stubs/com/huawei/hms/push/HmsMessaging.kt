/*
 * Stand-in for the HMS Push SDK's messaging side (com.huawei.hms.push): the push switch, and the
 * service and message through which HMS Core hands the app new tokens and data messages.
 */
package com.huawei.hms.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.huawei.hmf.tasks.Task
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException

class HmsMessaging private constructor(private val context: Context) {
    private val prefs get() = context.getSharedPreferences("hms_push_sdk", Context.MODE_PRIVATE)

    /** Fails with ERROR_CACHE_PENDING until CACHE_DELAY_NS after the newest token was issued. */
    fun turnOnPush(): Task<Void> {
        if (System.nanoTime() - HmsInstanceId.issuedAt < CACHE_DELAY_NS) return Task(null, ApiException(ERROR_CACHE_PENDING))
        prefs.edit().putBoolean("pushOn", true).commit()
        return Task(null, null)
    }

    fun turnOffPush(): Task<Void> {
        prefs.edit().putBoolean("pushOn", false).commit()
        return Task(null, null)
    }

    val isPushOn get() = prefs.getBoolean("pushOn", false)

    companion object {
        const val ERROR_CACHE_PENDING = 907_100_001
        private const val CACHE_DELAY_NS = 50_000_000L

        @JvmStatic
        fun getInstance(context: Context) = HmsMessaging(context.applicationContext)
    }
}

class RemoteMessage(val messageId: String?, val data: String?)

abstract class HmsMessageService : Service() {
    open fun onNewToken(token: String?) = Unit

    open fun onMessageReceived(message: RemoteMessage?) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
