package cn.mimetra.clashclient.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp

/**
 * Without a provider, the dark colours are used.
 */
val LocalGlassColors = staticCompositionLocalOf { GlassColors.dark() }

/**
 * Paints the workspace background: the theme fallback colour and, when a background image is set,
 * the cropped image behind a scrim at the saved darkness. Records its window position and size in
 * [BackgroundState].
 */
@Composable
fun BackgroundLayer(modifier: Modifier = Modifier) {
    val glass = LocalGlassColors.current
    val image = BackgroundState.image
    val dim = BackgroundState.dim
    Box(modifier = modifier.fillMaxSize().background(glass.fallback).onGloballyPositioned { coords ->
        BackgroundState.origin = coords.positionInWindow()
        BackgroundState.size = coords.size
    }) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The scrim is drawn over the image, and dim is its alpha, so 0 leaves the image
            // unchanged.
            Box(Modifier.fillMaxSize().background(glass.scrimBase.copy(alpha = dim)))
        }
    }
}

/**
 * Draws the content and, when the glass style is active, a 1dp border in [GlassColors.border]
 * whose corner radius follows the top-start corner of [shape].
 */
fun Modifier.glassCard(shape: RoundedCornerShape = CncpShapes.medium): Modifier = composed {
    // Read during composition; the draw block uses this captured value.
    val glass = LocalGlassColors.current
    drawWithContent {
        // The content is drawn first so that the border is painted on top of it.
        drawContent()
        if (glass.isGlass) {
            // Only the top-start corner size is read, so shapes with differing corners get one
            // uniform radius. The size is resolved against the drawn size, which lets
            // percentage-based corners work.
            val r = shape.topStart.toPx(size, this)
            drawRoundRect(glass.border, cornerRadius = CornerRadius(r, r), style = Stroke(1.dp.toPx()))
        }
    }
}
