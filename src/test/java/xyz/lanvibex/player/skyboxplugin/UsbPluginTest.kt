/*
 * Tests the USB drive plug-in end to end. A disk image built by Host poses as the drive,
 * permission is answered through broadcasts, and each partition is served over HTTP on its own
 * port. Status messages to Unity are read in order with statuses.
 */
package xyz.lanvibex.player.skyboxplugin

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.lanvibex.player.host.Host
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UsbPluginTest {
    /**
     * Byte values cycle every 251 bytes, so a wrong offset in a range reply shows up as different
     * bytes.
     */
    private val clip = ByteArray(3000) { (it % 251).toByte() }

    @Before
    fun startUnity() {
        Host.startUnity()
        UsbPlugin.registerReceivers()
    }

    private fun drive(vararg partitions: ByteArray) =
        Host.usbDevice(Host.makeDrive(File.createTempFile("drive", ".img"), *partitions))

    private fun statuses() = Host.unityMessages().filter { it.startsWith("AllManagers.AndroidPlugin_SetUsbDriveStatus") }
        .map { it.substringAfter(": ") }

    private fun get(url: String, range: String? = null) = (URL(url).openConnection() as HttpURLConnection).run {
        range?.let { setRequestProperty("Range", it) }
        // The body is read only below 400, because HttpURLConnection's inputStream throws for
        // error codes.
        responseCode to (if (responseCode < 400) inputStream.readBytes() else null)
    }

    @Test
    fun servesEachPartitionOfAnAttachedDriveUntilDetach() {
        val device = drive(
            Host.fatPartition("MOVIES", "Movies/clip.mp4" to clip, "Movies/Trips" to null, "notes.txt" to byteArrayOf(1)),
            Host.fatPartition("MUSIC")
        )
        // Attaching before any port is set, and after a port string that is not a number, asks for
        // no permission. A later bad string leaves the valid port in place.
        Host.attach(device)
        UsbPlugin.SetUsbHttpPort("not a port")
        Host.attach(device)
        assertFalse(Host.permissionRequested())

        val port = ServerSocket(0).use { it.localPort }
        UsbPlugin.SetUsbHttpPort("$port")
        UsbPlugin.SetUsbHttpPort("nor this")
        Host.attach(device)
        assertTrue(Host.permissionRequested())
        Host.answerPermission(device, true)
        Host.idleUntil { statuses().size == 2 }
        assertEquals(listOf("PENDING", "SUCCESS"), statuses())
        // Partition index i is served on port + i: MOVIES on the port itself and MUSIC on the
        // next.
        assertEquals(
            "[{\"index\":0,\"label\":\"MOVIES\",\"port\":$port},{\"index\":1,\"label\":\"MUSIC\",\"port\":${port + 1}}]",
            UsbPlugin.GetPartitionInfo()
        )

        UsbPlugin.GetUsbFileByDirectoryPath("/Movies", 0)
        val listed = { Host.unityMessages().lastOrNull { it.contains("ReceiveUsbDirectoryPath") } }
        Host.idleUntil { listed() != null }
        val listing = JSONObject(listed()!!.substringAfter(": "))
        val file = listing.getJSONArray("files").getJSONObject(0)
        assertEquals(listOf("/Movies/clip.mp4", 3000L), listOf(file.getString("path"), file.getLong("size")))
        // Checks that the listing carries real millisecond timestamps rather than zero.
        assertTrue(file.getLong("lastModified") > 1_500_000_000_000)
        assertEquals("/Movies/Trips", listing.getJSONArray("directories").getJSONObject(0).getString("path"))

        val base = "http://127.0.0.1:$port/Movies/clip.mp4"
        assertEquals(200, get(base).first)
        assertTrue(clip.contentEquals(get(base).second))
        // bytes=100-199 is inclusive, so the 206 reply holds 100 bytes, clip[100] to clip[199]. A
        // directory path gives 404.
        assertEquals(206, get(base, "bytes=100-199").first)
        assertTrue(clip.copyOfRange(100, 200).contentEquals(get(base, "bytes=100-199").second))
        assertEquals(404, get("http://127.0.0.1:$port/Movies").first)

        Host.detach(device)
        assertEquals("DETACH", statuses().last())
        assertEquals("[]", UsbPlugin.GetPartitionInfo())
        // After detach nothing is listening, so a request fails with an I/O error instead of
        // returning a status.
        assertTrue(runCatching { get(base) }.exceptionOrNull() is IOException)
    }

    @Test
    fun refusedPermissionEmptyDriveUnknownFileSystemAndNoDrive() {
        UsbPlugin.GetUsbPermission()
        // With no drive attached, asking for permission reports DETACH.
        assertEquals(listOf("DETACH"), statuses())

        val fat = drive(Host.fatPartition("A"))
        Host.answerPermission(fat, false)
        assertEquals("NOTGRANT", statuses().last())

        // An image with an empty partition table gives PARTITIONERROR. A 64 KiB partition of
        // zeros, 128 sectors with no file system, gives FSERROR.
        Host.answerPermission(drive(), true)
        assertEquals(listOf("PENDING", "PARTITIONERROR"), statuses().takeLast(2))

        Host.answerPermission(drive(ByteArray(64 * 1024)), true)
        assertEquals(listOf("PENDING", "FSERROR"), statuses().takeLast(2))
    }
}
