/*
 * Callback that start hands to registration.start. It silences SDK logging, registers with MiPush,
 * then enables push.
 */
package com.jalreza.app

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushClient

internal class JalrezaMiPushRegister(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        JalrezaMiPush.configureLogging(context)
        MiPushClient.registerPush(
            context,
            "",
            ""
        )
        MiPushClient.enablePush(context)
    }
}
