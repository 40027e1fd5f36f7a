/*
 * Lets a Unity app browse USB mass-storage drives. It watches attach and detach broadcasts, asks
 * the user for permission, opens the first drive that has partitions through libaums, and serves
 * each partition's root over HTTP on the loopback address. Each partition gets its own port,
 * starting at the port Unity set and counting up by partition index, and is recorded in
 * partitionInfoList, the state shared by the server, listing and status methods. Results go back
 * to Unity through UnitySendMessage to AllManagers. registerReceivers must run and mUsbManager
 * must be set before attach events or permission requests take effect.
 */
package xyz.lanvibex.player.skyboxplugin

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

import com.unity3d.player.UnityPlayer

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.telbera.libaums.core.UsbMassStorageDevice
import me.telbera.libaums.core.fs.FileSystemFactory
import me.telbera.libaums.core.fs.UsbFile
import me.telbera.libaums.core.usb.UsbCommunicationFactory
import me.telbera.libaums.javafs.JavaFsFileSystemCreator
import me.telbera.libaums.libusbcommunication.LibusbCommunicationCreator
import me.telbera.libaums.server.http.UsbFileHttpServer
import me.telbera.libaums.server.http.server.HttpServer
import me.telbera.libaums.server.http.server.NanoHttpdServer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import xyz.lanvibex.player.unityloghelper.unityLogHelper

object UsbPlugin {
    /**
     * Runs once, on first access to the object, so the file system and libusb communication
     * creators are registered before any UsbMassStorageDevice is opened in the permission
     * receiver.
     */
    init {
        FileSystemFactory.registerFileSystem(JavaFsFileSystemCreator())
        UsbCommunicationFactory.registerCommunication(LibusbCommunicationCreator())

        // set the underlying usb communication to "other"
        UsbCommunicationFactory.setUnderlyingUsbCommunication(UsbCommunicationFactory.UnderlyingUsbCommunication.OTHER)
    }

    /**
     * One regular file in a directory listing; convertListsToJson writes fileSize under the key
     * "size".
     */
    data class UsbFileInfo(
        val path: String,
        val fileSize: Long,
        val createdAt: Long,
        val lastModified: Long,
        val lastAccessed: Long
    )

    /**
     * One subdirectory in a directory listing; it has no size, unlike UsbFileInfo.
     */
    data class UsbDirectoryInfo(
        val path: String,
        val createdAt: Long,
        val lastModified: Long,
        val lastAccessed: Long
    )

    /**
     * Must be assigned from outside; while null, requestUsbPermission does nothing and
     * GetUsbPermission reports DETACH.
     */
    var mUsbManager: UsbManager? = null
    /**
     * The permission PendingIntent and usbPermissionReceiver's filter both use this action, so the
     * system's reply reaches that receiver.
     */
    val ACTION_USB_PERMISSION = "com.example.USB_PERMISSION"

    /**
     * Needs SkyboxPlugin.m_UnityActivity to be non-null, or the !! throws; without this call no
     * attach, detach or permission broadcast is handled.
     */
    fun registerReceivers() {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        SkyboxPlugin.m_UnityActivity!!.registerReceiver(usbDeviceReceiver, filter)

        IntentFilter(ACTION_USB_PERMISSION).also { permissionFilter ->
            SkyboxPlugin.m_UnityActivity!!.registerReceiver(usbPermissionReceiver, permissionFilter)
        }
    }

    /**
     * Attach starts the permission flow and detach shuts down every running partition server.
     */
    private val usbDeviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // Attach events are acted on only after SetUsbHttpPort has stored a valid
                    // port; otherwise the drive is only logged and ignored.
                    usbHttpPort?.let {
                        // From API 33 the typed getParcelableExtra overload is used; older
                        // releases only have the untyped one.
                        val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                        } else {
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                        }

