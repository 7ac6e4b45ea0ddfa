/*
 * Renders the main tab bar: BottomBar builds one NavigationBarItem per MainTab and reports taps
 * through onSelect, leaving the selected tab to the caller. Each item's icon is drawn by TabIcon
 * on a 24dp Canvas with the draw helpers, which scale every coordinate from the canvas size. Glass
 * styling comes from LocalGlassColors, and tabTag gives the test tags that tests use to find each
 * tab. ConnectionStatsBar is a separate one-line text strip for three counters.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.glassCard

@Composable
fun BottomBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val glass = LocalGlassColors.current
    val isGlass = glass.isGlass
    // Only the top corners are rounded, so the bar's bottom edge stays square.
    val corner = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)

    val navBarContainer = if (isGlass)
        // The clip comes before glassCard, so whatever glassCard draws is limited to the rounded
        // shape.
        modifier.then(Modifier.fillMaxWidth().clip(corner).glassCard(corner))
    else
        modifier.fillMaxWidth()

    // Zero window insets mean the bar adds no system-bar padding of its own, so any inset handling
    // is left to the caller's modifier.
    NavigationBar(
        modifier = navBarContainer.testTag("bottom-bar"),
        containerColor = if (isGlass) glass.cardStrong else MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 0.dp,
        windowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        // Tabs appear in MainTab declaration order, so reordering the entries reorders the bar.
        MainTab.entries.forEach { tab ->
            val isSelected = tab == selected
            NavigationBarItem(
                selected = isSelected,
                onClick = { onSelect(tab) },
                icon = { TabIcon(tab, isSelected) },
                label = { Text(tab.label) },
                modifier = Modifier.testTag(tabTag(tab)),
            )
        }
    }
}

@Composable
private fun TabIcon(tab: MainTab, selected: Boolean) {
    val color = if (selected) MaterialTheme.colorScheme.onSecondaryContainer
    else MaterialTheme.colorScheme.onSurfaceVariant
    // The icon color follows the selection state, so a tab change recolors the icon.
    Canvas(Modifier.size(24.dp)) {
        when (tab) {
            MainTab.Home -> drawHouse(color)
            MainTab.Plugins -> drawPuzzle(color)
            MainTab.Plans -> drawYuan(color)
            MainTab.Mine -> drawPerson(color)
        }
    }
}

/**
 * Because this when is an expression, a new MainTab entry fails to compile until it gets a tag
 * here.
 */
fun tabTag(tab: MainTab): String = when (tab) {
    MainTab.Home -> "tab-home"
    MainTab.Plugins -> "tab-plugins"
    MainTab.Plans -> "tab-plans"
    MainTab.Mine -> "tab-mine"
}

private fun DrawScope.iconStroke(w: Float, cap: StrokeCap = StrokeCap.Round): Stroke =
    Stroke(width = w, cap = cap, join = StrokeJoin.Round)

private fun DrawScope.drawHouse(c: Color) {
    val w = size.width; val h = size.height
    // Sizes are fractions of the canvas, so on the 24dp canvas this stroke is 2.4dp.
    val sw = w * 0.10f
    // 屋顶三角 + 屋身
    val roof = Path().apply {
        moveTo(w * 0.5f, h * 0.12f)
        lineTo(w * 0.9f, h * 0.44f)
        lineTo(w * 0.1f, h * 0.44f)
        close()
    }
    drawPath(roof, c, style = iconStroke(sw))
    val body = Path().apply {
        // The body starts at 0.42, just above the roof base at 0.44, so the strokes overlap with
        // no gap. The path is left open so the roof base serves as its top edge.
        moveTo(w * 0.2f, h * 0.42f)
        lineTo(w * 0.2f, h * 0.88f)
        lineTo(w * 0.8f, h * 0.88f)
        lineTo(w * 0.8f, h * 0.42f)
    }
    drawPath(body, c, style = iconStroke(sw))
    // The door spans 0.60 to 0.88 vertically, so its bottom sits on the body's floor line. Butt
    // caps keep its corners square.
    drawRect(c, Offset(w * 0.42f, h * 0.60f), Size(w * 0.16f, h * 0.28f), style = iconStroke(w * 0.085f, StrokeCap.Butt))
}

private fun DrawScope.drawPuzzle(c: Color) {
    val w = size.width; val h = size.height
    val sw = w * 0.10f
    drawRoundRect(
        color = c,
        topLeft = Offset(w * 0.12f, h * 0.12f),
        size = Size(w * 0.58f, h * 0.58f),
        cornerRadius = CornerRadius(w * 0.14f),
        style = iconStroke(sw),
    )
    // The knob centers sit at 0.72, just past the square's right and bottom edges at 0.70 (0.12 +
    // 0.58), so each circle straddles an edge.
    drawCircle(c, w * 0.13f, Offset(w * 0.72f, h * 0.42f), style = iconStroke(sw))
    drawCircle(c, w * 0.13f, Offset(w * 0.42f, h * 0.72f), style = iconStroke(sw))
}

private fun DrawScope.drawYuan(c: Color) {
    val w = size.width; val h = size.height
    val sw = w * 0.09f
    // 上方两条斜线 V
    drawLine(c, Offset(w * 0.26f, h * 0.14f), Offset(w * 0.50f, h * 0.50f), strokeWidth = sw, cap = StrokeCap.Round)
    // Both diagonals end at the same centre point, forming the V.
    drawLine(c, Offset(w * 0.74f, h * 0.14f), Offset(w * 0.50f, h * 0.50f), strokeWidth = sw, cap = StrokeCap.Round)
    // 竖线 |
    drawLine(c, Offset(w * 0.50f, h * 0.46f), Offset(w * 0.50f, h * 0.88f), strokeWidth = sw, cap = StrokeCap.Round)
    // 横线
    drawLine(c, Offset(w * 0.26f, h * 0.58f), Offset(w * 0.74f, h * 0.58f), strokeWidth = sw, cap = StrokeCap.Round)
    drawLine(c, Offset(w * 0.26f, h * 0.72f), Offset(w * 0.74f, h * 0.72f), strokeWidth = sw, cap = StrokeCap.Round)
}

private fun DrawScope.drawPerson(c: Color) {
    val w = size.width; val h = size.height
    val sw = w * 0.10f
    drawCircle(c, w * 0.17f, Offset(w * 0.50f, h * 0.30f), style = iconStroke(sw))
    // Angles run clockwise from 3 o'clock, so 195° to 345° traces the top of the oval (x 0.20 to
    // 0.80, y 0.52 to 0.92) as shoulders. The oval starts below the head, whose bottom is at 0.30
    // + 0.17 = 0.47.
    drawArc(
        color = c,
        startAngle = 195f,
        sweepAngle = 150f,
        useCenter = false,
        topLeft = Offset(w * 0.20f, h * 0.52f),
        size = Size(w * 0.60f, h * 0.40f),
        style = iconStroke(sw),
    )
}

@Composable
fun ConnectionStatsBar(
    onlineCount: Int,
    todayCount: Int,
    totalCount: Int,
    modifier: Modifier = Modifier,
) {
    // The counts are shown exactly as passed in, with no formatting or bounds check.
    Text(
        text = "🟢 $onlineCount 人在线 · 今日连接 $todayCount · 总连接 $totalCount",
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
