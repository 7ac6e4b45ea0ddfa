package cn.mimetra.clashclient.core.plugin.engine

import java.net.InetAddress

/** [addresses]: the host's addresses that passed the check; the fetcher connects to these alone. */
data class HttpRequest(val url: String, val method: String, val headers: Map<String, String>, val body: String?, val addresses: List<InetAddress> = emptyList())
