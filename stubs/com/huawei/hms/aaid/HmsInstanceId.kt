/*
 * Stand-in for the HMS Push SDK's token API: the device keeps one token per app id until it is
 * deleted, in the SDK's own preferences.
 */
package com.huawei.hms.aaid

import android.content.Context
import java.util.UUID

class HmsInstanceId private constructor(private val context: Context) {
    private val prefs get() = context.getSharedPreferences("hms_push_sdk", Context.MODE_PRIVATE)

    fun getToken(appId: String, scope: String): String =
        prefs.getString("token:$appId", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            issuedAt = System.nanoTime()
            prefs.edit().putString("token:$appId", it).commit()
        }

    fun deleteToken(appId: String, scope: String) {
        prefs.edit().remove("token:$appId").commit()
    }

    companion object {
        /** When the newest token was issued: HMS caches it for a moment before push can be turned on. */
        @Volatile
        var issuedAt = 0L
            private set

        @JvmStatic
        fun getInstance(context: Context) = HmsInstanceId(context.applicationContext)
    }
}
