/*
 * Tests how AddOrUpdateDevice keeps a device row, reading and changing DeviceTable with plain SQL
 * between calls.
 */
package xyz.lanvibex.player.skyboxplugin

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.lanvibex.player.host.Host
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    /**
     * The tables are made once per test instance, and JUnit makes a new instance for each test.
     */
    private val path = File(Host.app.filesDir, "skybox.db").path.also { Host.createTables(it) }
    private val helper = DatabaseHelper(Host.app, path)

    /**
     * The sixth column is 1 when Last_Discovery_Time is above zero. Since setStatus zeroes that
     * time, the test sees whether the helper stamped a new one.
     */
    private fun device(): List<String> = SQLiteDatabase.openDatabase(path, null, 0).use { db ->
        db.rawQuery("SELECT DeviceName, DeviceType, Manufacturer, Icon, Status, Last_Discovery_Time > 0 FROM DeviceTable " +
            "WHERE DeviceID = ?",
            arrayOf("uuid:tv")).use { c -> c.moveToFirst(); (0 until 6).map { c.getString(it) } }
    }

    private fun setStatus(status: String) = SQLiteDatabase.openDatabase(path, null, 0).use {
        it.execSQL("UPDATE DeviceTable SET Status = ?, Last_Discovery_Time = 0 WHERE DeviceID = ?", arrayOf(status, "uuid:tv"))
    }

    @Test
    fun addOrUpdateDeviceInsertsOnlineUpdatesDetailsAndOnlyRevivesOffline() {
        helper.AddOrUpdateDevice("uuid:tv", "TV", "DLNA", "Acme", "http://tv/icon.png")
        assertEquals(listOf("TV", "DLNA", "Acme", "http://tv/icon.png", "Online", "1"), device())

        // An Offline device takes the new details and comes back Online. Further down, a device
        // marked Error is expected to keep that status.
        setStatus("Offline")
        helper.AddOrUpdateDevice("uuid:tv", "Living room", "SMB", "Acme 2", "http://tv/icon2.png")
        assertEquals(listOf("Living room", "SMB", "Acme 2", "http://tv/icon2.png", "Online", "1"), device())

        setStatus("Error")
        helper.AddOrUpdateDevice("uuid:tv", "TV", "DLNA", "Acme", "http://tv/icon.png")
        assertEquals("Error", device()[4])
    }
}
