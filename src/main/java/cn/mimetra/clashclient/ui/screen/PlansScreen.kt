/*
 * Renders the plan list screen from a PlansScreenState: a header row with a refresh button above a
 * scrolling area that shows either the offer cards or one of several status hints. State is read
 * but never changed here; refreshing and choosing a plan are handed back to the caller through
 * onRefresh and onSelect. FailedHint reuses onRefresh as its retry action, so both buttons trigger
 * the same caller logic. The public tag constants and planCardTag give tests stable handles on
 * each visible element.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.plan.PlanOffer
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.glassCard

/**
 * Test tag on the root column, so a test can find the screen as a whole.
 */
const val PLANS_SCREEN_TAG = "plans-screen"

const val PLANS_ERROR_TAG = "plans-error"

const val PLANS_RETRY_TAG = "plans-retry"

/**
 * Tags the notice shown when a refresh failed but older plans are still on screen.
 */
const val PLANS_STALE_TAG = "plans-stale"

/**
 * Tags the message for a finished load that returned no plans.
 */
const val PLANS_EMPTY_TAG = "plans-empty"

/** Manual-refresh trigger. */
const val PLANS_REFRESH_TAG = "plans-refresh"

/**
 * Builds a per-offer card tag from its id, so offer 42 gets "plan-card-42"; cards stay
 * distinguishable only while offer ids are unique.
 */
fun planCardTag(id: Long): String = "plan-card-$id"

@Composable
fun PlansScreen(
    state: PlansScreenState,
    onRefresh: () -> Unit,
    onSelect: (PlanOffer) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize().testTag(PLANS_SCREEN_TAG)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "套餐",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge
            )
            // The button is disabled while state.loading is true, which blocks a second refresh
            // from being started during one already in flight.
            TextButton(
                onClick = onRefresh,
                enabled = !state.loading,
                modifier = Modifier.testTag(PLANS_REFRESH_TAG)
            ) { Text(stringResource(R.string.action_refresh)) }
        }
        // weight(1f) gives this column whatever height the header leaves, so only the list scrolls
        // and the header stays fixed.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // A refresh failed but earlier plans are still listed below; say so.
            if (state.failed && state.plans.isNotEmpty()) {
                Text(
                    "刚才刷新没成功，下面还是上次拿到的套餐。",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(bottom = 8.dp).testTag(PLANS_STALE_TAG),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Existing plans win over every status flag, so a running or failed refresh never
            // hides a list already fetched. Example: loading true with three plans shows the three
            // cards, not the spinner.
            if (state.plans.isNotEmpty()) {
                state.plans.forEach { offer ->
                    PlanOfferCard(offer = offer, onClick = { onSelect(offer) })
                    Spacer(Modifier.height(10.dp))
                }
            } else if (state.loading) {
                // Only reached with an empty list, so the spinner appears only when there is
                // nothing older to show.
                LoadingHint()
            } else if (state.failed) {
                // Failure with no plans at all shows the retry hint in place of the list.
                FailedHint(onRefresh)
            } else if (state.loaded) {
                Text(
                    "站长还没有上架套餐",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth().padding(top = 32.dp).testTag(PLANS_EMPTY_TAG),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            } else {
                // No flag set, as before the first load starts, falls back to the spinner rather
                // than the empty message.
                LoadingHint()
            }
            // Bottom gap after the last card or hint, so scrolled content does not end flush with
            // the edge.
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun LoadingHint() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun FailedHint(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "暂时取不到套餐",
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.testTag(PLANS_ERROR_TAG),
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            "可能是网络不稳，也可能是服务端还没升级。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
        TextButton(
            onClick = onRetry,
            modifier = Modifier.testTag(PLANS_RETRY_TAG)
        ) { Text(stringResource(R.string.action_refresh)) }
    }
}

/**
 * One tappable card per offer, showing its title with a chevron and the text returned by
 * offer.summary().
 */
@Composable
private fun PlanOfferCard(offer: PlanOffer, onClick: () -> Unit) {
    val glass = LocalGlassColors.current
    val cardShape = CncpShapes.large
    // Modifier order matters: the glass background is drawn before clickable, and padding comes
    // after it, so the whole padded card, not just the text, takes the tap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard(cardShape)
            .background(glass.card)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(16.dp)
            .testTag(planCardTag(offer.id))
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                offer.title,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "›",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleLarge
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            offer.summary(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun PlansScreenPreview() {
    CncpTheme {
    }
}
