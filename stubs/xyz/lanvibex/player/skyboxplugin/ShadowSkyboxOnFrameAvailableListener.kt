// Stand-in for the native library skybox (a Robolectric shadow): the renderer is not here, so a
// new frame is only logged.
package xyz.lanvibex.player.skyboxplugin

import android.util.Log
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SkyboxOnFrameAvailableListener::class)
class ShadowSkyboxOnFrameAvailableListener {
    @Implementation
    protected fun nativeOnFrameAvailable() {
        Log.i("skybox", "frame available")
    }
}
