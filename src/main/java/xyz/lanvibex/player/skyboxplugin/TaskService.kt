/*
 * Acts as a bound service that connects a client-supplied callback Messenger to thumbnail, media
 * database and DLNA helpers. onCreate prepares the image model and media tool and starts DLNA, and
 * onDestroy shuts DLNA down. onBind stores the callback Messenger from the intent in the
 * companion, sets the database path, and returns the binder of a Messenger that accepts thumbnail
 * requests. Replies travel the other way through sendResponse, which posts to whatever callback
 * Messenger was stored last.
 */
package xyz.lanvibex.player.skyboxplugin

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log

class TaskService : Service() {
    /**
     * The handler runs on the main looper, so requests are processed one at a time on the UI
     * thread; arg1 and arg2 go to GetThumbnailAsync unchanged.
     */
    val mMessenger: Messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_THUMBNAILTASK -> {
                    val data = msg.data
                    // 获取数据
                    val url = data.getString("url")
                    // 异步获取缩略图
                    MediaTool.GetThumbnailAsync(url!!, msg.arg1, msg.arg2)
                }
                else -> super.handleMessage(msg)
            }
        }
    })

    override fun onCreate() {
        ImageTool.InitializeMnnModel(this)
        MediaTool.InitMediaTool(256,160);
        DLNAModule.SKYBOXStartupDLNA()
    }

    override fun onDestroy() {
        DLNAModule.SKYBOXShutdownDLNA()
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.w("xptest,MyService", "onbind")
        // 获取绑定时发送的unity回调Messenger
        val (unityCallbackMessenger, databasePath) = when {
            // From API 33 the typed getParcelableExtra is used. Both branches read the key that
            // MyPlugin.bindService sets.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                Pair(
                    intent.getParcelableExtra("UnityCallbackMessenger",Messenger::class.java),
                    intent.getStringExtra("database_path")
                )
            }
            else -> {
                Pair(
                    intent.getParcelableExtra<Messenger>("UnityCallbackMessenger"),
                    intent.getStringExtra("database_path")
                )
            }
        }

        // 设置回调Messenger
        TaskService.UnityCallbackMessenger = unityCallbackMessenger

        // 设置数据库的路径
        MediaTool.createDatabaseHelper(this,databasePath)

        // 返回ServiceBinder
        return mMessenger.binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    companion object {
        /**
         * Null until the first bind; each bind replaces it, so only the most recently bound client
         * gets responses.
         */
        var UnityCallbackMessenger: Messenger? = null

        //定义Handler消息类型常量
        const val MSG_THUMBNAILTASK = 1
        const val MSG_DATABASEUPDATECALLBACK = 2
        const val MSG_SEARCH_DLNA_DEVICE = 3

        fun sendResponse(url: String?) {
            // With no bound client the response is dropped without any error.
            if (UnityCallbackMessenger != null) {
                //创建Bundle对象，设置url
                val data = Bundle().apply {
                    putString("url", url)
                }

                //创建Message对象
                val msg = Message.obtain()
                msg.what = MSG_DATABASEUPDATECALLBACK //设置消息类型
                msg.arg1 = 0  //设置消息参数
                msg.arg2 = 0 //设置消息参数
                msg.data = data //把Bundle对象设置到msg对象中

                //发送消息
                try {
                    // A RemoteException, such as when the client process has died, is only printed
                    // and the message is not resent.
                    UnityCallbackMessenger!!.send(msg)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Runs once when the companion is first initialized; a load failure is only logged, so the
         * service keeps running.
         */
        init {
            try {
                System.loadLibrary("nativelib")
            } catch (ex: UnsatisfiedLinkError) {
                Log.e("xptest", "Could not load nativelib", ex)
            }
        }
    }
}