                        // A null extra falls into the else branch and is logged as an unknown
                        // non-storage device.
                        if (device != null && isMassStorageDevice(device)) {
                            unityLogHelper.getInstance().Log("Mass Storage USBDevice Attached: ${device.deviceName}, ${device.productName}", unityLogHelper.LogLevel.Info)
                            requestUsbPermission(device)
                        } else {
                            unityLogHelper.getInstance().Log("Non-Mass Storage USBDevice Attached: ${device?.deviceName ?: "Unknown Device"}, ${device?.productName ?: "Unknown Name"}", unityLogHelper.LogLevel.Warning)
                        }

                    } ?: run {
                        unityLogHelper.getInstance().Log("USB HTTP Port not set", unityLogHelper.LogLevel.Info)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    }
                    // Only a known non-storage device returns early; a detach with no device extra
                    // still stops all servers. Servers for every partition stop, whichever storage
                    // drive was removed.
                    if (device != null && !isMassStorageDevice(device)) return

                    stopHttpServer()
                    UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_SetUsbDriveStatus", "DETACH")
                    unityLogHelper.getInstance().Log("Usb Drive detach", unityLogHelper.LogLevel.Info)
                }
            }
        }
    }

    /**
     * Handles the user's answer to requestUsbPermission and opens the drive. Unity sees PENDING
     * first, then PARTITIONERROR, FSERROR or NOTGRANT from here, or SUCCESS or HTTPERROR later
     * from startMultiHttpServer.
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Locks on the receiver object, so two permission replies are processed one after the
            // other.
            synchronized(this) {
                if (ACTION_USB_PERMISSION == intent.action) {
                    val usbDevice: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    }
                    var success = false
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // When permission is granted but no device extra is present, the block is
                        // skipped and Unity gets no status.
                        usbDevice?.apply {

                            try {
                                UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_SetUsbDriveStatus", "PENDING")

                                unityLogHelper.getInstance().Log("USB Path: ${usbDevice.deviceName}", unityLogHelper.LogLevel.Info)
                                val devices = UsbMassStorageDevice.getMassStorageDevices(usbDevice, context)

                                // Servers from an earlier drive are stopped first, so their ports
                                // and list entries do not mix with the new drive's.
                                if (partitionInfoList.isNotEmpty()) {
                                    stopHttpServer()
                                }

                                unityLogHelper.getInstance().Log("devices num: ${devices.size}", unityLogHelper.LogLevel.Warning)

                                for (device in devices) {
                                    // libaums fills partitions only after init(), so it must come
                                    // before the size check.
                                    device.init()

                                    if (device.partitions.size < 1) {
                                        continue
                                    } else {
                                        // Here success only means a partition was found; the
                                        // servers start asynchronously and their outcome is
                                        // reported separately.
                                        success = true
                                        startMultiHttpServer(device)
                                        // Only the first logical unit with at least one partition
                                        // is served; later ones are never opened.
                                        break  
                                    }
                                }

                                if (!success) {
                                    unityLogHelper.getInstance().Log("Device has no partition", unityLogHelper.LogLevel.Error)
                                    UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_SetUsbDriveStatus", "PARTITIONERROR")
                                }

                            } catch (e: Exception) {
                                // Any failure while opening or reading the device, including
                                // init(), ends up here as FSERROR.
                                unityLogHelper.getInstance().Log("Exception in USBDEVICEINIT: ${e.message} \n XPStack Trace in SkyboxPlugin:\n ${e.stackTrace.joinToString("\n")}", unityLogHelper.LogLevel.Error)
                                UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_SetUsbDriveStatus", "FSERROR")
                            }
                        }
                    } else {
                        unityLogHelper.getInstance().Log("USER NOT GRANTED", unityLogHelper.LogLevel.Warning)
                        UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_SetUsbDriveStatus", "NOTGRANT")
                    }
                }
            }
        }
    }

    /**
     * Checks the device-level class first, then every interface, so composite devices whose
     * storage is declared only on an interface still count.
     */
    private fun isMassStorageDevice(device: UsbDevice): Boolean {
        // Check if the device class is Mass Storage
        if (device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
            return true
        }

        // Check interfaces for Mass Storage
        for (i in 0 until device.interfaceCount) {
            val usbInterface: UsbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true
            }
        }

        return false
    }

    /**
     * Runs on the IO dispatcher and returns at once. Partitions are served in index order; an
     * exception stops the loop, but partitions already started stay in partitionInfoList and still
     * count as success.
     */
    private fun startMultiHttpServer(device: UsbMassStorageDevice) {
        GlobalScope.launch(Dispatchers.IO) {
            var success = false
            try {
                device.partitions.forEachIndexed { index, partition ->
                    val fs = partition.fileSystem
                    unityLogHelper.getInstance().Log("volumelabel: ${partition.volumeLabel}", unityLogHelper.LogLevel.Warning)
                    unityLogHelper.getInstance().Log("partitionNum$index", unityLogHelper.LogLevel.Warning)
                    val root = fs.rootDirectory
                    // With usbHttpPort 9000 and three partitions, the ports are 9000, 9001 and
                    // 9002; if no port was set they start at 8080.
                    val currentPort = (usbHttpPort ?: defaultUsbHttpPort) + index
                    val fileServer = startHttpServer(root, currentPort)
                    if (fileServer != null) {
                        unityLogHelper.getInstance().Log("HTTP Server started successfully on partition $index", unityLogHelper.LogLevel.Info)
                        // A partition with no volume label is reported as DefaultLabel plus its
                        // index, e.g. DefaultLabel1.
                        partitionInfoList.add(PartitionInfo(index, partition.volumeLabel?: "DefaultLabel$index", currentPort, root, fileServer))
                        success = true
                    } else {
                        unityLogHelper.getInstance().Log("Failed to start HTTP Server on partition $index", unityLogHelper.LogLevel.Error)
                    }
                }
            } catch (e: Exception) {
                unityLogHelper.getInstance().Log("Error starting Multi HTTP Server: ${e.message} \n XPStack Trace in SkyboxPlugin:\n ${e.stackTrace.joinToString("\n")}", unityLogHelper.LogLevel.Error)
            }
            // The final status is sent from the main thread: SUCCESS if at least one partition
            // server started, HTTPERROR if none did.
            withContext(Dispatchers.Main) {
                if (success) {
                    UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_SetUsbDriveStatus", "SUCCESS")
                } else {
                    UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_SetUsbDriveStatus", "HTTPERROR")
                }
            }
        }
    }

    private var usbHttpPort: Int? = null
    private var defaultUsbHttpPort: Int = 8080

    /**
     * A string that is not an integer is logged and the previous port, or null, is kept. The value
     * is not range-checked.
     */
    fun SetUsbHttpPort(port: String) {
        try {
            usbHttpPort = port.toInt()
        } catch (e: NumberFormatException) {
            unityLogHelper.getInstance().Log("Invalid port number: $port", unityLogHelper.LogLevel.Error)
        }
    }

    /**
     * The server binds only to the loopback address, so it can be reached from this device alone.
     * Returns null instead of throwing when the server cannot be created or started, e.g. if the
     * port is in use.
     */
    private fun startHttpServer(root: UsbFile, port: Int): UsbFileHttpServer? {
        return  try {
            val httpServer: HttpServer = NanoHttpdServer(InetAddress.getLoopbackAddress().hostAddress, port)// 指定端口
            val fileServer = UsbFileHttpServer(root, httpServer)
            fileServer.start()
            unityLogHelper.getInstance().Log("HTTP Server started on port $port", unityLogHelper.LogLevel.Info)
            fileServer
        } catch (e: Exception) {
            unityLogHelper.getInstance().Log("Error starting HTTP Server: ${e.message} , port: $port \n XPStack Trace in SkyboxPlugin:\n ${e.stackTrace.joinToString("\n")}", unityLogHelper.LogLevel.Error)
            null
        }
    }

    /**
     * Each server is stopped in its own try, so one failure does not keep the others running; the
     * list is cleared even when stops fail. CopyOnWriteArrayList lets this loop iterate a snapshot
     * while coroutines add entries.
     */
    private fun stopHttpServer() {
        for (partitionInfo in partitionInfoList) {
            try {
                partitionInfo.fileServer?.stop()
                unityLogHelper.getInstance().Log("HTTP Server for partition ${partitionInfo.index} stopped", unityLogHelper.LogLevel.Info)
            } catch (e: Exception) {
                unityLogHelper.getInstance().Log("Error stopping HTTP Server for partition ${partitionInfo.index}: ${e.message} \n XPStack Trace in SkyboxPlugin:\n ${e.stackTrace.joinToString("\n")}", unityLogHelper.LogLevel.Error)
            }
        }
        partitionInfoList.clear() // 清空 partitionInfoList
        unityLogHelper.getInstance().Log("All HTTP servers stopped and partitionInfoList cleared", unityLogHelper.LogLevel.Info)
    }

    /**
     * Returns the subdirectories and files found directly under directoryPath, relative to root.
     * If the directory is missing, is a file, or an IOException occurs, it logs and returns
     * whatever was collected so far, usually two empty lists.
     */
    private fun listFilesInDirectory(root: UsbFile, directoryPath: String): Pair<List<UsbDirectoryInfo>, List<UsbFileInfo>> {
        val directoryList = mutableListOf<UsbDirectoryInfo>()
        val fileList = mutableListOf<UsbFileInfo>()

        try {
            // 根据 directoryPath 进行搜索
            val directory = if (directoryPath.isEmpty()) root else root.search(directoryPath)

            if (directory != null && directory.isDirectory) {
                // Child paths follow the form of the request: an empty path gives "/a.mp4", while
                // the path "Movies" gives "Movies/a.mp4".
                directory.listFiles().forEach { file ->
                    // 跳过 "." 和 ".."
                    if (file.name != "." && file.name != "..") {
                        // 创建路径
                        val filePath = if (directoryPath.isEmpty()) {
                            "/" + file.name
                        } else {
                            "$directoryPath/${file.name}"
                        }

                        if (file.isDirectory) {
                            directoryList.add(UsbDirectoryInfo(
                                path = filePath,
                                createdAt = file.createdAt(),
                                lastModified = file.lastModified(),
                                lastAccessed = file.lastAccessed()
                            ))
                        } else {
                            fileList.add(UsbFileInfo(
                                path = filePath,
                                fileSize = file.length,
                                createdAt = file.createdAt(),
                                lastModified = file.lastModified(),
                                lastAccessed = file.lastAccessed()
                            ))
                        }
                    }
                }
            } else {
                unityLogHelper.getInstance().Log("Directory not found or is not a directory: $directoryPath", unityLogHelper.LogLevel.Error)
            }
        } catch (e: IOException) {
            unityLogHelper.getInstance().Log("IOException occurred: ${e.message} \nXPStack Trace in SkyboxPlugin:\n ${e.stackTrace.joinToString("\n")}", unityLogHelper.LogLevel.Error)
        }

        return Pair(directoryList, fileList)
    }

    /**
     * Builds one JSON object with index, directoryPath, a directories array and a files array, in
     * the shape that Unity receives via AndroidPlugin_ReceiveUsbDirectoryPath.
     */
    private fun convertListsToJson(directoryList: List<UsbDirectoryInfo>, fileList: List<UsbFileInfo>, directoryPath: String, index: Int): String {
        val jsonObject = JSONObject()

        jsonObject.put("index", index)
        jsonObject.put("directoryPath", directoryPath)


        val directoriesJson = JSONArray()
        directoryList.forEach { directory ->
            val dirJson = JSONObject()
            dirJson.put("path", directory.path)
            dirJson.put("createdAt", directory.createdAt)
            dirJson.put("lastModified", directory.lastModified)
            dirJson.put("lastAccessed", directory.lastAccessed)
            directoriesJson.put(dirJson)
        }
        jsonObject.put("directories", directoriesJson)


        val filesJson = JSONArray()
        fileList.forEach { file ->
            val fileJson = JSONObject()
            fileJson.put("path", file.path)
            fileJson.put("size", file.fileSize)
            fileJson.put("createdAt", file.createdAt)
            fileJson.put("lastModified", file.lastModified)
            fileJson.put("lastAccessed", file.lastAccessed)
            filesJson.put(fileJson)
        }

        jsonObject.put("files", filesJson)

        return jsonObject.toString()
    }

    /**
     * Results come back asynchronously through UnitySendMessage, not as a return value. The index
     * must match a PartitionInfo index from GetPartitionInfo; an unknown index, or no mounted
     * drive, sends nothing.
     */
    fun GetUsbFileByDirectoryPath(directoryPath: String , index: Int) {
        GlobalScope.launch(Dispatchers.IO) {
            val rootDirectory = partitionInfoList.find { it.index == index }?.rootDirectory
            if (rootDirectory != null) {
                val (directoryList, fileList) = listFilesInDirectory(rootDirectory, directoryPath)
                val json = convertListsToJson(directoryList, fileList, directoryPath, index)

                withContext(Dispatchers.Main) {
                    UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_ReceiveUsbDirectoryPath", json)
                }
            }
        }
    }

    /**
     * Holds one entry per running partition server. It is filled by startMultiHttpServer, emptied
     * by stopHttpServer and read by GetPartitionInfo and GetUsbFileByDirectoryPath.
     */
    private val partitionInfoList = CopyOnWriteArrayList<PartitionInfo>()

    /**
     * Returns a synchronous snapshot as a JSON array of index, label and port. It is "[]" when no
     * drive is served, including while startMultiHttpServer is still running.
     */
    @Throws(JSONException::class)
    fun GetPartitionInfo(): String {
        val jsonArray = JSONArray()
        for (partitionInfo in partitionInfoList) {
            val jsonObject = JSONObject().apply {
                put("index", partitionInfo.index)
                put("label", partitionInfo.label)
                put("port", partitionInfo.port)
            }
            jsonArray.put(jsonObject)
        }
        return jsonArray.toString()
    }

    /**
     * On API 31 and later the PendingIntent must be mutable so the system can add the device and
     * granted extras that usbPermissionReceiver reads.
     */
    private fun requestUsbPermission(usbDevice: UsbDevice) {
        val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        // Request code 0 and the same action give every device the same PendingIntent; the device
        // is told apart by the extra the system adds.
        val permissionIntent = PendingIntent.getBroadcast(
            SkyboxPlugin.m_UnityActivity,
            0,
            Intent(ACTION_USB_PERMISSION),
            flags
        )
        mUsbManager?.requestPermission(usbDevice, permissionIntent)
    }

    /**
     * Lets Unity start the flow for drives that were plugged in before the receivers were
     * registered. Unlike the attach handler it does not require SetUsbHttpPort, so servers fall
     * back to port 8080.
     */
    fun GetUsbPermission() {
        val deviceList = mUsbManager?.deviceList
        // An empty device list, or a null one while mUsbManager is unset, is reported to Unity as
        // DETACH.
        if (!deviceList.isNullOrEmpty()) {
            for (device in deviceList.values) {
                if (isMassStorageDevice(device)) {
                    unityLogHelper.getInstance().Log("Mass Storage USBDevice Attached: ${device.deviceName}, ${device.productName}", unityLogHelper.LogLevel.Info)
                    requestUsbPermission(device)
                } else {
                    unityLogHelper.getInstance().Log("Non-Mass Storage USBDevice Attached: ${device.deviceName}, ${device.productName}", unityLogHelper.LogLevel.Warning)
                }
            }
        } else {
            UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_SetUsbDriveStatus", "DETACH")
        }
    }

}
