package com.jalreza.app

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The notifications received or opened for one owner, the SHA-256 hex of the scope that JS
 * prepared, kept until JS acknowledges them. seen holds the keys already recorded, so a
 * notification delivered twice is recorded once.
 */
class JalrezaPushInbox(owner: String = "") {
    class Event(val id: String, val key: String, val type: String, val eventRef: String, val time: Long) {
        fun bridgeValue(): Map<String, Any?> = mapOf("id" to id, "type" to type, "eventRef" to eventRef, "time" to time)
    }

    var owner = owner
        private set
    val events = mutableListOf<Event>()
    val seen = LinkedHashMap<String, Long>()

    /** A new owner empties the inbox. */
    fun bind(scope: String) {
        val next = sha256(scope)
        if (next != owner) clear()
        owner = next
    }

    fun clear() {
        events.clear()
        seen.clear()
    }

    /** Only events of the two known types with a SHA-256 key are restored. */
    fun restoreEvent(event: Event) {
        if (event.key.matches(KEY) && (event.type == "received" || event.type == "opened")) events.add(event)
    }

    /** Returns false for a payload without an eventRef and for one already recorded. */
    fun record(messageId: String?, type: String, eventRef: String?, now: Long): Boolean {
        if (eventRef.isNullOrEmpty()) return false
        val key = sha256("$type\n${messageId.orEmpty()}\n$eventRef")
        if (seen.containsKey(key)) return false
        events.add(Event(UUID.randomUUID().toString(), key, type, eventRef, now))
        seen[key] = now
        prune(now)
        return true
    }

    /** Drops what is older than MAX_AGE_MS, then the oldest beyond 32 events and 64 seen keys. */
    fun prune(now: Long) {
        events.removeAll { now - it.time > MAX_AGE_MS }
        seen.entries.removeAll { now - it.value > MAX_AGE_MS }
        events.sortBy { it.time }
        while (events.size > 32) events.removeAt(0)
        seen.entries.sortedBy { it.value }.take(maxOf(0, seen.size - 64)).forEach { seen.remove(it.key) }
    }

    fun pending(scope: String, now: Long): List<Event> {
        if (owner.isEmpty() || sha256(scope) != owner) return emptyList()
        prune(now)
        return events.toList()
    }

    fun acknowledge(id: String) {
        events.removeAll { it.id == id }
    }

    companion object {
        const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
        private val KEY = Regex("[a-f0-9]{64}")

        /** Reads the inbox that serialize stored for an owner. */
        fun restore(owner: String, raw: String): JalrezaPushInbox {
            // An owner is kept only if it is exactly 64 lowercase hex characters. Any other value
            // becomes empty.
            val inbox = JalrezaPushInbox(owner.takeIf { value -> value.matches(KEY) } ?: "")
            try {
                // Oversized stored data is left unread.
                if (raw.length > 32768) return inbox
                val stored = JSONObject(raw)
                val events = stored.optJSONArray("events") ?: JSONArray()
                // At most 32 events and 64 seen entries are restored. Later entries are ignored.
                for (index in 0 until minOf(events.length(), 32)) {
                    val event = events.getJSONObject(index)
                    inbox.restoreEvent(
                        Event(
                            event.getString("id"),
                            event.getString("key"),
                            event.getString("type"),
                            event.getString("eventRef"),
                            event.getLong("time")
                        )
                    )
                }
                val seen = stored.optJSONArray("seen") ?: JSONArray()
                for (index in 0 until minOf(seen.length(), 64)) {
                    seen.getJSONObject(index).also { value ->
                        if (value.getString("key").matches(KEY)) {
                            inbox.seen[value.getString("key")] = value.getLong("time")
                        }
                    }
                }
                inbox.prune(System.currentTimeMillis())
            } catch (_: Exception) {
                inbox.events.clear()
                inbox.seen.clear()
            }
            return inbox
        }

        fun serialize(inbox: JalrezaPushInbox): String {
            val events = JSONArray()
            inbox.events.forEach {
                events.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("key", it.key)
                        .put("type", it.type)
                        .put("eventRef", it.eventRef)
                        .put("time", it.time)
                )
            }
            val seen = JSONArray()
            inbox.seen.forEach { seen.put(JSONObject().put("key", it.key).put("time", it.value)) }
            return JSONObject().put("events", events).put("seen", seen).toString()
        }

        fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
