/*
 * Starts the pull, then shows the first chapter's first deck in a dark Material theme; closing the
 * viewer finishes the activity.
 */
package today.betters.artofgoodlife

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import today.betters.artofgoodlife.ui.PdfViewerScreen

/**
 * The launcher: pulls the reading progress and opens the slide viewer for the book's first
 * chapter and its deck.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as GoodLifeApp
        // Not awaited: the deck shows while the pull runs.
        app.progressSyncManager.pullAndMergeAsync()

        // first() throws if the book lists no chapters, or below, if the chapter has no artifacts.
        val chapter = app.bookRepository.bookData.chapters.first()
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                PdfViewerScreen(chapter = chapter, artifact = chapter.artifacts.first(), onClose = { finish() })
            }
        }
    }
}
