/*
 * Inclusive millisecond upper bounds for good and fair delays, read by tierOf.
 */
package cn.mimetra.clashclient.ui.theme

object DelayThresholds {
    const val GOOD_MS = 250
    const val FAIR_MS = 600
}
