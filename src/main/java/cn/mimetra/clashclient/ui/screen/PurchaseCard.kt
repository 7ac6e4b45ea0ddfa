/*
 * Renders a full-width glass-styled card with one purchase button; PurchaseCardState decides
 * whether it is enabled, and clicks go straight to the caller's onPurchase. Two previews show the
 * enabled and disabled looks under the app theme.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.glassCard

/**
 * The caller's modifier comes first in the chain, so glassCard and fillMaxWidth are added after
 * whatever it passes in.
 */
@Composable
fun PurchaseCard(
    state: PurchaseCardState,
    onPurchase: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same medium shape goes to glassCard and to the card itself, so both use matching
    // corners.
    Card(
        modifier = modifier.glassCard(CncpShapes.medium).fillMaxWidth(),
        shape = CncpShapes.medium,
        colors = CardDefaults.cardColors(containerColor = LocalGlassColors.current.card),
    ) {
        // When state.enabled is false the button ignores clicks, so onPurchase is never called.
        Button(
            onClick = onPurchase,
            enabled = state.enabled,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            Text(stringResource(R.string.action_purchase))
        }
    }
}

@Composable
@Preview(showBackground = true)
private fun PurchaseCardPreview() =
    CncpTheme {
        PurchaseCard(
            state = PurchaseCardState(enabled = true),
            onPurchase = {},
        )
    }

@Composable
@Preview(showBackground = true)
private fun PurchaseCardDisabledPreview() =
    CncpTheme {
        PurchaseCard(
            state = PurchaseCardState(enabled = false),
            onPurchase = {},
        )
    }
