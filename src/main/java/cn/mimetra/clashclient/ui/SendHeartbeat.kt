package cn.mimetra.clashclient.ui

import org.json.JSONObject

/** 上报心跳：将已用字节数传给 Controller，返回其响应。 */
internal suspend fun MainActivity.sendHeartbeat(usedBytes: Long): JSONObject =
    controller.sendHeartbeat(usedBytes)
