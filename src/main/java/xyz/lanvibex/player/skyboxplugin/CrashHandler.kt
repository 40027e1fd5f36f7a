/*
 * Records each uncaught exception in a Crash.log file under the app's external files directory,
 * then passes the exception on to the default handler that was installed before. init must run
 * first. It keeps the context for the file path, saves the previous handler and installs the
 * singleton as the new default. On a crash, the stack traces are turned into one string, appended
 * to the file, and then handed to the previous handler.
 */
package xyz.lanvibex.player.skyboxplugin

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer

class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    private var mDefaultHandler: Thread.UncaughtExceptionHandler? = null
    private var mContext: Context? = null

    companion object {
        private var INSTANCE: CrashHandler? = null
        val instance: CrashHandler?
            get() {
                if (INSTANCE == null) {
                    INSTANCE = CrashHandler()
                }
                return INSTANCE
            }
    }

    fun init(ctx: Context) {
        mContext = ctx
        // The old handler is saved before it is replaced so that uncaughtException can pass the
        // exception on to it. If none was set, only the log is written.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        handleException(ex)
        mDefaultHandler?.uncaughtException(thread, ex)
    }

    private fun handleException(ex: Throwable?) {
        if (ex == null) {
            return
        }
        val exinfo = collectExceptionInfo(ex)
        // The file is written on a new thread, after the Log directory is created, and waited for
        // before the previous handler ends the process; any failure is dropped silently.
        object : Thread() {
            override fun run() {
                val file = File("${mContext!!.getExternalFilesDir("")}/Log/", "Crash.log")
                try {
                    file.parentFile?.mkdirs()
                    // The file is opened in append mode, so each crash adds to the earlier entries
                    // rather than overwriting them.
                    val fos = FileOutputStream(file, true)
                    fos.write(exinfo.toByteArray())
                    fos.flush()
                    fos.close()
                } catch (e: Exception) {
                    return
                }
            }
        }.apply { start() }.join()
    }

    private fun collectExceptionInfo(ex: Throwable): String {
        val sw: Writer = StringWriter()
        val pw = PrintWriter(sw)
        // Each cause in the chain is printed after the main trace, with CRLF after every cause
        // block. The main trace also goes to standard error.
        var cause = ex.cause
        ex.printStackTrace(pw)
        ex.printStackTrace()
        while (cause != null) {
            cause.printStackTrace(pw)
            pw.append("\r\n")
            cause = cause.cause
        }
        pw.close()
        return sw.toString()
    }
}
