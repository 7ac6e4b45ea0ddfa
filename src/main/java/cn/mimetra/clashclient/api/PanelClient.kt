package cn.mimetra.clashclient.api

import org.json.JSONObject

fun deviceRegisterPayload(
    deviceId: String,
    keyId: String,
    publicKey: String,
    name: String,
    platform: String,
    appVersion: String,
): JSONObject {
    return JSONObject().apply {
        put("deviceId", deviceId)
        put("keyId", keyId)
        put("publicKey", publicKey)
        put("name", name)
        put("platform", platform)
        put("appVersion", appVersion)
    }
}
