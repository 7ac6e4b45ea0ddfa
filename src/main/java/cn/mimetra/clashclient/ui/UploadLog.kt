package cn.mimetra.clashclient.ui

import org.json.JSONObject

/** 上传日志内容到 Controller。 */
internal suspend fun MainActivity.uploadLog(content: String): JSONObject =
    controller.uploadLog(content)
