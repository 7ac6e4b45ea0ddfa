package cn.mimetra.clashclient.core.plugin.bridge

import org.json.JSONObject

/**
 * Translates one parsed Clash `proxies[]` entry into a sing-box outbound object.
 * Pure: no Android, no Clash kernel.
 *
 * Raw Clash fields are read from a nested `options` map (unconverted), falling
 * back to the node itself. Node shape: type, server, port, options{...}.
 *
 * Returns null when a required field is missing (caller skips that node) rather
 * than producing an invalid outbound that would break the sing-box config.
 */
internal object ClashNode {

    const val MAX_TAG_LENGTH = 48

    // Covers proxy-type strings plus common aliases. Anything not here is
    // unsupported and yields null.
    private fun normalizeType(raw: String): String? = when (raw.trim().lowercase()) {
        "ss", "shadowsocks" -> "shadowsocks"
        "trojan" -> "trojan"
        "hysteria2", "hy2" -> "hysteria2"
        "vless" -> "vless"
        "vmess" -> "vmess"
        "http", "https" -> "http"
        "socks5", "socks" -> "socks"
        else -> null
    }

    /** Builds the sing-box outbound for [node] with [tag], or null if unmappable. */
    fun toOutbound(node: JSONObject, tag: String): JSONObject? {
        // Unsupported types are rejected before any other field is read.
        val type = normalizeType(node.optString("type")) ?: return null
        val server = node.optString("server").trim()
        val port = node.optInt("port", 0)
        // optInt yields 0 for a missing or non-numeric port, so such nodes fail the 1..65535 check
        // and are dropped.
        if (server.isEmpty() || port !in 1..65535) return null

        // A missing options map becomes an empty object, so every lookup falls through to the
        // node's own fields.
        val opt = node.optJSONObject("options") ?: JSONObject()
        val out = JSONObject()
            .put("type", type)
            .put("tag", tag)
            .put("server", server)
            .put("server_port", port)

        // Protocol credentials.
        when (type) {
            "shadowsocks" -> {
                val method = text(opt, node, "cipher", "method")
                val password = text(opt, node, "password")
                if (method.isEmpty() || password.isEmpty()) return null
                out.put("method", method).put("password", password)
            }
            "trojan" -> {
                val password = text(opt, node, "password")
                if (password.isEmpty()) return null
                out.put("password", password)
            }
            "hysteria2" -> {
                val password = text(opt, node, "password", "auth")
                if (password.isEmpty()) return null
                out.put("password", password)
                // Speeds are read only from options. Zero, negative or non-numeric values leave
                // the field out.
                val up = opt.optInt("up", 0); if (up > 0) out.put("up_mbps", up)
                val down = opt.optInt("down", 0); if (down > 0) out.put("down_mbps", down)
            }
            "vmess", "vless" -> {
                val uuid = text(opt, node, "uuid")
                if (uuid.isEmpty()) return null
                out.put("uuid", uuid)
                if (type == "vmess") {
                    // alterId comes from options, then the node, then 0. An empty cipher becomes
                    // "auto".
                    out.put("alter_id", opt.optInt("alterId", node.optInt("alterId", 0)))
                    out.put("security", text(opt, node, "cipher").ifEmpty { "auto" })
                } else {
                    val flow = text(opt, node, "flow"); if (flow.isNotEmpty()) out.put("flow", flow)
                }
            }
            "http", "socks" -> {
                val user = text(opt, node, "username", "user"); if (user.isNotEmpty()) out.put("username", user)
                val pass = text(opt, node, "password"); if (pass.isNotEmpty()) out.put("password", pass)
            }
        }

        // TLS (+ Reality). sing-box uses a top-level "tls" object; TLS applies when
        // the profile set tls/sni or a Reality public key.
        applyTls(node, opt, text(opt, node, "sni", "servername", "peer"), out)

        // Transport (ws / grpc) — omitted for tcp/quic/etc.
        applyTransport(node, opt, out)

        return out
    }

