/*
 * Forwards HMS push callbacks to JalrezaHmsPush: a new token triggers a refresh, received messages
 * pass on their data and id, and null messages are ignored.
 */
package com.jalreza.app

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class JalrezaHmsMessageService : HmsMessageService() {
    override fun onNewToken(token: String?) = JalrezaHmsPush.refresh(applicationContext)

    override fun onMessageReceived(message: RemoteMessage?) {
        message?.let { JalrezaHmsPush.received(applicationContext, it.data, it.messageId) }
    }
}
