/*
 * Groups a partition's index, label and port with its root UsbFile and UsbFileHttpServer in one
 * immutable record.
 */
package xyz.lanvibex.player.skyboxplugin

import me.telbera.libaums.core.fs.UsbFile
import me.telbera.libaums.server.http.UsbFileHttpServer

data class PartitionInfo(
        val index: Int,
        val label: String,
        val port: Int,
        val rootDirectory: UsbFile,
        val fileServer: UsbFileHttpServer
)
