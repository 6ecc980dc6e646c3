package com.jalreza.app

class JalrezaPushTokenFence {
    var token = ""
        private set

    var generation = 0L
        private set

    fun invalidate() {
        // Bumping the generation makes accept and fail ignore results from earlier epochs.
        generation += 1L
        clear()
    }

    fun clear() {
        token = ""
    }

    // Returns false for results from an outdated generation or when not allowed;
    // an accepted but malformed result leaves the token empty.
    fun accept(epoch: Long, allowed: Boolean, result: String): Boolean {
        if (epoch != generation || !allowed) return false
        // Cleared first so a malformed result never keeps the previous token.
        clear()
        if (result.isSafePushToken()) {
            token = result
        }
        return true
    }

    fun fail(epoch: Long) {
        // A stale failure must not wipe a newer token.
        if (epoch == generation) clear()
    }

    // 1 to 4096 printable ASCII characters, no spaces or commas.
    private fun String.isSafePushToken(): Boolean {
        return length in 1..4096 && all { it.code in 0x21..0x7e && it != ',' }
    }
}
