// Part of a small working replacement for libaums: the server that UsbFileHttpServer runs on.
package me.telbera.libaums.server.http.server

import me.telbera.libaums.core.fs.UsbFile

interface HttpServer {
    /** Answers a GET of /<path> with the file at that path below root. */
    fun start(root: UsbFile)
    fun stop()
}
