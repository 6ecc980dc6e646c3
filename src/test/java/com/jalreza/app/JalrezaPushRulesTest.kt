/*
 * Plain JUnit tests, with no Android runtime, of the push rule classes: HMS registration retries,
 * the token fence, the registration result gate and the event inbox. Time is injected as a local
 * clock, and each pause is recorded and added to that clock, so retry timing is checked without
 * sleeping.
 */
package com.jalreza.app

import java.io.IOException
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class JalrezaPushRulesTest {
    /**
     * register recognises a pending cache only by identity with this exact instance.
     */
    private val pending = IllegalStateException("cache pending")

    @Test
    fun hmsRegistrationRetriesOnlyWhileTheCacheIsPendingBeforeTheDeadline() {
        var clock = 0L
        val pauses = mutableListOf<Long>()
        fun register(token: String, timeoutMs: Long, current: Boolean = true, enable: (Long) -> Unit) =
            JalrezaHmsRegistration.register({ token }, enable, { current }, { it === pending }, { clock },
                { pauses += it; clock += it }, timeoutMs)

        var failures = 2
        // Two pending failures, each wrapped in an ExecutionException, cost two 25 ms pauses
        // before the token is returned; any other failure is thrown at once.
        assertEquals("t", register("t", 100) { if (failures-- > 0) throw ExecutionException(pending) })
        assertEquals(listOf(25L, 25L), pauses)
        assertThrows(IOException::class.java) { register("t", 100) { throw IOException() } }

        clock = 0
        pauses.clear()
        // With a 60 ms deadline the pauses run 25, 25 and then 10, which reaches 60, and the last
        // failure is then thrown.
        assertThrows(ExecutionException::class.java) { register("t", 60) { throw ExecutionException(pending) } }
        assertEquals(listOf(25L, 25L, 10L), pauses)

        assertEquals("", register("", 100) { fail("push enabled without a token") })
        val superseded = assertThrows(IllegalStateException::class.java) { register("t", 100, current = false) {} }
        assertEquals("HMS_REQUEST_SUPERSEDED", superseded.message)
    }

    @Test
    fun tokenFenceTakesResultsOnlyForItsEpoch() {
        val fence = JalrezaPushTokenFence()
        assertFalse(fence.accept(0, false, "t1"))
        // A result of bad,token counts as accepted but leaves the token empty. After invalidate,
        // results for epoch 0 are refused.
        assertTrue(fence.accept(0, true, "bad,token"))
        assertEquals("", fence.token)
        fence.accept(0, true, "t1")
        fence.fail(1)
        assertEquals("t1", fence.token)
        fence.invalidate()
        assertEquals("", fence.token)
        assertFalse(fence.accept(0, true, "t2"))
    }

    @Test
    fun registrationRefusesResultsNoStartWaitsFor() {
        val calls = mutableListOf<String>()
        val registration = JalrezaPushRegistration()
        registration.start({ calls += "save" }, { calls += "register" })
        assertTrue(registration.cleanupRequired)
        // Of the three results, only the first one with false is taken, and it clears
        // cleanupRequired. Together the three results add save, stop and save to the calls.
        assertFalse(registration.acceptResult(true, { calls += "save" }, { calls += "stop" }))
        assertTrue(registration.acceptResult(false, { calls += "save" }, { calls += "stop" }))
        assertFalse(registration.cleanupRequired)
        assertFalse(registration.acceptResult(false, { calls += "save" }, { calls += "stop" }))
        assertEquals(listOf("save", "register", "save", "stop", "save"), calls)
    }

    @Test
    fun inboxKeepsOneOwnerRecordsOnceAndPrunesByCountAndAge() {
        val inbox = JalrezaPushInbox()
        inbox.bind("tenant-a")
        assertTrue(inbox.record("m", "received", "r", 0))
        assertFalse(inbox.record("m", "received", "r", 1))
        assertFalse(inbox.record("n", "received", null, 1))
        inbox.bind("tenant-b")
        assertTrue(inbox.events.isEmpty())

        repeat(100) { inbox.record("m$it", "received", "r", it.toLong()) }
        // Of 100 records only the 32 newest events stay, while 64 ids are remembered as seen.
        assertEquals((68L..99L).toList(), inbox.events.map { it.time })
        assertEquals(64, inbox.seen.size)
        assertTrue(inbox.pending("tenant-a", 99).isEmpty())
        // At MAX_AGE_MS + 90 the events at times 90 to 99 are kept. An event exactly MAX_AGE_MS
        // old therefore stays, and one a millisecond older is dropped.
        assertEquals(10, inbox.pending("tenant-b", JalrezaPushInbox.MAX_AGE_MS + 90).size)

        val now = System.currentTimeMillis()
        inbox.record("x", "opened", "r", now)
        val restored = JalrezaPushInbox.restore(inbox.owner, JalrezaPushInbox.serialize(inbox))
        assertEquals(inbox.events.map { it.id }, restored.pending("tenant-b", now).map { it.id })
    }
}
