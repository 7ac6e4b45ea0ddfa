/*
 * Decodes a local background image off the main thread, then publishes it to the shared background
 * state.
 */
package cn.mimetra.clashclient.ui

import android.net.Uri
import android.util.Log

import androidx.compose.ui.graphics.asImageBitmap

import cn.mimetra.clashclient.ui.theme.BackgroundState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程解码本机背景图并应用；读取失败时只记录警告，不设置背景图。
 */
suspend fun MainActivity.loadLocalBackground(uri: Uri) {
    val bmp =
        withContext(Dispatchers.IO) {
            decodeLocalBackground(uri)
        }
    // A null bitmap leaves the current background unchanged.
    if (bmp == null) {
        Log.w("MainActivity", "本地背景图读取失败（可能已被移动/删除）")
        return
    }
    BackgroundState.setImage(bmp.asImageBitmap())
    Log.i("MainActivity", "背景图已加载（本地） $uri")
}
