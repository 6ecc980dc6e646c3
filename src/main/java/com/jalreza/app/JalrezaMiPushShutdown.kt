/*
 * Callback that start hands to registration.stop; it shuts the SDK down through stopSdk.
 */
package com.jalreza.app

import android.content.Context

internal class JalrezaMiPushShutdown(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        JalrezaMiPush.stopSdk(context)
    }
}
