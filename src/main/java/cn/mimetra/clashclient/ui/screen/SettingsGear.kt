/*
 * Draws a round, clickable settings gear that turns half a circle when toggled. SettingsGear
 * animates an angle from the checked flag and rotates a Canvas that calls drawGear, which paints
 * eight teeth and a hub scaled to the canvas size. The caller owns the checked state and must flip
 * it in onClick; the gear only reflects it.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Set on the clickable box so UI tests can find and click the gear.
 */
internal const val SETTINGS_GEAR_TAG = "settings-gear"

@Composable
internal fun SettingsGear(
    checked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Moves to 180 degrees when checked and back to 0; 180 is a multiple of the 45-degree tooth
    // spacing, so the gear looks the same at rest in both states.
    val rotation by animateFloatAsState(
        targetValue = if (checked) 180f else 0f,
        animationSpec = tween(durationMillis = 420, easing = FastOutSlowInEasing),
        label = "settings-gear-rotation",
    )
    val gearColor = MaterialTheme.colorScheme.onSurfaceVariant

    // The 36 dp circular clip bounds the click area and ripple, while the gear is drawn in a 20 dp
    // canvas centred inside; the spoken description changes with checked.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = if (checked) "关闭主题设置" else "打开主题设置" }
            .testTag(SETTINGS_GEAR_TAG),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(20.dp).rotate(rotation)) {
            drawGear(color = gearColor)
        }
    }
}

fun DrawScope.drawGear(color: Color) {
    // All sizes scale from half the shorter canvas side; for a 40 px canvas, radius is 20, teeth
    // are 6.8 wide and 8.4 long, and the hub radius is 14.8.
    val radius = size.minDimension / 2f
    val toothCount = 8
    val toothWidth = radius * 0.34f
    val toothLength = radius * 0.42f
    val hubRadius = radius * 0.74f

    repeat(toothCount) { index ->
        val angle = index * 360f / toothCount
        // Each tooth is laid out at twelve o'clock and turned about the centre by index times 45
        // degrees; it runs from the rim in to 11.6 in the example, so its base is covered by the
        // hub.
        withTransform(transformBlock = { rotate(degrees = angle, pivot = center) }) {
            drawRoundRect(
                color = color,
                topLeft = Offset(
                    x = center.x - toothWidth / 2f,
                    y = center.y - radius,
                ),
                size = Size(width = toothWidth, height = toothLength),
                cornerRadius = CornerRadius(toothWidth * 0.4f, toothWidth * 0.4f),
            )
        }
    }

    drawCircle(color = color, radius = hubRadius, center = center)
    drawCircle(
        color = color,
        radius = hubRadius * 0.4f,
        center = center,
        style = Stroke(width = hubRadius * 0.34f),
    )
}
