package com.jalreza.app

import android.content.Context

/**
 * What a push provider keeps in its own preferences file: consent, whether the SDK still needs
 * cleaning up (saved as "registered") and the inbox with its owner. The providers load and save it
 * from their synchronized entry points.
 */
internal class JalrezaPushState(private val preferencesName: String) {
    var consent = false
    var registration = JalrezaPushRegistration()
        private set
    var inbox = JalrezaPushInbox()
        private set
    private var loaded = false

    fun prefs(context: Context) =
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    fun load(context: Context) {
        if (loaded) return
        // Set before reading, so the stored state is read at most once per process, even if
        // restoring the inbox fails.
        loaded = true
        prefs(context).also {
            consent = it.getBoolean("consent", false)
            registration = JalrezaPushRegistration(it.getBoolean("registered", false))
            inbox = JalrezaPushInbox.restore(it.getString("owner", "").orEmpty(), it.getString("inbox", "{}") ?: "{}")
        }
    }

    fun save(context: Context) {
        // Commit writes synchronously. If it fails, check throws IllegalStateException and the
        // caller sees the failure.
        check(
            prefs(context).edit()
                .putBoolean("consent", consent)
                .putBoolean("registered", registration.cleanupRequired)
                .putString("owner", inbox.owner)
                .putString("inbox", JalrezaPushInbox.serialize(inbox))
                .commit()
        )
    }
}
