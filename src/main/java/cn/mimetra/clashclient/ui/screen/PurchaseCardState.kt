/*
 * Holds the purchase card's state; enabled defaults to true.
 */
package cn.mimetra.clashclient.ui.screen

data class PurchaseCardState(
    val enabled: Boolean = true,
)
