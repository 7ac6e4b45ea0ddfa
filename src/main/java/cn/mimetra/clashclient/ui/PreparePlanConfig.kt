package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.core.ClashController

/**
 * Suspends, so call it from a coroutine; the arguments pass through unchanged.
 */
internal suspend fun MainActivity.preparePlanConfig(
    planId: String, node: String, mode: String
): ClashController.PreparedConfig = controller.prepareConfig(planId, node, mode)
