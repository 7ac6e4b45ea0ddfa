/*
 * Semantic delay categories; tierOf assigns them and tierColor colours them.
 */
package cn.mimetra.clashclient.ui.theme

enum class DelayTier { Muted, Accent, Good, Fair, Bad }
