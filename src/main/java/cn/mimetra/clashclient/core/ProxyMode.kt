package cn.mimetra.clashclient.core

/** Proxy routing mode; wireValue is its serialized form. */
enum class ProxyMode(val wireValue: String) {
    Rule("rule"),
    Global("global");

    companion object {
        /**
         * Unknown or missing wire values fall back to Rule instead of failing.
         */
        fun fromWire(value: String) = entries.firstOrNull { it.wireValue == value } ?: Rule
    }
}
