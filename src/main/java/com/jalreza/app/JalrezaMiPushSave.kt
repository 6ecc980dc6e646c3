package com.jalreza.app

import android.content.Context

/**
 * Callback that persists JalrezaMiPush state. It throws if the commit fails.
 */
internal class JalrezaMiPushSave(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        JalrezaMiPush.save(context)
    }
}
