/*
 * Writes thumbnails, recognition results and discovered devices into an SQLite database at a path
 * the caller gives. onCreate and onUpgrade do nothing, so every table used here must already exist
 * in that file. The thumbnail and prediction methods each open the writable database, run one
 * statement and close it again. The device method compiles a parameterized upsert and returns what
 * executeInsert reports.
 */
package xyz.lanvibex.player.skyboxplugin

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException
import java.util.Date

class DatabaseHelper(
    context: Context?, path: String?
) : SQLiteOpenHelper(context, path, null, 1) {

    /**
     * Both hooks are empty at version 1. Opening a new file creates no tables, so later writes to
     * a missing table fail.
     */
    override fun onCreate(db: SQLiteDatabase) {}
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insertOrReplaceVideoThumbnail(
        url: String?,
        thumbnail: ByteArray?,
        type: String?
    ): Boolean {
        var res: Long
        val db = writableDatabase
        val insertRow = ContentValues()
        insertRow.put("Url", url)
        insertRow.put("Thumbnail", thumbnail)
        insertRow.put("ThumbnailType", type)
        // CONFLICT_REPLACE deletes any row that clashes on a unique key and inserts the new one.
        // The call yields the new row ID, or -1 on error, and -1 makes the method return false.
        res = db.insertWithOnConflict(
            VideoThumbnailTable,
            null,
            insertRow,
            SQLiteDatabase.CONFLICT_REPLACE
        )
        db.close()
        return res != -1L
    }

    fun updatePredict(url: String, res: Int): Boolean {
        val db = this.writableDatabase
        // Binds res to RcgTypeDefault for rows whose URL matches. Matching no row is not an error:
        // the method returns true whenever execSQL does not throw.
        db.execSQL(
            "UPDATE VideosDataTable SET RcgTypeDefault = ? WHERE URL = ?",
            arrayOf(res, url)
        )
        db.close()
        return true
    }

    @Throws(IOException::class)
    fun AddOrUpdateDevice(
        device_id: String,
        device_name: String,
        device_type: String,
        manufacturer: String,
        iconURL: String
    ): Long {
        // The upsert is keyed on DeviceID, which needs a unique constraint on that column. A new
        // ID is inserted with Status Online and the current time. An existing ID gets a fresh
        // name, type, manufacturer, icon and discovery time, but its Status takes the inserted
        // value only when it is currently 'Offline'. So an Offline row becomes Online, while any
        // other status is kept unchanged.
        val sql = """INSERT INTO $DeviceTableName 
                (DeviceID, DeviceName, DeviceType, Manufacturer, Icon, Status, Last_Discovery_Time) 
                VALUES 
                (?,?,?,?,?,?,?) 
                ON CONFLICT($DeviceID) DO UPDATE SET
                $DeviceName = excluded.$DeviceName, $DeviceType = excluded.$DeviceType, 
                $Last_Discovery_Time = excluded.$Last_Discovery_Time, $Manufacturer = excluded.$Manufacturer,
                $Icon = excluded.$Icon,
                $Status = CASE $Status WHEN '$Status_Offline' THEN excluded.$Status ELSE $Status END"""
        val stat = writableDatabase.compileStatement(sql)
        stat.bindString(1, device_id)
        stat.bindString(2, device_name)
        stat.bindString(3, device_type)
        stat.bindString(4, manufacturer)
        stat.bindString(5, iconURL)
        stat.bindString(6, Status_Online)
        // The discovery time is stored in whole seconds; for example, 12345 ms becomes 12 through
        // integer division.
        stat.bindLong(7, Date().time / 1000)
        // use closes the compiled statement even if executeInsert throws, and the result is
        // returned unchanged.
        return stat.use { it.executeInsert() }
    }

    companion object {
        private const val VideoThumbnailTable = "VideoThumbnailTable"
        private const val Thumbnail = "Thumbnail"
        private const val ThumbnailType = "ThumbnailType"

        /**
         * These are the status values that AddOrUpdateDevice writes and compares. The Offline
         * value is spliced into the SQL as a quoted literal.
         */
        private const val Status_Online = "Online"
        private const val Status_Offline = "Offline"
        private const val DeviceType_DLNA = "DLNA"
        private const val DeviceType_SMB = "SMB"
        private const val DeviceType_SMB_User_Customized = "SMB_User_Customized"

        private const val DeviceTableName = "DeviceTable"

        // Default Columns
        private const val DeviceID = "DeviceID"
        private const val DeviceName = "DeviceName"
        private const val DeviceType = "DeviceType"
        private const val Manufacturer = "Manufacturer"
        private const val Description = "Description"
        private const val Icon = "Icon"
        private const val Status = "Status"
        private const val Last_Error_Code = "Last_Error_Code"
        private const val Last_Sign_In_Time = "Last_Sign_In_Time"
        private const val Last_Discovery_Time = "Last_Discovery_Time"

        // Dialect for DeviceType = SMB
        private const val Dialect = "Dialect"

        // Security Context - Online
        private const val Session_Count = "Session_Count"
        private const val Username = "Username"
        private const val Password = "Password"

        // Security Context - Offline
        private const val Credential_Expired_Time = "Credential_Expired_Time"
        private val DeviceTableColNameList = arrayOf(
            DeviceID,
            DeviceName,
            DeviceType,
            Manufacturer,
            Description,
            Icon,
            Status,
            Last_Error_Code,
            Last_Sign_In_Time,
            Last_Discovery_Time,
            Dialect,
            Username,
            Password,
            Credential_Expired_Time,
            Session_Count
        )
        private const val PathOrUrl = "PathOrUrl"
    }
}
