// Part of a small working replacement for libaums, which the registries here don't serve: a USB
// mass-storage drive, its partition table and the file system of each partition.
package me.telbera.libaums.core

import android.content.Context
import android.hardware.usb.UsbDevice
import me.telbera.libaums.core.fs.FileSystem
import me.telbera.libaums.core.fs.FileSystemFactory
import me.telbera.libaums.core.usb.UsbCommunicationFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Partition(val fileSystem: FileSystem) {
    val volumeLabel: String?
        get() = fileSystem.volumeLabel
}

class UsbMassStorageDevice private constructor(
    private val usbDevice: UsbDevice,
    private val context: Context
) {
    var partitions: List<Partition> = emptyList()
        private set

    /**
     * Opens the drive and reads its partition table: the MBR's entries with a non-zero type, or
     * the whole drive when sector 0 is itself a FAT boot sector.
     */
    fun init() {
        // Unlike libaums, whose init throws IllegalStateException without USB permission for the
        // device, no permission is checked here.
        val drive = UsbCommunicationFactory.createUsbCommunication(usbDevice, context)
        val sector = ByteBuffer.allocate(SECTOR_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        drive.read(0, sector)
        val text = String(sector.array(), Charsets.US_ASCII)
        val regions = if (text.startsWith("FAT", 0x36) || text.startsWith("FAT32", 0x52)) {
            listOf(0L to drive.size)
        } else {
            (0 until 4).map { 0x1BE + 16 * it }.filter { sector.get(it + 4).toInt() != 0 }.map {
                sector.getInt(it + 8).toUInt().toLong() * SECTOR_SIZE to
                        sector.getInt(it + 12).toUInt().toLong() * SECTOR_SIZE
            }
        }
        partitions = regions.map { (offset, length) ->
            Partition(FileSystemFactory.createFileSystem(drive, offset, length))
        }
    }

    companion object {
        private const val SECTOR_SIZE = 512
        private const val CLASS_MASS_STORAGE = 8

        /** One device for each mass-storage interface, or for a mass-storage device class. */
        @JvmStatic
        fun getMassStorageDevices(usbDevice: UsbDevice, context: Context): Array<UsbMassStorageDevice> {
            var count = (0 until usbDevice.interfaceCount)
                .count { usbDevice.getInterface(it).interfaceClass == CLASS_MASS_STORAGE }
            if (count == 0 && usbDevice.deviceClass == CLASS_MASS_STORAGE) count = 1
            return Array(count) { UsbMassStorageDevice(usbDevice, context) }
        }
    }
}
