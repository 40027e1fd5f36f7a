/*
 * Tests that logs reach Unity only after Init, and that a log from another thread arrives later
 * through the main looper.
 */
package xyz.lanvibex.player.unityloghelper

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.lanvibex.player.host.Host
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UnityLogHelperTest {
    @Test
    fun logReachesUnityAfterInitAndFromOtherThreadsThroughTheMainLooper() {
        val log = unityLogHelper.getInstance()
        log.Log("too early", unityLogHelper.LogLevel.Info)
        assertEquals(emptyList<String>(), Host.unityMessages())

        log.Init()
        log.Log("hello", unityLogHelper.LogLevel.Warning)
        // Warning goes out as logLevel 2, and the Error below goes out as 1.
        val sent = "AllManagers.AndroidPlugin_ReceiveLog: {\"message\":\"hello\",\"logLevel\":2}"
        assertEquals(listOf(sent), Host.unityMessages())

        thread { log.Log("from a worker", unityLogHelper.LogLevel.Error) }.join()
        // Still one message: the worker's log waits on the main looper and appears only once the
        // looper is idled.
        assertEquals(1, Host.unityMessages().size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "AllManagers.AndroidPlugin_ReceiveLog: {\"message\":\"from a worker\",\"logLevel\":1}",
            Host.unityMessages()[1]
        )
    }
}
