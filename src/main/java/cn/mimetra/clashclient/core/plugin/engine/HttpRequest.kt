package cn.mimetra.clashclient.core.plugin.engine

data class HttpRequest(val url: String, val method: String, val headers: Map<String, String>, val body: String?)
