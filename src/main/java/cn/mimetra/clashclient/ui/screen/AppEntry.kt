/*
 * Pairs a display label with a package name, and isSystem is false unless given.
 */
package cn.mimetra.clashclient.ui.screen

data class AppEntry(val label: String, val packageName: String, val isSystem: Boolean = false,)
