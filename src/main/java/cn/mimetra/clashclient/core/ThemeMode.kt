package cn.mimetra.clashclient.core

/** Theme choice; wireValue is its serialized form. */
enum class ThemeMode(val wireValue: String) {
    System("system"),
    Light("light"),
    Dark("dark"),
    Amoled("amoled");

    companion object {
        /**
         * Unrecognized wire values fall back to System instead of throwing.
         */
        fun fromWire(value: String) = entries.firstOrNull { it.wireValue == value } ?: System
    }
}
