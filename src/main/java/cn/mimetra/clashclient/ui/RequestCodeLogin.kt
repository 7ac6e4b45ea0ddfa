/*
 * Passes an email and code to the controller's code login and returns its JSON reply.
 */
package cn.mimetra.clashclient.ui

import org.json.JSONObject

internal fun MainActivity.requestCodeLogin(email: String, code: String): JSONObject =
    controller.loginByCode(email, code)
