/*
 * Tests ProgressSyncManager against LocalSync's server on this machine: pulls merge this book's
 * entry, pushes send the whole local progress, bursts of schedulePush collapse, failures land in
 * syncError and isSyncing tracks overlapping calls. Data is seeded by POSTing straight to the
 * server with request(), or by pointing the app at a one-answer server from answerWith().
 */
package today.betters.artofgoodlife

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule
    val sync = LocalSync()

    private val syncManager get() = sync.app.progressSyncManager
    private val repository get() = sync.app.playbackRepository

    private fun prefs() = sync.app.getSharedPreferences("good_life_playback", Context.MODE_PRIVATE)

    private fun request(method: String, body: String? = null): String {
        // Uses LocalSync's default passcode, so the server accepts the request.
        val connection = URL("${sync.server.baseUrl}/api/sync?code=test-passcode").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // inputStream throws for an error status, so a refused seed fails the test.
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    /**
     * GET answers {"books": {id: entry}}; this picks the entry stored for the app's book id.
     */
    private fun heldEntry(): JsonObject =
        JsonParser.parseString(request("GET")).asJsonObject.getAsJsonObject("books").getAsJsonObject("most-important-thing")

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to 5 s, then asserts once more so a timeout fails the test.
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    /** Points the sync at a server on this machine that answers every request with [body], after [beforeAnswer] of its method. */
    private fun answerWith(body: String, beforeAnswer: (String) -> Unit = {}): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A cached pool lets a handler block while other requests are still served, as the
        // isSyncing test needs.
        executor = Executors.newCachedThreadPool()
        createContext("/api/sync") { exchange ->
            beforeAnswer(exchange.requestMethod)
            // The length sent is body.length, so bodies must be ASCII, where chars and bytes
            // agree.
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
        // Only the address changes; LocalSync's passcode stays and this server ignores it.
        prefs().edit().putString("sync_base_url", "http://${address.hostString}:${address.port}").commit()
    }

    @Test
    fun pullMergesTheBooksEntryIntoTheLocalProgress() {
        // Chapter 4 is false and must not count, the entry for another book must not leak in, and
        // focus_chapter "3" as a string still becomes bookmark 3.
        request("POST", """{"book_id":"most-important-thing","completed_chapters":{"2":true,"3":true,"4":false},
            "completed_meditations":{"1":true},"focus_chapter":"3","replace":true}""")
        request("POST", """{"book_id":"another-book","completed_chapters":{"9":true},"replace":true}""")

        assertTrue(runBlocking { syncManager.pullAndMerge() })
        assertEquals(setOf(2, 3), repository.getCompletedChapters())
        assertEquals(setOf(1), repository.getCompletedMeditations())
        assertEquals(3, repository.getBookmarkedChapter())
        assertNotNull(syncManager.lastSyncedAt.value)
        assertNull(syncManager.syncError.value)
        assertFalse(syncManager.isSyncing.value)
    }

    @Test
    fun pullPushesBackProgressThatTheEndpointLacks() {
        request("POST", """{"book_id":"most-important-thing","completed_chapters":{"2":true},"replace":true}""")
        // The server holds chapter 2; locally there are chapter 5 and meditation 1.
        repository.mergeRemoteProgress(setOf(5), setOf(1), null)

        assertTrue(runBlocking { syncManager.pullAndMerge() })
        // Two pushes: the seeding POST and the pull's push-back, which may end after pullAndMerge
        // returns, hence the wait.
        waitFor { sync.server.pushCount.get() == 2 }
        val held = heldEntry()
        // The push-back replaced the entry whole with the union {2, 5}.
        assertEquals(setOf("2", "5"), held.getAsJsonObject("completed_chapters").keySet())
        assertEquals(setOf("1"), held.getAsJsonObject("completed_meditations").keySet())
    }

    @Test
    fun pushStateSendsTheFullLocalProgress() {
        repository.mergeRemoteProgress(setOf(1, 2), setOf(3), null)
        assertTrue(runBlocking { syncManager.pushState() })
        // With no bookmark, focus chapter "1" is sent.
        assertEquals("1", heldEntry().get("focus_chapter").asString)

        repository.mergeRemoteProgress(emptySet(), emptySet(), 4)
        assertTrue(runBlocking { syncManager.pushState() })
        val held = heldEntry()
        assertEquals("most-important-thing", held.get("book_id").asString)
        assertEquals("4", held.get("focus_chapter").asString)
        // Sets travel as objects mapping each number, as a string key, to true.
        assertEquals(JsonParser.parseString("""{"1":true,"2":true}"""), held.get("completed_chapters"))
        assertEquals(JsonParser.parseString("""{"3":true}"""), held.get("completed_meditations"))
        assertTrue(held.get("replace").asBoolean)
        assertTrue(held.get("timestamp").asLong > 0)
        assertNotNull(syncManager.lastSyncedAt.value)
    }

    @Test
    fun aBurstOfSchedulePushCallsMakesOnePush() {
        // Three calls inside the 200 ms delay collapse into one push after the last.
        repeat(3) { syncManager.schedulePush(200) }
        waitFor { sync.server.pushCount.get() == 1 }
        Thread.sleep(600)
        assertEquals(1, sync.server.pushCount.get())
    }

    @Test
    fun aWrongPasscodeFailsWithTheHttpStatus() {
        // The server refuses this passcode with 401; syncError holds the status and its reason
        // phrase.
        prefs().edit().putString("sync_passcode", "wrong").commit()
        assertFalse(runBlocking { syncManager.pullAndMerge() })
        assertEquals("HTTP 401: Unauthorized", syncManager.syncError.value)
        assertNull(syncManager.lastSyncedAt.value)

        assertFalse(runBlocking { syncManager.pushState() })
        assertEquals("HTTP 401: Unauthorized", syncManager.syncError.value)
    }

    @Test
    fun pullReadsAFlatBodyFailsOnANonBooleanAndIgnoresANonObject() {
        // A body without the books wrapper is read as the entry itself; key "x" is not a number
        // and is skipped, and a numeric focus_chapter works too.
        val flat = answerWith("""{"completed_chapters":{"7":true,"x":true},"focus_chapter":7}""")
        assertTrue(runBlocking { syncManager.pullAndMerge() })
        assertEquals(setOf(7), repository.getCompletedChapters())
        assertEquals(7, repository.getBookmarkedChapter())
        flat.stop(0)

        val nonBoolean = answerWith("""{"completed_chapters":{"8":{"done":true}}}""")
        // A non-boolean value fails the whole pull before anything merges, so chapters stay {7}.
        assertFalse(runBlocking { syncManager.pullAndMerge() })
        assertNotNull(syncManager.syncError.value)
        assertEquals(setOf(7), repository.getCompletedChapters())
        nonBoolean.stop(0)

        // A top-level array is no error but merges nothing.
        val notAnObject = answerWith("""[{"completed_chapters":{"9":true}}]""")
        assertTrue(runBlocking { syncManager.pullAndMerge() })
        assertNull(syncManager.syncError.value)
        assertEquals(setOf(7), repository.getCompletedChapters())
        notAnObject.stop(0)
    }

    @Test
    fun syncingStaysSetUntilTheLastOfAPullAndAPushEnds() {
        val pullArrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The GET handler blocks until release, holding the pull open while a push runs to the
        // end.
        val server = answerWith("{}") { if (it == "GET") { pullArrived.countDown(); release.await() } }
        syncManager.pullAndMergeAsync()
        assertTrue(pullArrived.await(5, TimeUnit.SECONDS))
        assertTrue(runBlocking { syncManager.pushState() })
        // The push is done but the pull isn't, so isSyncing must stay on until the last of the two
        // ends.
        assertTrue(syncManager.isSyncing.value)
        release.countDown()
        waitFor { !syncManager.isSyncing.value }
        server.stop(0)
    }
}
