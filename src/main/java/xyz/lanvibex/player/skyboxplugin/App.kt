package xyz.lanvibex.player.skyboxplugin

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class App: Application() {

    override fun onCreate() {
        super.onCreate()
        CrashHandler.instance?.init(applicationContext)

        CopyDatabaseFile(applicationContext)
    }

    fun CopyDatabaseFile(context: Context) {
        val externalFilesPathPrefix = context.getExternalFilesDir("")!!.absolutePath
        val newDatabaseFilePath = externalFilesPathPrefix + "/db_skybox_105"

        val oldPath = "/data/data/xyz.lanvibex.player.ovr/databases/db_skybox"

        val oldFile = File(oldPath)
        val newFile = File(newDatabaseFilePath)

        // A whole copy runs at most once, as a failed one deletes its part: skipped when the new
        // file already exists, or when there is no old database to carry over.
        if (newFile.exists() || !oldFile.exists()) {
            Log.d("skybox android", "db_skybox exists or old database not exists, return")
            return
        }

        // Copy database
        try {
            val inputStream: InputStream = FileInputStream(oldPath);

            val outputStream: OutputStream = FileOutputStream(newFile)
            val buffer = ByteArray(1024)
            var length: Int
            // Reads 1024-byte chunks until read returns -1 at end of file; only the bytes actually
            // read are written, so a short last chunk is not padded.
            while ((inputStream.read(buffer).also { length = it }) != -1) {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close()
            outputStream.close()
        } catch (e: Exception) {
            Log.e("skybox android", "CopyDatabaseFile error : " + e.message)
            newFile.delete()
            e.printStackTrace()
        }
    }
}
