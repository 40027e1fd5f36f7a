// Stand-in for libusb and the USB stick, a device that is not here: the drive's raw blocks are
// read from the file that the UsbDevice's device name names (on this host, a disk image).
package me.telbera.libaums.libusbcommunication

import android.content.Context
import android.hardware.usb.UsbDevice
import me.telbera.libaums.core.usb.UsbCommunication
import me.telbera.libaums.core.usb.UsbCommunicationCreator
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

class LibusbCommunicationCreator : UsbCommunicationCreator {
    override fun create(device: UsbDevice, context: Context): UsbCommunication? {
        val file = File(device.deviceName)
        if (!file.isFile) return null
        val image = RandomAccessFile(file, "r")
        return object : UsbCommunication {
            override val size: Long get() = image.length()

            override fun read(offset: Long, dest: ByteBuffer) {
                val start = dest.position()
                while (dest.hasRemaining()) {
                    if (image.channel.read(dest, offset + dest.position() - start) < 0) throw EOFException()
                }
            }

            override fun close() = image.close()
        }
    }
}
