package cn.mimetra.clashclient.ui

import org.json.JSONObject

/** 拉取账户信息。 */
internal suspend fun MainActivity.fetchAccountResult(): JSONObject =
    controller.fetchAccount()
