package cn.mimetra.clashclient.ui

import org.json.JSONObject

/** 从控制器读取面板 meta 信息。 */
fun MainActivity.metaFromController(): JSONObject = controller.getMeta()
