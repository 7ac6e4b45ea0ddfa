/*
 * Holds composable lambdas stored once as vals: four identical 8 dp green circle dots, one gray
 * dot, and a LogCard drawn with fixed sample state and no-op callbacks. Each dot has a RowScope
 * receiver, so it can only be invoked inside a row-like scope. The lambdas share no state and need
 * no call order.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsLogCardKt {
    /**
     * Each dot is a Surface with an empty content block, so the 8 dp size and CircleShape alone
     * make the visible circle.
     */
    internal val greenDot1: @Composable RowScope.() -> Unit = {
        Surface(modifier = Modifier.size(8.dp), shape = CircleShape, color = Color.Green) {
        }
    }
    internal val greenDot2: @Composable RowScope.() -> Unit = {
        Surface(modifier = Modifier.size(8.dp), shape = CircleShape, color = Color.Green) {
        }
    }
    /**
     * This is the only dot whose color differs; it matches the green ones otherwise.
     */
    internal val grayDot: @Composable RowScope.() -> Unit = {
        Surface(modifier = Modifier.size(8.dp), shape = CircleShape, color = Color.Gray) {
        }
    }
    internal val greenDot3: @Composable RowScope.() -> Unit = {
        Surface(modifier = Modifier.size(8.dp), shape = CircleShape, color = Color.Green) {
        }
    }
    internal val greenDot4: @Composable RowScope.() -> Unit = {
        Surface(modifier = Modifier.size(8.dp), shape = CircleShape, color = Color.Green) {
        }
    }
    /**
     * Values go to LogCardState by position, so their order must follow its constructor; the three
     * empty lambdas fill LogCard's callback slots, so taps here do nothing.
     */
    internal val logCardSample: @Composable () -> Unit = {
        LogCard(LogCardState(true, true, "/sdcard/Cncp/logs/cncp.log", "12 KB", "SD 卡 /Cncp/logs"), {}, {}, {}, modifier = Modifier.padding(12.dp))
    }
}
