/*
 * Subclasses the MiPush PushMessageReceiver. Registration results go to
 * JalrezaMiPush.registration, and notification arrivals and clicks go to JalrezaMiPush.event
 * tagged "received" or "opened". Other callbacks keep the base class behaviour.
 */
package com.jalreza.app

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/**
 * Forwards SDK callbacks to JalrezaMiPush. Its synchronized methods serialize them with app calls.
 */
class JalrezaMiPushReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(
        context: Context,
        message: MiPushCommandMessage
    ) = JalrezaMiPush.registration(context, message)

    override fun onNotificationMessageArrived(
        context: Context,
        message: MiPushMessage
    ) = JalrezaMiPush.event(context, message, "received")

    override fun onNotificationMessageClicked(
        context: Context,
        message: MiPushMessage
    ) = JalrezaMiPush.event(context, message, "opened")
}
