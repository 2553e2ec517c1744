/*
 * Runs the real launch path and prints every node's text and content description, then the sync
 * outcome; the two waits are its only checks, and either throws on timeout.
 */
package today.betters.artofgoodlife

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): launches the app in Robolectric as Android does, with the sync pointed at
 * the stand-in endpoint, lets it settle and prints what the screen shows and the pull's outcome.
 * Not part of the test run: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val sync = LocalSync()
    private val compose = createEmptyComposeRule()

    /**
     * sync is the outer rule, so the server is up before the Compose rule and the launch, and
     * stops last.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(sync).around(compose)

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java)
        val syncManager = sync.app.progressSyncManager
        // Waits up to 10 s for the launch pull to end either way: lastSyncedAt is set on success,
        // syncError on failure.
        compose.waitUntil(10_000) {
            syncManager.lastSyncedAt.value != null || syncManager.syncError.value != null
        }
        // The first page drawn or the deck's error text both count as the screen being ready.
        compose.waitUntilAtLeastOneExists(
            hasContentDescription("Slide page", substring = true) or hasText("Unable to render slide deck."), 10_000
        )
        println("== The screen")
        // The unmerged tree lists each node's own text, not texts merged into a parent.
        compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("content description: $it") }
            }
        println("== The pull from ${sync.server.baseUrl}")
        println("lastSyncedAt: ${syncManager.lastSyncedAt.value}, syncError: ${syncManager.syncError.value}")
    }
}
