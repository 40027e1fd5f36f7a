/*
 * Tests the thumbnail path from MyPlugin through the bound TaskService to the database and to
 * Unity. It also covers binding before API 33, model loading on service creation and the frame
 * listener. Results come off the calling thread, so they are awaited by sleeping or with
 * Host.idleUntil before the asserts.
 */
package xyz.lanvibex.player.skyboxplugin

import android.database.sqlite.SQLiteDatabase
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import xyz.lanvibex.player.host.Host
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class TaskServiceTest {
    @Test
    fun thumbnailTaskStoresPngAndPredictionThenTellsUnity() {
        Host.startUnity()
        val dbPath = File(Host.app.filesDir, "skybox.db").path
        Host.createTables(dbPath)
        val video = File(Host.app.filesDir, "clip.mp4").also { Host.makeVideo(it) }
        SQLiteDatabase.openDatabase(dbPath, null, 0).use {
            // Adds a VideosDataTable row with RcgTypeDefault -1, which the second task is expected
            // to set to 0.
            it.execSQL("INSERT INTO VideosDataTable (URL, RcgTypeDefault) VALUES (?, ?)", arrayOf(video.path, -1))
        }
        val plugin = MyPlugin()
        Host.bindTaskService(plugin, dbPath)
        plugin.thumbnailTask(video.path, 32, 20)
        // The first task is expected to send nothing. The fixed sleep gives background work time
        // to run before that is checked.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), Host.unityMessages())

        plugin.thumbnailTask(video.path, 32, 20)
        Host.idleUntil { Host.unityMessages().isNotEmpty() }
        assertEquals(listOf("AllManagers.AndroidPlugin_OnDatabaseUpdated: ${video.path}"), Host.unityMessages())
        SQLiteDatabase.openDatabase(dbPath, null, 0).use { db ->
            db.rawQuery("SELECT Thumbnail, ThumbnailType FROM VideoThumbnailTable WHERE Url = ?", arrayOf(video.path)).use {
                assertTrue(it.moveToFirst())
                val png = ImageIO.read(it.getBlob(0).inputStream())
                // The stored PNG must have exactly the width and height asked for, 32 by 20.
                assertEquals(listOf(32, 20, "PNG"), listOf(png.width, png.height, it.getString(1)))
            }
            db.rawQuery("SELECT RcgTypeDefault FROM VideosDataTable WHERE URL = ?", arrayOf(video.path)).use {
                assertTrue(it.moveToFirst())
                assertEquals(0, it.getInt(0))
            }
        }
        plugin.unbindService()
    }

    @Test
    fun bindingBeforeApi33AlsoRoutesRepliesToUnity() {
        val sdk = Build.VERSION.SDK_INT
        // S_V2 is API 32. SDK_INT is restored in finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            Host.startUnity()
            Host.bindTaskService(MyPlugin(), File(Host.app.filesDir, "skybox.db").path)
            // Called directly on the service class, so only the reply path to Unity is checked.
            TaskService.sendResponse("clip.mp4")
            Host.idleUntil { Host.unityMessages().isNotEmpty() }
            assertEquals(listOf("AllManagers.AndroidPlugin_OnDatabaseUpdated: clip.mp4"), Host.unityMessages())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun serviceCreationLoadsTheModel() {
        // Cleared first, so the assertion proves that creating the service sets it.
        ImageTool.mnnIsIni = false
        Robolectric.buildService(TaskService::class.java).create()
        assertTrue(ImageTool.mnnIsIni)
    }

    @Test
    fun frameAvailableReachesTheRenderer() {
        SkyboxOnFrameAvailableListener().onFrameAvailable(SurfaceTexture(0))
        // Expects exactly one entry under the tag skybox for one frame.
        assertEquals(listOf("frame available"), ShadowLog.getLogsForTag("skybox").map { it.msg })
    }
}
