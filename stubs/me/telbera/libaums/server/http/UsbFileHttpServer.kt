// Part of a small working replacement for libaums: serves the files below a directory over HTTP.
package me.telbera.libaums.server.http

import me.telbera.libaums.core.fs.UsbFile
import me.telbera.libaums.server.http.server.HttpServer

class UsbFileHttpServer(val rootFile: UsbFile, private val server: HttpServer) {
    fun start() = server.start(rootFile)
    fun stop() = server.stop()
}
