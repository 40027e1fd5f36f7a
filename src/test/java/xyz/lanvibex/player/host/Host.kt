/*
 * Plays Unity, Android and the user for the tests. It starts an activity and fills the static
 * slots that the plug-ins read. It builds inputs: a database schema, a short video, a dictionary,
 * FAT partitions, an MBR disk image and a USB device. It delivers the broadcasts that plugging in
 * and answering permission cause. Unity's side is read back as log entries under the tag Unity.
 * Broadcasts go through send, which idles the main looper so receivers have run when it returns.
 * Work on other threads is awaited with idleUntil.
 */
package xyz.lanvibex.player.host

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.unity3d.player.UnityPlayer
import de.waldheinz.fs.fat.SuperFloppyFormatter
import de.waldheinz.fs.util.RamDisk
import org.jcodec.api.awt.AWTSequenceEncoder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import xyz.lanvibex.player.skyboxplugin.MyPlugin
import xyz.lanvibex.player.skyboxplugin.SkyboxPlugin
import xyz.lanvibex.player.skyboxplugin.TaskService
import xyz.lanvibex.player.skyboxplugin.UsbPlugin
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The host's part, as Unity, Android and the user play it: for the tests and the example. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Unity's activity, set where Unity sets it. */
    fun startUnity(): Activity {
        // Robolectric's setup takes the activity through create, start and resume before it is
        // stored in UnityPlayer, SkyboxPlugin and UsbPlugin.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        SkyboxPlugin.m_UnityActivity = activity
        UsbPlugin.mUsbManager = activity.getSystemService(UsbManager::class.java)
        return activity
    }

    fun unityMessages(): List<String> = ShadowLog.getLogsForTag("Unity").map { it.msg }

    /** Runs the main looper until condition holds, while background work goes on. */
    fun idleUntil(condition: () -> Boolean) {
        // Fails after 30 seconds with a message naming everything Unity received. It sleeps 10 ms
        // per round so background threads get time between idles.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; Unity got ${unityMessages()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The tables that Unity creates in the database. */
    fun createTables(path: String) {
        // The statements have no IF NOT EXISTS, so a second call on the same file throws because
        // the tables already exist.
        SQLiteDatabase.openOrCreateDatabase(path, null).use {
            it.execSQL("CREATE TABLE VideoThumbnailTable (Url TEXT PRIMARY KEY, Thumbnail BLOB, ThumbnailType TEXT)")
            it.execSQL("CREATE TABLE VideosDataTable (URL TEXT PRIMARY KEY, RcgTypeDefault INTEGER)")
            it.execSQL(
                "CREATE TABLE DeviceTable (DeviceID TEXT PRIMARY KEY, DeviceName TEXT, DeviceType TEXT, " +
                        "Manufacturer TEXT, Icon TEXT, Status TEXT, Last_Discovery_Time INTEGER)"
            )
        }
    }

    /** Android's part of MyPlugin.bindService, which Robolectric does not do by itself. */
    fun bindTaskService(plugin: MyPlugin, dbPath: String): TaskService {
        val service = Robolectric.buildService(TaskService::class.java).create().get()
        // Registered before plugin.bindService runs, so the connection it makes receives the
        // service's messenger binder. onBind is then given the next intent that Robolectric
        // recorded as started.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, TaskService::class.java), ComponentName(app, TaskService::class.java),
            service.mMessenger.binder
        )
        plugin.bindService(dbPath)
        service.onBind(shadowOf(app).nextStartedService)
        return service
    }

    fun makeVideo(file: File) {
        // At 25 frames a second, three identical 64×48 orange frames make a clip of 0.12 seconds.
        val encoder = AWTSequenceEncoder.createSequenceEncoder(file, 25)
        val frame = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        frame.createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, 64, 48) }.dispose()
        repeat(3) { encoder.encodeImage(frame) }
        encoder.finish()
    }

    fun writeDictionary(dir: File, schemaId: String) {
        val entries = listOf("你" to "ni", "尼" to "ni", "泥" to "ni", "拟" to "ni", "你好" to "ni hao",
            "逆" to "ni", "腻" to "ni", "呢" to "ne")
        // The file is a header closed by the line ..., then one tab-separated text and code per
        // line. Rime.selectRimeSchema reads this layout and ignores the space in codes such as ni
        // hao.
        File(dir, "$schemaId.dict.yaml").writeText(
            "---\nname: $schemaId\nversion: \"1\"\n...\n" + entries.joinToString("") { "${it.first}\t${it.second}\n" })
    }

    /** A FAT partition; a path of null bytes is a directory. */
    fun fatPartition(label: String, vararg files: Pair<String, ByteArray?>): ByteArray {
        // 2 shl 20 is 2,097,152 bytes, which is 4096 sectors of 512, so makeDrive gives each such
        // partition 4096 sectors.
        val disk = RamDisk(2 shl 20)
        val fs = SuperFloppyFormatter.get(disk).setVolumeLabel(label).format()
        for ((path, bytes) in files) {
            val names = path.split('/')
            var dir = fs.root
            // Missing parent folders are created on the way and existing ones are reused, so
            // Movies/clip.mp4 and Movies/Trips share one Movies folder.
            for (name in names.dropLast(1)) dir = (dir.getEntry(name) ?: dir.addDirectory(name)).directory
            if (bytes == null) dir.addDirectory(names.last())
            else dir.addFile(names.last()).file.write(0, ByteBuffer.wrap(bytes))
        }
        fs.close()
        return ByteArray(disk.size.toInt()).also { disk.read(0, ByteBuffer.wrap(it)) }
    }

    /** A disk image with an MBR that holds the partitions one after another. */
    fun makeDrive(image: File, vararg partitions: ByteArray): File {
        val mbr = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
        // Partitions sit back to back after the MBR sector, so two 2 MiB partitions start at
        // sectors 1 and 4097.
        var lba = 1
        partitions.forEachIndexed { i, partition ->
            val entry = 0x1BE + 16 * i
            // Each entry follows the MBR layout: 16 bytes from offset 0x1BE, with the type byte at
            // +4, the first sector at +8 and the sector count at +12.
            mbr.put(entry + 4, 0x06).putInt(entry + 8, lba).putInt(entry + 12, partition.size / 512)
            lba += partition.size / 512
        }
        mbr.putShort(510, 0xAA55.toShort())
        image.outputStream().use { out -> out.write(mbr.array()); partitions.forEach { out.write(it) } }
        return image
    }

    /** A USB mass-storage device whose device name is the disk image's path. */
    fun usbDevice(image: File): UsbDevice =
        UsbDevice.Builder(image.path, 0x0781, 0x5581, 8, 6, 0x50, "Host", "USB drive", "1.0",
            emptyArray(), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "0001"
            })

    fun attach(device: UsbDevice) {
        // The second argument gives the app permission for the device in the shadow USB manager;
        // detach clears it again.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        send(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun detach(device: UsbDevice) {
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
        send(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Whether the plug-in asked the user for permission. */
    fun permissionRequested() = PendingIntent.getBroadcast(
        app, 0, Intent(UsbPlugin.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    ) != null

    /** The user's answer to the permission dialog. */
    fun answerPermission(device: UsbDevice, granted: Boolean) = send(
        Intent(UsbPlugin.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
    )

    private fun send(intent: Intent) {
        // Idling right after the broadcast makes the receivers run before the caller goes on.
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
