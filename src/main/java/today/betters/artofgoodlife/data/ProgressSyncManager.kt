/*
 * Keeps the current book's completed chapters, completed meditations and focus chapter in step
 * with a remote sync endpoint over plain HTTP. A pull GETs the remote state, merges it into
 * PlaybackRepository and, if the device held completions the remote lacked, schedules a push. A
 * push POSTs the full local snapshot, and schedulePush debounces pushes through a single pending
 * job. Pulls and pushes share a counter guarded by a lock on _isSyncing, so isSyncing stays true
 * while any of them runs. Results are published through the lastSyncedAt and syncError flows.
 */
package today.betters.artofgoodlife.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import today.betters.artofgoodlife.util.AppLogger

/**
 * Synchronizes the current book's completed chapters and meditations with the remote sync endpoint.
 */
class ProgressSyncManager(
    private val context: Context,
    private val bookRepository: BookRepository,
    private val playbackRepository: PlaybackRepository
) {
    /**
     * SupervisorJob keeps one failed pull or push from cancelling the others, and the IO
     * dispatcher suits the blocking HttpURLConnection calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    /**
     * Holds the most recent debounced push; each schedulePush call replaces it.
     */
    private var pushJob: Job? = null

    private val _isSyncing = MutableStateFlow(false)
    // Pulls and pushes in flight; isSyncing clears only when the last of them ends. Guarded by _isSyncing.
    private var activeSyncs = 0
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Wall-clock millis of the last successful pull or push; null until the first success.
     */
    private val _lastSyncedAt = MutableStateFlow<Long?>(null)
    val lastSyncedAt: StateFlow<Long?> = _lastSyncedAt.asStateFlow()

    /**
     * Cleared when each pull or push starts, then set to the HTTP status line or the exception
     * message if that call fails.
     */
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = _syncError.asStateFlow()

    /**
     * An empty book id falls back to "stoic-handbook"; the result picks both the default server
     * and the entry read from the pulled "books" object.
     */
    private fun getBookId(): String {
        return bookRepository.bookData.bookInfo.bookId.ifEmpty { "stoic-handbook" }
    }

    /**
     * A stored sync_base_url wins for every book; only when it is absent does the book id choose
     * the server.
     */
    private fun getSyncBaseUrl(): String {
        val bookId = getBookId()
        // The setting sync_base_url, when set, points the sync at another server.
        context.getSharedPreferences("good_life_playback", Context.MODE_PRIVATE)
            .getString("sync_base_url", null)?.let { return it }
        // Any book id not listed here, including the fallback id, uses the last branch.
        return when (bookId) {
            "scrum-mastery" -> "https://sync-two.example"
            "art-of-good-life" -> "https://sync-three.example"
            "most-important-thing" -> "https://sync-four.example"
            "art-of-thinking-clearly" -> "https://sync-five.example"
            else -> "https://sync-one.example"
        }
    }

    /**
     * Reads from the same preferences file as the URL override; the elvis repeats the default only
     * to satisfy the nullable return type of getString.
     */
    private fun getPasscode(): String {
        val prefs = context.getSharedPreferences("good_life_playback", Context.MODE_PRIVATE)
        return prefs.getString("sync_passcode", "YOUR_SYNC_PASSCODE") ?: "YOUR_SYNC_PASSCODE"
    }

    /**
     * Schedules a cloud push request, coalescing rapid changes and debouncing network traffic.
     */
    fun schedulePush(delayMs: Long = 500) {
        // Cancelling the previous job while it is still in delay coalesces bursts: three calls 100
        // ms apart with the default 500 ms give one push, 500 ms after the last call.
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(delayMs)
            pushState()
        }
    }

    /**
     * Pulls progress and merges it into the local device's [PlaybackRepository].
     */
    fun pullAndMergeAsync(onComplete: ((Boolean) -> Unit)? = null) {
        // Fire-and-forget wrapper; onComplete runs on an IO worker thread, not the main thread.
        scope.launch {
            val success = pullAndMerge()
            onComplete?.invoke(success)
        }
    }

    /**
     * Returns true for any 2xx reply, even when the body is not a JSON object; false on a non-2xx
     * status or any exception.
     */
    suspend fun pullAndMerge(): Boolean = withContext(Dispatchers.IO) {
        // Counting up before any work lets an overlapping push keep the flag true after this pull
        // ends.
        synchronized(_isSyncing) { activeSyncs++; _isSyncing.value = true }
        _syncError.value = null
        var connection: HttpURLConnection? = null
        try {
            val baseUrl = getSyncBaseUrl()
            val code = getPasscode()
            // The passcode travels URL-encoded in the query string.
            val getUrl = "$baseUrl/api/sync?code=${URLEncoder.encode(code, "UTF-8")}"

            AppLogger.i("PROGRESS_SYNC", "Pulling progress from $baseUrl/api/sync")

            connection = URL(getUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "BetterNotebookLM-Android/1.0")

            // Reading responseCode sends the request and waits for the status.
            val responseCode = connection.responseCode
            if (responseCode in 200..299) {
                val jsonElement = connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                        JsonParser.parseReader(reader)
                    }
                }
                
                if (jsonElement.isJsonObject) {
                    val root = jsonElement.asJsonObject
                    
                    // Resolve which book entry to read from
                    val bookId = getBookId()
                    // Falls back to the root object when there is no "books" object or no entry
                    // for this book, so a flat response without a "books" wrapper is read
                    // directly.
                    var targetData = root
                    if (root.has("books") && root.get("books").isJsonObject) {
                        val booksObj = root.getAsJsonObject("books")
                        if (booksObj.has(bookId) && booksObj.get(bookId).isJsonObject) {
                            targetData = booksObj.getAsJsonObject(bookId)
                        }
                    }

                    // Extract completed chapters
                    val remoteCompletedChapters = mutableSetOf<Int>()
                    if (targetData.has("completed_chapters") && targetData.get("completed_chapters").isJsonObject) {
                        val ccObj = targetData.getAsJsonObject("completed_chapters")
                        // Keys are numbers as strings; only entries whose value reads as true
                        // count, and non-numeric keys are dropped, e.g.
                        // {"3":true,"4":false,"x":true} gives {3}.
                        for (key in ccObj.keySet()) {
                            if (ccObj.get(key).asBoolean) {
                                key.toIntOrNull()?.let { remoteCompletedChapters.add(it) }
                            }
                        }
                    }

                    // Extract completed meditations
                    val remoteCompletedMeditations = mutableSetOf<Int>()
                    if (targetData.has("completed_meditations") && targetData.get("completed_meditations").isJsonObject) {
                        val cmObj = targetData.getAsJsonObject("completed_meditations")
                        // Same rule as for chapters, applied to meditation numbers.
                        for (key in cmObj.keySet()) {
                            if (cmObj.get(key).asBoolean) {
                                key.toIntOrNull()?.let { remoteCompletedMeditations.add(it) }
                            }
                        }
                    }

                    // Extract focus chapter
                    var remoteFocusChapter: Int? = null
                    if (targetData.has("focus_chapter") && !targetData.get("focus_chapter").isJsonNull) {
                        // asString accepts both a JSON string and a number, so "7" and 7 both give
                        // 7; an object or array throws here and the focus chapter stays null.
                        val fcStr = try { targetData.get("focus_chapter").asString } catch(e: Exception) { null }
                        remoteFocusChapter = fcStr?.toIntOrNull()
                    }

                    // Capture local state BEFORE merge to determine what we need to sync back
                    val localCompletedChapters = playbackRepository.getCompletedChapters()
                    val localCompletedMeditations = playbackRepository.getCompletedMeditations()

                    // Merge into local PlaybackRepository
                    playbackRepository.mergeRemoteProgress(
                        remoteCompletedChapters,
                        remoteCompletedMeditations,
                        remoteFocusChapter
                    )
                    _lastSyncedAt.value = System.currentTimeMillis()
                    AppLogger.i("PROGRESS_SYNC", "Pull successful: remote chapters=${remoteCompletedChapters.size}, local had=${localCompletedChapters.size}")

                    // If local had progress that the remote did NOT have, push it back.
                    val localHasExtraChapters = localCompletedChapters.any { !remoteCompletedChapters.contains(it) }
                    val localHasExtraMeditations = localCompletedMeditations.any { !remoteCompletedMeditations.contains(it) }

                    if (localHasExtraChapters || localHasExtraMeditations) {
                        AppLogger.i("PROGRESS_SYNC", "Local has extra progress; scheduling push to Cloudflare KV")
                        schedulePush(200L)
                    }
                } else {
                    AppLogger.w("PROGRESS_SYNC", "Empty or invalid response from sync")
                }
                // A 2xx reply whose body is not a JSON object still counts as success, though
                // nothing is merged.
                true
            } else {
                val errorMsg = "HTTP $responseCode: ${connection.responseMessage}"
                _syncError.value = errorMsg
                AppLogger.e("PROGRESS_SYNC", "Pull failed: $errorMsg")
                false
            }
        } catch (e: Exception) {
            val msg = e.message ?: "Sync pull error"
            _syncError.value = msg
            AppLogger.e("PROGRESS_SYNC", "Exception pulling progress: $msg", e)
            false
        } finally {
            // Runs on every path, including exceptions, so the syncing flag never stays set once
            // no other pull or push is running.
            synchronized(_isSyncing) { _isSyncing.value = --activeSyncs > 0 }
            // Disconnect happens after the flag is updated, and the null check covers failures
            // before the connection opened.
            connection?.disconnect()
        }
    }

    /**
     * Pushes current chapter completions, meditation completions, and current focus chapter to the cloud sync endpoint.
     */
    suspend fun pushState(): Boolean = withContext(Dispatchers.IO) {
        // Same counter as in pullAndMerge, so a push and a pull running together share one
        // isSyncing flag.
        synchronized(_isSyncing) { activeSyncs++; _isSyncing.value = true }
        _syncError.value = null
        var connection: HttpURLConnection? = null
        try {
            val baseUrl = getSyncBaseUrl()
            val code = getPasscode()
            val postUrl = "$baseUrl/api/sync?code=${URLEncoder.encode(code, "UTF-8")}"

            AppLogger.i("PROGRESS_SYNC", "Pushing progress to $baseUrl/api/sync")

            // Build JSON payload
            val localCompletedChapters = playbackRepository.getCompletedChapters()
            val completedChaptersMap = mutableMapOf<String, Boolean>()
            for (chIndex in localCompletedChapters) {
                completedChaptersMap[chIndex.toString()] = true
            }

            val localCompletedMeditations = playbackRepository.getCompletedMeditations()
            val completedMeditationsMap = mutableMapOf<String, Boolean>()
            for (medIndex in localCompletedMeditations) {
                completedMeditationsMap[medIndex.toString()] = true
            }

            // With no bookmark the push reports chapter 1; it goes out as a string, which the
            // pull's asString parsing reads back.
            val bookmarkedChapter = playbackRepository.getBookmarkedChapter() ?: 1

            val payload = JsonObject().apply {
                addProperty("book_id", getBookId())
                addProperty("focus_chapter", bookmarkedChapter.toString())

                // Serialized as {"1":true,"4":true}, the same shape pullAndMerge reads, so a
                // pushed state can be pulled back unchanged.
                add("completed_chapters", gson.toJsonTree(completedChaptersMap))
                add("completed_meditations", gson.toJsonTree(completedMeditationsMap))

                // The payload always carries the whole local sets together with a replace flag and
                // a send-time timestamp, rather than only the changes.
                addProperty("replace", true)
                addProperty("timestamp", System.currentTimeMillis())
            }

            connection = URL(postUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "BetterNotebookLM-Android/1.0")

            // Both use blocks close the writer and the stream, so the body is fully written before
            // the response is read.
            connection.outputStream.use { os ->
                OutputStreamWriter(os, Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }
            }

            // Reading the status completes the POST; only a 2xx reply updates lastSyncedAt.
            val responseCode = connection.responseCode
            val success = responseCode in 200..299
            if (success) {
                _lastSyncedAt.value = System.currentTimeMillis()
                AppLogger.i("PROGRESS_SYNC", "Push succeeded (Chapters: ${completedChaptersMap.size}, Meditations: ${completedMeditationsMap.size})")
            } else {
                val errorMsg = "HTTP $responseCode: ${connection.responseMessage}"
                _syncError.value = errorMsg
                AppLogger.e("PROGRESS_SYNC", "Push failed: $errorMsg")
            }
            success
        } catch (e: Exception) {
            val msg = e.message ?: "Sync push error"
            _syncError.value = msg
            AppLogger.e("PROGRESS_SYNC", "Exception pushing progress: $msg", e)
            false
        } finally {
            // Runs on success, failure and exceptions, so the counter stays balanced and isSyncing
            // clears once nothing else is running.
            synchronized(_isSyncing) { _isSyncing.value = --activeSyncs > 0 }
            connection?.disconnect()
        }
    }
}
