/*
 * Passes each frame-available callback from a SurfaceTexture straight to native code.
 */
package xyz.lanvibex.player.skyboxplugin

import android.graphics.SurfaceTexture
import android.util.Log

class SkyboxOnFrameAvailableListener : SurfaceTexture.OnFrameAvailableListener {
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        nativeOnFrameAvailable()
    }

    private external fun nativeOnFrameAvailable()
    companion object {
        // Loads the skybox library once at class initialization; a failure is only logged, so
        // later frame callbacks throw UnsatisfiedLinkError.
        init {
            try {
                System.loadLibrary("skybox")
            } catch (e: UnsatisfiedLinkError) {
                Log.e("skybox android",
                    "Can not load library: skybox, error: " + e.message)
                e.printStackTrace()
            }
        }
    }
}
