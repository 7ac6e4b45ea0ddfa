/*
 * Visibility state for the announcement card, which stays hidden unless visible is true.
 */
package cn.mimetra.clashclient.ui.screen

data class AnnouncementCardState(val visible: Boolean = false)