    /**
     * Returns the first non-empty value, checking every key in options before any key on the node,
     * so options.method beats node.cipher. An empty result means missing.
     */
    private fun text(opt: JSONObject, node: JSONObject, vararg keys: String): String {
        // All keys in the options map first, then the same keys on the node.
        for (k in keys) {
            val v = opt.optString(k); if (v.isNotEmpty()) return v
        }
        for (k in keys) {
            val v = node.optString(k); if (v.isNotEmpty()) return v
        }
        return ""
    }

    private fun applyTls(node: JSONObject, opt: JSONObject, sni: String, out: JSONObject) {
        val realityOpts = opt.optJSONObject("reality-opts")
            ?: opt.optJSONObject("realityOpts")
            ?: node.optJSONObject("reality-opts")
            ?: node.optJSONObject("realityOpts")
        val publicKey = realityOpts?.optString("public-key").orEmpty()
            .ifEmpty { realityOpts?.optString("publicKey").orEmpty() }
            .ifEmpty { opt.optString("publicKey") }
            .ifEmpty { opt.optString("public_key") }
        val shortId = realityOpts?.optString("short-id").orEmpty()
            .ifEmpty { realityOpts?.optString("shortId").orEmpty() }
            .ifEmpty { opt.optString("shortId") }
            .ifEmpty { opt.optString("short_id") }

        // TLS turns on when a server name or Reality public key is present, even if the tls flag
        // is false or absent.
        val enabled = opt.optBoolean("tls", false) || node.optBoolean("tls", false) ||
            sni.isNotEmpty() || publicKey.isNotEmpty()
        if (!enabled) return

        val tls = JSONObject().put("enabled", true)
        if (sni.isNotEmpty()) tls.put("server_name", sni)
        // The camelCase key is checked only in options, not on the node.
        if (opt.optBoolean("skip-cert-verify", false) || opt.optBoolean("skipCertVerify", false) ||
            node.optBoolean("skip-cert-verify", false)
        ) {
            tls.put("insecure", true)
        }
        if (publicKey.isNotEmpty()) {
            val reality = JSONObject().put("enabled", true).put("public_key", publicKey)
            if (shortId.isNotEmpty()) reality.put("short_id", shortId)
            tls.put("reality", reality)
            // Reality gets a uTLS fingerprint, defaulting to chrome.
            val fp = opt.optString("client-fingerprint").ifEmpty { opt.optString("clientFingerprint") }
                .ifEmpty { opt.optString("fingerprint") }
            out.put("utls", JSONObject().put("enabled", true).put("fingerprint", fp.ifEmpty { "chrome" }))
        }
        out.put("tls", tls)
    }

    private fun applyTransport(node: JSONObject, opt: JSONObject, out: JSONObject) {
        val network = opt.optString("network").ifEmpty { node.optString("network") }
        val ws = opt.optJSONObject("ws-opts") ?: opt.optJSONObject("wsOpts")
            ?: node.optJSONObject("ws-opts") ?: node.optJSONObject("wsOpts")
        val grpc = opt.optJSONObject("grpc-opts") ?: opt.optJSONObject("grpcOpts")
            ?: node.optJSONObject("grpc-opts") ?: node.optJSONObject("grpcOpts")

        // A ws match wins when both ws and grpc options are present. The network value is compared
        // case-insensitively.
        if (ws != null || network.equals("ws", true)) {
            val t = JSONObject().put("type", "ws")
            val path = ws?.optString("path").orEmpty(); if (path.isNotEmpty()) t.put("path", path)
            // Tries the "Host" header first, then "host", then a flat ws-host option.
            val host = ws?.optJSONObject("headers")?.optString("Host").orEmpty()
                .ifEmpty { ws?.optJSONObject("headers")?.optString("host").orEmpty() }
                .ifEmpty { opt.optString("ws-host") }
            if (host.isNotEmpty()) t.put("headers", JSONObject().put("Host", host))
            out.put("transport", t)
        } else if (grpc != null || network.equals("grpc", true)) {
            val service = grpc?.optString("grpc-service-name").orEmpty()
                .ifEmpty { grpc?.optString("grpcServiceName").orEmpty() }
                .ifEmpty { opt.optString("grpc-service-name") }
            // service_name is written even when no name was found, as an empty string.
            out.put("transport", JSONObject().put("type", "grpc").put("service_name", service))
        }
    }
}
