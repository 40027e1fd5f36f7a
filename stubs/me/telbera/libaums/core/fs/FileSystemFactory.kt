// Part of a small working replacement for libaums: reads a partition with the first registered
// file system that knows it.
package me.telbera.libaums.core.fs

import me.telbera.libaums.core.usb.UsbCommunication
import java.io.IOException

interface FileSystem {
    val rootDirectory: UsbFile
    val volumeLabel: String?
}

interface FileSystemCreator {
    /** The file system of the partition at offset, or null when this creator can't read it. */
    fun read(drive: UsbCommunication, offset: Long, length: Long): FileSystem?
}

object FileSystemFactory {
    private val creators = mutableListOf<FileSystemCreator>()

    fun registerFileSystem(creator: FileSystemCreator) {
        creators.add(creator)
    }

    fun createFileSystem(drive: UsbCommunication, offset: Long, length: Long): FileSystem =
        creators.firstNotNullOfOrNull { it.read(drive, offset, length) }
            ?: throw IOException("Unsupported file system in the partition at byte $offset")
}
