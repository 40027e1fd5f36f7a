// Stand-in for the native library MediaTool (a Robolectric shadow): the thumbnailer grabs the
// first frame with JCodec and answers predictRes 0, as the classifier model can't run here.
package xyz.lanvibex.player.skyboxplugin

import android.util.Log
import org.jcodec.api.FrameGrab
import org.jcodec.scale.AWTUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import kotlin.concurrent.thread

@Implements(MediaTool::class)
class ShadowMediaTool {
    private var width = 0
    private var height = 0

    @Implementation
    protected fun InitMediaTool(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    @Implementation
    protected fun GetThumbnailAsync(url: String, width: Int, height: Int) {
        thread {
            try {
                val file = if (url.startsWith("file:")) File(URI(url)) else File(url)
                val frame = AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(file, 0))
                val w = if (width > 0) width else this.width
                val h = if (height > 0) height else this.height
                val thumbnail = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                thumbnail.createGraphics().apply { drawImage(frame, 0, 0, w, h, null) }.dispose()
                val png = ByteArrayOutputStream()
                ImageIO.write(thumbnail, "png", png)
                MediaTool.Callback(url, png.toByteArray(), 0)
            } catch (e: Exception) {
                Log.e("MediaTool", "can not read $url", e)
            }
        }
    }
}
