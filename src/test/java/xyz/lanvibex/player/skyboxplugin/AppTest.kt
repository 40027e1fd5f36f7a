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

            old.writeBytes(byteArrayOf(4))
            app.CopyDatabaseFile(app)
            assertArrayEquals(byteArrayOf(1, 2, 3), copy.readBytes())
        } finally {
            old.delete()
        }
    }

    @Test
    fun uncaughtExceptionIsAppendedWithItsCauseToCrashLog() {
        val crash = RuntimeException("boom", IllegalStateException("the cause"))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        val log = File(app.getExternalFilesDir(""), "Log/Crash.log")
        Host.idleUntil { log.exists() && log.readText().contains("IllegalStateException: the cause") }
        assertTrue(log.readText().contains("RuntimeException: boom"))
    }
}
