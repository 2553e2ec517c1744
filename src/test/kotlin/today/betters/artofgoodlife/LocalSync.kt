/*
 * A JUnit rule: before() starts a SyncServer on a free port and writes its address and passcode
 * into the preferences PlaybackRepository uses; after() stops it.
 */
package today.betters.artofgoodlife

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import today.betters.artofgoodlife.stubs.SyncServer

/**
 * Starts the stand-in sync endpoint on this machine and points the app's settings at it, as a
 * user's settings would, so that no run reaches the hosts that the code names.
 */
class LocalSync(private val passcode: String = "test-passcode") : ExternalResource() {
    lateinit var server: SyncServer
    val app: GoodLifeApp
        get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = SyncServer(passcode)
        // commit() writes synchronously, so the settings are in place before the test body runs.
        app.getSharedPreferences("good_life_playback", Context.MODE_PRIVATE).edit()
            .putString("sync_base_url", server.baseUrl)
            .putString("sync_passcode", passcode)
            .commit()
    }

    override fun after() = server.stop()
}
