/*
 * Loads one app's icon off the main thread. A found bitmap is cached in a snapshot map keyed by
 * package name, so composables reading it update, and a failure is recorded in a miss set.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AppIconLoader(
    private val iconCache: SnapshotStateMap<String, ImageBitmap>,
    private val app: AppEntry,
    private val iconMissing: MutableSet<String>,
    private val loadIcon: (String) -> ImageBitmap?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A package that is already cached or already known to fail is not loaded again.
        if (iconCache[app.packageName] != null || app.packageName in iconMissing) return
        val bmp =
            withContext(Dispatchers.IO) {
                // An exception thrown by loadIcon counts as a miss, the same as a null result.
                runCatching { loadIcon(app.packageName) }.getOrNull()
            }
        if (bmp != null) iconCache[app.packageName] = bmp else iconMissing.add(app.packageName)
    }
}
