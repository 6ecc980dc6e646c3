package com.jalreza.app

import android.content.Context

/**
 * Callback that saves state through JalrezaMiPush.save, propagating commit failure.
 */
internal class JalrezaMiPushStart3(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        JalrezaMiPush.save(context)
    }
}
