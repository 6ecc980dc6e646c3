package com.jalreza.app

/**
 * Tracks a provider's registration with its push SDK. cleanupRequired (saved as "registered")
 * holds while a start waits for its result or a stop has not shut the SDK down, so that
 * restoreStop can finish the job at the next app start.
 */
class JalrezaPushRegistration(cleanupRequired: Boolean = false) {
    var cleanupRequired = cleanupRequired
        private set
    private var awaitingResult = false

    /** Saves before registering, so a process that dies while waiting is cleaned up later. */
    fun start(save: () -> Unit, register: () -> Unit) {
        cleanupRequired = true
        awaitingResult = true
        save()
        register()
    }

    /** If the SDK shutdown throws, cleanupRequired stays true and is saved all the same. */
    fun stop(save: () -> Unit, stopSdk: () -> Unit) {
        awaitingResult = false
        cleanupRequired = true
        try {
            stopSdk()
            cleanupRequired = false
        } finally {
            save()
        }
    }

    /**
     * Accepts the result of the start that waits for it. A result that no start waits for (one
     * after a stop, say) shuts the SDK down again; a superseded one, from an older start than the
     * one waiting, is only refused.
     */
    fun acceptResult(superseded: Boolean, save: () -> Unit, stopSdk: () -> Unit): Boolean {
        if (!awaitingResult) {
            stop(save, stopSdk)
            return false
        }
        if (superseded) return false
        awaitingResult = false
        cleanupRequired = false
        save()
        return true
    }
}
