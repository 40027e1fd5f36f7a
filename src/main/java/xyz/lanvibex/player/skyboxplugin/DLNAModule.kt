/*
 * Loads the DLNAModule native library on first use and declares the native DLNA start and stop
 * calls. A load failure is only logged.
 */
package xyz.lanvibex.player.skyboxplugin

import android.util.Log

object DLNAModule {
    var IsDLNAInitialized = false;
    external fun SKYBOXStartupDLNA()
    external fun SKYBOXShutdownDLNA()

    init{
        try{
            System.loadLibrary("DLNAModule")
        }catch (e:UnsatisfiedLinkError){
            Log.e("xptest",e.stackTraceToString())
        }
    }
}
