/*
 * Reads a model file from the app assets into a direct buffer and passes it, with its byte size,
 * to native code through MnnInitialize. mnnIsIni records the native result and stays false if
 * reading throws. The ImageTool library is loaded when the object is first used, which happens
 * before any native call.
 */
package xyz.lanvibex.player.skyboxplugin

import android.content.Context
import android.util.Log
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel

object ImageTool {
    class MnnModel(val data:ByteBuffer,val modelSize:Int)

    var mnnIsIni = false
    fun InitializeMnnModel(context: Context){
        try{
            val bigDataModelTxt: InputStream =context.assets.open("bigdatamodel219.txt")
            // The buffer is direct, so native code can reach its memory, and its capacity comes
            // from available() on the asset stream.
            val byteBuffer: ByteBuffer =ByteBuffer.allocateDirect(bigDataModelTxt.available())
            val channel: ReadableByteChannel =Channels.newChannel(bigDataModelTxt)
            channel.read(byteBuffer)
            // rewind resets the position to 0 after the read so the native side reads the data
            // from the start. The limit stays at the capacity, which is the size passed on.
            byteBuffer.rewind()
            channel.close()
            mnnIsIni =MnnInitialize(MnnModel(byteBuffer,byteBuffer.limit()))
            if(mnnIsIni){
                Log.w("xptest,MyService","Mnn initialize success!")
            }else{
                Log.e("xptest,MyService","Mnn initialize failed!")
            }
        }catch (e:Exception){
            Log.e("xptest,MyService",e.stackTraceToString())
        }
    }
    external fun MnnInitialize(mnnModel:MnnModel?):Boolean
    init{

        try{
            System.loadLibrary("ImageTool")
        }catch (e:UnsatisfiedLinkError)
        {
            Log.e("xptest,ImageTool",e.stackTraceToString())
        }
    }
}
