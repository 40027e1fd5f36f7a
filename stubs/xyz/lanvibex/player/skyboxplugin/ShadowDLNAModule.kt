// Stand-in for the native library DLNAModule (a Robolectric shadow): it only logs.
package xyz.lanvibex.player.skyboxplugin

import android.util.Log
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DLNAModule::class)
class ShadowDLNAModule {
    @Implementation
    protected fun SKYBOXStartupDLNA() {
        Log.i("DLNAModule", "startup")
    }

    @Implementation
    protected fun SKYBOXShutdownDLNA() {
        Log.i("DLNAModule", "shutdown")
    }
}
