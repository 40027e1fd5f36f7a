// Part of a small working replacement for libaums: hands FAT partitions to fat32-lib.
package me.telbera.libaums.javafs

import de.waldheinz.fs.BlockDevice
import de.waldheinz.fs.FsDirectory
import de.waldheinz.fs.FsDirectoryEntry
import de.waldheinz.fs.ReadOnlyException
import de.waldheinz.fs.fat.FatFileSystem
import me.telbera.libaums.core.fs.FileSystem
import me.telbera.libaums.core.fs.FileSystemCreator
import me.telbera.libaums.core.fs.UsbFile
import me.telbera.libaums.core.usb.UsbCommunication
import java.nio.ByteBuffer

class JavaFsFileSystemCreator : FileSystemCreator {
    override fun read(drive: UsbCommunication, offset: Long, length: Long): FileSystem? {
        val fat = try {
            // The partition is opened read-only here, and PartitionDevice answers every write with
            // ReadOnlyException, so no file on the drive can be changed, unlike libaums, which can
            // also write to FAT drives.
            FatFileSystem.read(PartitionDevice(drive, offset, length), true)
        } catch (e: Exception) {
            return null
        }
        return object : FileSystem {
            override val rootDirectory: UsbFile = FatUsbFile(null, fat.root)
            override val volumeLabel: String? = fat.volumeLabel
        }
    }
}

/** The part of the drive that a partition takes, read-only. */
private class PartitionDevice(
    private val drive: UsbCommunication,
    private val offset: Long,
    private val length: Long
) : BlockDevice {
    override fun getSize() = length
    override fun read(devOffset: Long, dest: ByteBuffer) = drive.read(offset + devOffset, dest)
    override fun write(devOffset: Long, src: ByteBuffer) = throw ReadOnlyException()
    override fun flush() {}
    override fun getSectorSize() = 512
    override fun close() {}
    override fun isClosed() = false
    override fun isReadOnly() = true
}

/** A directory entry, or the root directory when entry is null. */
private class FatUsbFile(private val entry: FsDirectoryEntry?, root: FsDirectory? = null) : UsbFile {
    private val directory: FsDirectory? by lazy { root ?: entry?.takeIf { it.isDirectory }?.directory }

    override val name: String get() = entry?.name ?: ""
    override val isDirectory: Boolean get() = entry?.isDirectory ?: true
    override val length: Long get() = if (entry?.isFile == true) entry.file.length else 0

    override fun listFiles(): Array<UsbFile> =
        directory?.map { FatUsbFile(it) }?.toTypedArray() ?: emptyArray()

    override fun search(path: String): UsbFile? {
        var file: FatUsbFile? = this
        for (name in path.split('/').filter { it.isNotEmpty() }) {
            file = file?.directory?.getEntry(name)?.let { FatUsbFile(it) }
        }
        return file
    }

    override fun createdAt() = entry?.created ?: 0
    override fun lastModified() = entry?.lastModified ?: 0
    override fun lastAccessed() = entry?.lastAccessed ?: 0
    override fun read(offset: Long, dest: ByteBuffer) = entry!!.file.read(offset, dest)
}
