/*
 * Tests the application class's start-up work: its crash handler and the one-time copy of an old
 * database into external files.
 */
package xyz.lanvibex.player.skyboxplugin

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.lanvibex.player.host.Host
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Robolectric builds the application class named in the manifest, so App's start-up has
     * already run here.
     */
    private val app = Host.app as App

    @Test
    fun startInstallsCrashHandlerAndCopiesOldDatabaseOnce() {
        assertSame(CrashHandler.instance, Thread.getDefaultUncaughtExceptionHandler())

        val old = File("/data/data/xyz.lanvibex.player.ovr/databases/db_skybox")
        val copy = File(app.getExternalFilesDir(""), "db_skybox_105")
        old.parentFile!!.mkdirs()
        try {
            old.writeBytes(byteArrayOf(1, 2, 3))
            app.CopyDatabaseFile(app)
            assertArrayEquals(byteArrayOf(1, 2, 3), copy.readBytes())

            // The test expects the second call to leave the copy as it was, even though the old
            // file changed.
            old.writeBytes(byteArrayOf(4))
            app.CopyDatabaseFile(app)
            assertArrayEquals(byteArrayOf(1, 2, 3), copy.readBytes())
        } finally {
            old.delete()
        }
    }

    @Test
    fun uncaughtExceptionIsAppendedWithItsCauseToCrashLogThenPassedOn() {
        val log = File(app.getExternalFilesDir(""), "Log/Crash.log")
        var loggedWhenPassedOn = ""
        // Installed before init, so the crash handler takes it as the handler to pass on to.
        // Because it reads the log when called, it shows the crash was written first.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> loggedWhenPassedOn = log.readText() }
        CrashHandler.instance!!.init(app)
        val crash = RuntimeException("boom", IllegalStateException("the cause"))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertTrue(loggedWhenPassedOn.contains("RuntimeException: boom"))
        assertTrue(loggedWhenPassedOn.contains("IllegalStateException: the cause"))
    }
}
