/*
 * A closed set of two hint tones, Muted and Warn.
 */
package cn.mimetra.clashclient.ui.screen

enum class HintTone {
    Muted,
    Warn,
}
