/*
 * Immutable plans-screen snapshot holding plan offers with loading, failed and loaded flags,
 * defaulting to an empty, idle state.
 */
package cn.mimetra.clashclient.ui.screen

import cn.mimetra.clashclient.core.plan.PlanOffer

data class PlansScreenState(
    val loading: Boolean = false,
    val plans: List<PlanOffer> = emptyList(),
    val failed: Boolean = false,
    val loaded: Boolean = false,
)
