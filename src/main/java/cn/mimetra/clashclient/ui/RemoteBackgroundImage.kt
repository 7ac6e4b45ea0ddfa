/*
 * Loads a remote background bitmap sized to the current screen width, returning null instead of
 * throwing.
 */
package cn.mimetra.clashclient.ui

import android.graphics.Bitmap

import cn.mimetra.clashclient.core.BackgroundImage

/**
 * 按屏幕宽度加载远程背景图；任何异常都返回 null。
 */
internal fun MainActivity.remoteBackgroundImage(
    url: String,
    version: String,
): Bitmap? =
    try {
        BackgroundImage.load(
            applicationContext,
            url,
            version,
            resources.displayMetrics.widthPixels,
        )
    } catch (_: Throwable) {
        // Null stands for every failure, so the cause is lost.
        null
    }
