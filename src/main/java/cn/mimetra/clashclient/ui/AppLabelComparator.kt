/*
 * Sorts app entries alphabetically by label, ignoring case.
 */
package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.ui.screen.AppEntry

/** 应用标签升序 Comparator（忽略大小写）。 */
internal class AppLabelComparator : Comparator<AppEntry> {
    /**
     * Labels that differ only in case compare as equal (0).
     */
    override fun compare(a: AppEntry, b: AppEntry): Int =
        a.label.lowercase().compareTo(b.label.lowercase())
}
