/*
 * Builds each repository and the sync manager on first use and keeps that single instance; the
 * sync manager gets the same two repositories the rest of the app reaches here.
 */
package today.betters.artofgoodlife

import android.app.Application
import today.betters.artofgoodlife.data.BookRepository
import today.betters.artofgoodlife.data.PlaybackRepository
import today.betters.artofgoodlife.data.ProgressSyncManager

/**
 * The application: creates the book data, the local progress and its sync once.
 */
class GoodLifeApp : Application() {
    val bookRepository by lazy { BookRepository(this) }
    val playbackRepository by lazy { PlaybackRepository(this) }
    val progressSyncManager by lazy { ProgressSyncManager(this, bookRepository, playbackRepository) }
}
