package cn.mimetra.clashclient.testing

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Compose's main dispatcher is one per JVM. When the previous test ended with its callback posted,
 * Robolectric emptied the looper and the dispatcher waits for that callback forever (no recomposition
 * again): post it anew. A second run of it finds nothing to do.
 */
fun rearmComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val callback = ReflectionHelpers.getField<Any>(dispatcher, "dispatchCallback")
    Handler(Looper.getMainLooper()).post(callback as Runnable)
    dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
}

/**
 * Runs due tasks and the next frames (layout of a host that was just made visible), with state changes
 * made outside composition announced.
 */
fun idleFrames() = repeat(3) {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

/** The semantics node tagged [tag] in the Compose content of [v]; [merged] folds a button's text into it. */
fun composeNode(v: View, tag: String, merged: Boolean = false) = root(v)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)
    .let { all -> all.firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        ?: error("no $tag in " + all.mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }) }
