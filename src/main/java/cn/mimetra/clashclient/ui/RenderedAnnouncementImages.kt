package cn.mimetra.clashclient.ui

import android.graphics.drawable.Drawable

/**
 * 预取公告 HTML 中引用的图片。
 */
internal fun MainActivity.renderedAnnouncementImages(
    announcementHtml: String,
): Map<String, Drawable> = prefetchAnnouncementImages(announcementHtml)
