/*
 * Gets an HMS push token, then keeps trying to enable push until it succeeds, fails for a reason
 * other than a pending cache, runs out of its time budget, or the request stops being current. The
 * clock and the sleep are injectable parameters, so callers can drive the timing.
 */
package com.jalreza.app

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

object JalrezaHmsRegistration {
    fun register(
        requestToken: () -> String,
        enablePush: (Long) -> Unit,
        isCurrent: () -> Boolean,
        isCachePending: (Throwable) -> Boolean,
        now: () -> Long = { System.nanoTime() / 1_000_000 },
        pause: (Long) -> Unit = { Thread.sleep(it) },
        timeoutMs: Long = 15_000,
    ): String {
        if (!isCurrent()) throw IllegalStateException("HMS_REQUEST_SUPERSEDED")
        val token = requestToken()
        // An empty token is returned without enabling push.
        if (token.isEmpty()) return token
        val start = now()
        // Retries while the push cache is still pending, reporting the last failure on timeout.
        var lastError: Exception? = null
        while (isCurrent()) {
            val remaining = timeoutMs - (now() - start)
            // At the deadline the last enablePush failure is rethrown; a TimeoutException is used
            // only if no failure has happened yet.
            if (remaining <= 0) throw lastError ?: TimeoutException("HMS_CACHE_PENDING")
            try {
                enablePush(remaining)
                return token
            } catch (error: Exception) {
                lastError = error
                val cause = (error as? ExecutionException)?.cause ?: error
                if (!isCachePending(cause)) throw error
                // Waits at most 25 ms and never past the deadline. For example, with timeoutMs
                // 15000 and 14990 ms elapsed, the pause is 10 ms.
                val wait = minOf(25L, timeoutMs - (now() - start))
                if (wait <= 0) throw error
                pause(wait)
            }
        }
        throw IllegalStateException("HMS_REQUEST_SUPERSEDED")
    }
}
