// Part of a small working replacement for libaums: an HttpServer on NanoHTTPD. A GET answers the
// file's bytes, a "Range: bytes=" request 206 with that part, and a path that is no file 404.
package me.telbera.libaums.server.http.server

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import me.telbera.libaums.core.fs.UsbFile
import java.io.InputStream
import java.nio.ByteBuffer

class NanoHttpdServer(hostname: String, port: Int) : HttpServer {
    private var root: UsbFile? = null

    private val httpd = object : NanoHTTPD(hostname, port) {
        override fun serve(session: IHTTPSession): Response {
            val file = root?.search(session.uri)
            if (file == null || file.isDirectory) {
                return newFixedLengthResponse(Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
            }
            val length = file.length
            val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(session.headers["range"] ?: "")
            val start = range?.groupValues?.get(1)?.toLong() ?: 0
            val end = minOf(range?.groupValues?.get(2)?.toLongOrNull() ?: length, length - 1)
            if (start >= length && range != null) {
                return newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                    .apply { addHeader("Content-Range", "bytes */$length") }
            }
            val status = if (range == null) Status.OK else Status.PARTIAL_CONTENT
            val body = UsbFileInputStream(file, start, end + 1)
            return newFixedLengthResponse(status, getMimeTypeForFile(file.name), body, end + 1 - start).apply {
                addHeader("Accept-Ranges", "bytes")
                if (range != null) addHeader("Content-Range", "bytes $start-$end/$length")
            }
        }
    }

    override fun start(root: UsbFile) {
        this.root = root
        httpd.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
    }

    override fun stop() = httpd.stop()
}

/** The bytes of a file from position up to end. */
private class UsbFileInputStream(
    private val file: UsbFile,
    private var position: Long,
    private val end: Long
) : InputStream() {
    override fun read(): Int {
        val b = ByteArray(1)
        return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (position >= end) return -1
        val count = minOf(len.toLong(), end - position).toInt()
        file.read(position, ByteBuffer.wrap(b, off, count))
        position += count
        return count
    }
}
