/*
 * Fetches the background image on the IO dispatcher, then stores it in BackgroundState; a null
 * result logs a warning and keeps the current image.
 */
package cn.mimetra.clashclient.ui

import android.util.Log
import androidx.compose.ui.graphics.asImageBitmap
import cn.mimetra.clashclient.ui.theme.BackgroundState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 远程下载新版背景图并写入 [BackgroundState]。
 * 图片不可用时保留现有背景。
 */
internal suspend fun MainActivity.loadRemoteBackground(version: String, url: String) {
    // Arguments are passed as url first and then version, which is the reverse of this function's
    // own parameter order.
    val bmp = withContext(Dispatchers.IO) { remoteBackgroundImage(url, version) }
    if (bmp == null) {
        Log.w("MainActivity", "背景图不可用（url=$url），保持现有背景")
        return
    }
    BackgroundState.image = bmp.asImageBitmap()
    Log.i("MainActivity", "背景图已加载（远程） version=$version")
}
