/*
 * Shows the purchase card with 16dp horizontal padding, using the activity's current purchase
 * state. Pressing purchase opens the activity's purchase dialog.
 */
package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.ui.screen.PurchaseCard

internal class PurchaseCardContent(
    private val activity: MainActivity
) {
    @Composable
    fun Content() {
        PurchaseCard(
            state = activity.purchaseState.value,
            onPurchase = { activity.showPurchaseDialog() },
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
