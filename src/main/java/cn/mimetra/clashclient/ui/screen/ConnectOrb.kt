/*
 * Draws a tappable round status control: a rocket on a coloured disc, with a status title and a
 * hint line underneath. ConnectOrb picks the disc colour, runs a pulsing value only while
 * connecting, and passes canvas geometry to drawRocket and drawFlames. Both helpers place their
 * shapes on a 100-unit design grid scaled to the canvas width. The test tag and semantics report
 * the state as one of three string constants.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.theme.LocalStatusColors
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

/**
 * Test tag used to find the orb in UI tests; the three state strings below are the
 * stateDescription values the orb reports.
 */
const val ORB_TAG = "connect-orb"
const val STATE_CONNECTED = "connected"
const val STATE_CONNECTING = "connecting"
const val STATE_DISCONNECTED = "disconnected"

@Composable
fun ConnectOrb(
    connected: Boolean,
    connecting: Boolean,
    statusText: String,
    hintText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val statusColors = LocalStatusColors.current
    // Only connected gets the good colour; connecting and idle both show the bad colour. The same
    // colour fills the rocket's window.
    val background = if (connected) {
        statusColors.good
    } else {
        statusColors.bad
    }
    // The transition runs only while connecting (an endless one would keep frames coming), and its
    // value is only read when flames are drawn.
    val infiniteTransition = if (connecting) rememberInfiniteTransition(label = "flame") else null
    // Null when not connecting. Otherwise it swings linearly from 0.72 to 1.18 in 420 ms and back,
    // so one full pulse takes 840 ms.
    val flameScale = infiniteTransition?.animateFloat(
        initialValue = 0.72f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 420, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "flame-scale"
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(184.dp)
                .clip(CircleShape)
                .background(background.copy(alpha = if (enabled) 1f else 0.75f))
                .clickable(enabled = enabled, onClick = onClick)
                .testTag(ORB_TAG)
                .semantics {
                    contentDescription = statusText
                    // Connected is checked first, so connected and connecting both true reports
                    // "connected", even though flames are still drawn.
                    stateDescription = when {
                        connected -> STATE_CONNECTED
                        connecting -> STATE_CONNECTING
                        else -> STATE_DISCONNECTED
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.size(184.dp)) {
                // One design unit equals width/100. For a 368 px canvas, scale is 3.68.
                val scale = size.width / 100f
                val centerX = size.width / 2f
                // The rocket is raised by 4.5% of the height to leave room for flames. At 368 px
                // this gives 184 - 16.56 = 167.44.
                val centerY = size.height / 2f - size.height * 0.045f

                drawRocket(
                    centerX = centerX,
                    centerY = centerY,
                    scale = scale,
                    body = Color.White,
                    window = background
                )
                if (connecting) {
                    drawFlames(
                        centerX = centerX,
                        baseY = size.height / 2f + size.height * 0.19f,
                        scale = scale,
                        color = Color(0xFFFFC53D),
                        intensity = flameScale?.value ?: 1f
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(18.dp))
        Text(
            text = statusText,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = hintText,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp)
        )
    }
}

private fun DrawScope.drawRocket(
    centerX: Float,
    centerY: Float,
    scale: Float,
    body: Color,
    window: Color
) {
    // Map a point on a 100x100 design grid (centered at 50,50) to canvas coordinates
    fun x(value: Float): Float = centerX + (value - 50f) * scale

    fun y(value: Float): Float = centerY + (value - 50f) * scale

    // The hull has its nose at y 12, bulges to x 34..66 by y 58, then tapers to a flat base from x
    // 38 to 62 at y 74.
    val rocket = Path().apply {
        moveTo(x(50f), y(12f))
        cubicTo(x(64f), y(26f), x(66f), y(40f), x(66f), y(58f))
        lineTo(x(62f), y(74f))
        lineTo(x(38f), y(74f))
        lineTo(x(34f), y(58f))
        cubicTo(x(34f), y(40f), x(36f), y(26f), x(50f), y(12f))
        close()
    }

    // Each fin starts on the hull side at y 50, curves outward to x 24 (mirrored at 76) and ends
    // at y 78, below the hull base.
    val leftFin = Path().apply {
        moveTo(x(34f), y(50f))
        cubicTo(x(24f), y(60f), x(22f), y(70f), x(24f), y(78f))
        lineTo(x(35f), y(72f))
        close()
    }

    val rightFin = Path().apply {
        moveTo(x(66f), y(50f))
        cubicTo(x(76f), y(60f), x(78f), y(70f), x(76f), y(78f))
        lineTo(x(65f), y(72f))
        close()
    }

    drawPath(rocket, color = body)
    drawPath(leftFin, color = body)
    drawPath(rightFin, color = body)
    // The window is a disc in the status colour plus a body-coloured ring of the same radius. The
    // ring's stroke is centred on the edge, so half of its width overlaps the disc.
    drawCircle(
        color = window,
        radius = 9f * scale,
        center = Offset(x(50f), y(42f))
    )
    drawCircle(
        color = body,
        radius = 9f * scale,
        center = Offset(x(50f), y(42f)),
        style = Stroke(width = 2.6f * scale)
    )
    // A faint seam runs down the hull axis. It is drawn last, so it also crosses the window.
    drawLine(
        color = window.copy(alpha = 0.35f),
        start = Offset(x(50f), y(20f)),
        end = Offset(x(50f), y(72f)),
        strokeWidth = 1.6f * scale
    )
}

private fun DrawScope.drawFlames(
    centerX: Float,
    baseY: Float,
    scale: Float,
    color: Color,
    intensity: Float
) {
    fun drawFlame(offsetX: Float, length: Float, width: Float) {
        // Flame length scales with intensity. A length of 20 gives 14.4 units at 0.72 and 23.6
        // units at 1.18.
        val tipY = baseY + (length * intensity) * scale
        // This sets the horizontal offset of the curve's control points, not the drawn width. The
        // bulge reaches less than this distance.
        val flameWidth = width * 7.5f * scale
        // Maps intensity 0.72 to alpha 0.45 and 1.18 to 1.0; intensity 1.0 gives about 0.785.
        // Out-of-range alpha is clamped to 0..1.
        val flameColor = color.copy(alpha = ((intensity - 0.72f) * 0.55f / 0.46f + 0.45f).coerceIn(0f, 1f))
        val flame = Path().apply {
            val x = centerX + offsetX * scale
            moveTo(x, baseY)
            // The left side runs down to the tip and the right side runs back up, with mirrored
            // control points at 45% and 75% of the length.
            cubicTo(
                x - flameWidth,
                baseY + 0.45f * (tipY - baseY),
                x - flameWidth,
                baseY + (tipY - baseY) * 0.75f,
                x,
                tipY
            )
            cubicTo(
                x + flameWidth,
                baseY + (tipY - baseY) * 0.75f,
                x + flameWidth,
                baseY + 0.45f * (tipY - baseY),
                x,
                baseY
            )
            close()
        }
        drawPath(flame, color = flameColor)
    }

    // A long centre flame is drawn with two shorter, narrower flames 13 units to either side.
    drawFlame(0f, 20f, 1f)
    drawFlame(-13f, 13f, 0.72f)
    drawFlame(13f, 13f, 0.72f)
    // Glow at the nozzle: 22 by 7 units, from 3 units above baseY to 4 below. Its alpha ranges
    // from about 0.25 to 0.41 across the pulse.
    drawOval(
        color = color.copy(alpha = intensity * 0.35f),
        topLeft = Offset(centerX - 11f * scale, baseY - 3f * scale),
        size = Size(22f * scale, 7f * scale)
    )
}
