/*
 * Stand-in for the HMS task API (com.huawei.hmf.tasks): the push SDK's calls here finish at once,
 * so a Task holds its result or failure and await hands it over as the real Tasks.await does.
 */
package com.huawei.hmf.tasks

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class Task<T> internal constructor(private val result: T?, private val failure: Exception?) {
    internal fun get(): T? = failure?.let { throw ExecutionException(it) } ?: result
}

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T? = task.get()
}
