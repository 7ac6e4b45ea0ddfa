package cn.mimetra.clashclient.core

/** 上次弹出时记录的版本非空且与当前版本相同。 */
internal fun ForcePopupMemory.shownVersionMatches(currentVersion: String): Boolean =
    lastShownVersion.isNotEmpty() && lastShownVersion == currentVersion
