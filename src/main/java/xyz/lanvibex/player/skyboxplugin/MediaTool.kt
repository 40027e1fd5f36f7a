/*
 * Bridges native thumbnail work to the database. createDatabaseHelper must run before any
 * Callback. Callback stores a PNG thumbnail and a prediction value for a url and, when the
 * thumbnail row is written, has TaskService send a response for that url.
 */
package xyz.lanvibex.player.skyboxplugin

import android.content.Context
import android.util.Log

object MediaTool {

    var dbHelper:DatabaseHelper? =null
    fun createDatabaseHelper(context: Context,path: String?){
        Log.w("xptest,MediaTool","service create db:"+context+"path:"+path)
        dbHelper = DatabaseHelper(context,path)
    }
    init{

        try{
            System.loadLibrary("MediaTool")
        }catch (e:UnsatisfiedLinkError)
        {
            Log.e("xptest,MediaTool",e.stackTraceToString())
        }
    }
    external fun InitMediaTool(width: Int,height:Int)
    external fun GetThumbnailAsync(url:String,width:Int,height:Int)
    @JvmStatic
    fun Callback(url:String,buffer:ByteArray,predictRes:Int){
        try{
            Log.w("xptest,MediaTool","mediaCallback bufferlength:"+buffer.size)
            val insertBool  = dbHelper!!.insertOrReplaceVideoThumbnail(url,buffer,"PNG")
            dbHelper!!.updatePredict(url,predictRes)
            if(insertBool){
                Log.i("xptest,MediaTool","InsertOrReplaceThumbnail success,url:"+url+",predictRes:"+predictRes)
                TaskService.sendResponse(url)
            }else{
                Log.w("xptest,MediaTool","InsertOrReplaceThumbnail failed,url:"+url);
            }
        }catch (e:Exception){
            Log.e("xptest",e.stackTraceToString())
        }
    }
}
