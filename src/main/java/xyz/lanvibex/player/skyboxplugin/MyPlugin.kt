/*
 * Connects Unity to TaskService through a pair of Messengers. bindService gives the service a
 * Messenger for results and binds to it. Once connected, the service's own Messenger is kept, and
 * thumbnailTask sends requests through it. Results arrive on the main looper and are forwarded
 * into Unity. If the service disconnects, the plugin rebinds with the last database path.
 */
package xyz.lanvibex.player.skyboxplugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import com.unity3d.player.UnityPlayer

class MyPlugin {
    private var TaskServiceMessenger:Messenger? =null;
    private var isBound = false
    /**
     * Runs on the main looper; MSG_DATABASEUPDATECALLBACK carries the url of an updated entry,
     * forwarded to AllManagers in Unity.
     */
    inner class UnityCallbackHandler : Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: Message) {
            when(msg.what){
                // database update callback from the service
                TaskService.MSG_DATABASEUPDATECALLBACK -> {
                    val url = msg.data.getString("url")
                    Log.i("xptest,MyPlugin","MainActivity Received DatabaseUpdateCallback : $url")
                    UnityPlayer.UnitySendMessage("AllManagers","AndroidPlugin_OnDatabaseUpdated",url)
                }
                else ->super.handleMessage(msg)
            }
        }
    }

    fun bindService(path:String?){
        // The path is kept in the companion so that onServiceDisconnected can rebind with the same
        // path.
        dbPath = path
        Log.w("xptest,MyPlugin","bindService")
        val intent = Intent(
            UnityPlayer.currentActivity, TaskService::class.java)
        intent.putExtra("UnityCallbackMessenger", Messenger(UnityCallbackHandler()))
        intent.putExtra("database_path", path)
        UnityPlayer.currentActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        // This is set at once, before any connection arrives; TaskServiceMessenger stays null
        // until onServiceConnected runs.
        isBound = true
    }
    fun unbindService(){
        Log.w("xptest,MyPlugin","unbindService")
        // Unbinding is skipped only when bindService has not been called since the last unbind; a
        // binding whose connection has not arrived yet is released too.
        if(isBound){
            UnityPlayer.currentActivity.unbindService(mConnection)
            isBound = false
        }
    }
    fun thumbnailTask(url:String,width:Int,height:Int){
        Log.w("xptest,MyPlugin","thumbnailTask,string:$url,w:$width,h:$height")
        // Requests made before the service connects, or after it disconnects, are dropped without
        // notice.
        if(TaskServiceMessenger ==null)
        {
            return
        }
        val bundle = Bundle()
        bundle.putString("url", url)

        // thumbnail task request
        val msg = Message.obtain(null, TaskService.MSG_THUMBNAILTASK, width, height)
        msg.data = bundle
        try {
            TaskServiceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            Log.w("xptest,MyPlugin","thumbnailTaskException")
            e.printStackTrace()
        }
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            Log.w("xptest,MyPlugin","serviceConnect")
            TaskServiceMessenger = Messenger(binder)
        }
        override fun onServiceDisconnected(className: ComponentName) {
            Log.w("xptest,MyPlugin","serviceDisconnect")
            TaskServiceMessenger = null;
            // Rebinds with the stored path, which creates a new callback Messenger and sets
            // isBound again.
            bindService(dbPath)
        }
    }
    companion object{
        var dbPath:String? =null
    }
}
