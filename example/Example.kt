/*
 * Drives every plug-in once under Robolectric and prints what Unity would receive after each job.
 * Host plays Unity, Android and the user. Plug-ins reach Unity only through messages that
 * Host.unityMessages reads back, so each job ends with printUnityMessages. Host.startUnity must
 * run first, because it fills the static activity and USB manager slots that the plug-ins read.
 * Jobs that finish on other threads are awaited with Host.idleUntil, which keeps the main looper
 * turning while it polls.
 */
import android.graphics.SurfaceTexture
import android.os.Looper
import com.belvebex.trime.RimePlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.lanvibex.player.host.Host
import xyz.lanvibex.player.skyboxplugin.DatabaseHelper
import xyz.lanvibex.player.skyboxplugin.MyPlugin
import xyz.lanvibex.player.skyboxplugin.SkyboxOnFrameAvailableListener
import xyz.lanvibex.player.skyboxplugin.UsbPlugin
import xyz.lanvibex.player.unityloghelper.unityLogHelper
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files

/**
 * The example: Robolectric starts the app, this plays Unity's part and calls each job once, and
 * every message that Unity receives is printed. Run it with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Count of Unity messages already printed. The message list only grows, so this count marks
     * where the next job's output starts.
     */
    private var printed = 0

    private fun printUnityMessages(job: String) {
        println("== $job")
        Host.unityMessages().drop(printed).forEach { println("Unity <- $it") }
        printed = Host.unityMessages().size
    }

    @Test
    fun run() {
        val dir = Files.createTempDirectory("example").toFile()
        println("== Android started ${Host.app.javaClass.name}; crash handler ${Thread.getDefaultUncaughtExceptionHandler()?.javaClass?.name}")
        Host.startUnity()

        unityLogHelper.getInstance().Init()
        unityLogHelper.getInstance().Log("Hello from Android", unityLogHelper.LogLevel.Info)
        printUnityMessages("log bridge")

        // Hands the default handler a made-up exception directly instead of throwing one, so the
        // crash path runs while this test thread keeps going.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("example crash"))
        val crashLog = File(Host.app.getExternalFilesDir(""), "Log/Crash.log")
        // The log is polled for rather than read at once, because nothing here guarantees it is
        // written before uncaughtException returns.
        Host.idleUntil { crashLog.exists() }
        println("== ${crashLog.path}: ${crashLog.readLines().first()}")

        val rime = RimePlugin()
        Host.writeDictionary(dir, "pinyin")
        rime.RimePluginStartUp(dir.path)
        rime.RimePluginSelectSchema("pinyin")
        "ni1".forEach { rime.RimePluginProcessKey(it.code) }
        // The keys n, i and 1 built the code ni and picked its first candidate, so with Host's
        // dictionary this commit should be 你.
        rime.RimePluginGetCommit()
        printUnityMessages("Rime: typed n, i, 1")

        val dbPath = File(dir, "skybox.db").path
        Host.createTables(dbPath)
        val video = File(dir, "clip.mp4").also { Host.makeVideo(it) }
        val thumbnails = MyPlugin()
        Host.bindTaskService(thumbnails, dbPath)
        shadowOf(Looper.getMainLooper()).idle()
        thumbnails.thumbnailTask(video.path, 256, 160)
        Host.idleUntil { Host.unityMessages().size > printed }
        thumbnails.unbindService()
        printUnityMessages("thumbnail of ${video.path}")

        val rowId = DatabaseHelper(Host.app, dbPath).AddOrUpdateDevice("uuid:tv", "TV", "DLNA", "Acme", "http://tv/icon.png")
        println("== DeviceTable row $rowId: uuid:tv")

        val drive = Host.usbDevice(File(dir, "usb.img").apply {
            writeBytes(Host.fatPartition("USBDRIVE", "Movies/hello.txt" to "Hello over HTTP".toByteArray()))
        })
        UsbPlugin.registerReceivers()
        // Port 0 makes the system pick a free port, which is read and released for the plug-in.
        // UsbPluginTest shows that the partition at index i is served on this port plus i.
        val port = ServerSocket(0).use { it.localPort }
        UsbPlugin.SetUsbHttpPort("$port")
        Host.attach(drive)
        Host.answerPermission(drive, true)
        Host.idleUntil { Host.unityMessages().any { it.endsWith("SUCCESS") || it.endsWith("ERROR") } }
        println("GetPartitionInfo: ${UsbPlugin.GetPartitionInfo()}")
        UsbPlugin.GetUsbFileByDirectoryPath("/Movies", 0)
        Host.idleUntil { Host.unityMessages().any { it.contains("ReceiveUsbDirectoryPath") } }
        val url = "http://127.0.0.1:$port/Movies/hello.txt"
        println("GET $url: ${URL(url).readText()}")
        Host.detach(drive)
        printUnityMessages("USB drive")

        SkyboxOnFrameAvailableListener().onFrameAvailable(SurfaceTexture(0))
        println("== frame handed to the renderer stand-in")
    }
}
