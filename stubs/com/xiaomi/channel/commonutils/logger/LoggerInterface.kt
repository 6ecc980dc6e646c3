/* Stand-in for the MiPush SDK's logger interface: where the SDK's log lines go. */
package com.xiaomi.channel.commonutils.logger

interface LoggerInterface {
    fun setTag(tag: String)
    fun log(content: String)
    fun log(content: String, throwable: Throwable?)
}
