/*
 * Keeps Unity's activity in one static slot for the plug-ins.
 */
package xyz.lanvibex.player.skyboxplugin

import android.app.Activity

object SkyboxPlugin {
    /**
     * The Unity activity, set by Unity before the plug-ins that need it are used.
     */
    @JvmField
    var m_UnityActivity: Activity? = null
}
