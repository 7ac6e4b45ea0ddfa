package cn.mimetra.clashclient.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

/**
 * 动态背景的全局状态：当前生效的背景图 / 遮罩深度。
 *
 * [image] 为 null 表示“无自定义背景”。
 * [dim] 为遮罩深度，默认 0.35。
 */
object BackgroundState {
    /** 当前背景图，null = 不画背景。 */
    var image: ImageBitmap? by mutableStateOf(null)

    /** 前景遮罩深度。 */
    var dim by mutableStateOf(0.35f)

    /** 背景绘制的起点偏移，初始为 [Offset.Zero]。 */
    var origin: Offset by mutableStateOf(Offset.Zero)

    /** 背景铺开的尺寸，初始为 [IntSize.Zero]。 */
    var size: IntSize by mutableStateOf(IntSize.Zero)

    /** Shows [bitmap] as the background; dim, origin and size stay. */
    @JvmName("showImage")
    fun setImage(bitmap: ImageBitmap) {
        image = bitmap
    }

    /**
     * Only the image is dropped; dim, origin and size keep their values, so the next image set
     * reuses them.
     */
    fun clear() {
        image = null
    }
}
