// Stand-in for the native library ImageTool (a Robolectric shadow): MNN is not here, so a model
// counts as loaded when its buffer holds bytes.
package xyz.lanvibex.player.skyboxplugin

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ImageTool::class)
class ShadowImageTool {
    @Implementation
    protected fun MnnInitialize(mnnModel: ImageTool.MnnModel?): Boolean =
        mnnModel != null && mnnModel.data.limit() > 0
}
