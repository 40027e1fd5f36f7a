// Part of a small working replacement for libaums: opens a drive's raw blocks through the
// registered communication of the chosen kind.
package me.telbera.libaums.core.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer

interface UsbCommunication : Closeable {
    /** The drive's size in bytes. */
    val size: Long

    /** Fills what remains of dest with the drive's bytes from offset on. */
    fun read(offset: Long, dest: ByteBuffer)
}

interface UsbCommunicationCreator {
    /** The drive of the device, or null when this creator can't open it. */
    fun create(device: UsbDevice, context: Context): UsbCommunication?
}

object UsbCommunicationFactory {
    enum class UnderlyingUsbCommunication { OTHER }

    private val creators = mutableListOf<UsbCommunicationCreator>()
    private var underlying: UnderlyingUsbCommunication? = null

    fun registerCommunication(creator: UsbCommunicationCreator) {
        creators.add(creator)
    }

    fun setUnderlyingUsbCommunication(kind: UnderlyingUsbCommunication) {
        underlying = kind
    }

    fun createUsbCommunication(device: UsbDevice, context: Context): UsbCommunication {
        // Only OTHER reaches the registered creators, so an unset kind throws, whereas libaums
        // defaults to its built-in Android USB communication.
        val drive = if (underlying == UnderlyingUsbCommunication.OTHER) {
            creators.firstNotNullOfOrNull { it.create(device, context) }
        } else null
        return drive ?: throw IOException("No USB communication opens ${device.deviceName}")
    }
}
