// Part of a small working replacement for libaums: a file or directory on a drive.
package me.telbera.libaums.core.fs

import java.nio.ByteBuffer

interface UsbFile {
    val name: String
    val isDirectory: Boolean

    /** The file's size in bytes. */
    val length: Long

    fun listFiles(): Array<UsbFile>

    /** The file at path below this directory (a leading slash is allowed), or null. */
    fun search(path: String): UsbFile?

    /** Milliseconds since the epoch. */
    fun createdAt(): Long
    fun lastModified(): Long
    fun lastAccessed(): Long

    /** Fills what remains of dest with the file's bytes from offset on. */
    fun read(offset: Long, dest: ByteBuffer)
}
