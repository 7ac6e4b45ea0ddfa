package cn.mimetra.clashclient.ui

import kotlinx.coroutines.delay

// Waits out the queue's retry interval, then tries connecting to the plan again.
internal suspend fun MainActivity.handleQueueFull(retrySeconds: Int, planId: String) {
    // Seconds become milliseconds, e.g. 30 gives 30000; non-positive values retry immediately.
    delay(retrySeconds * 1000L)
    beginConnect(planId)
}
