/*
 * Shows a popup's body in a native TextView inside Compose so that any clickable spans in the text
 * respond to taps.
 */
package cn.mimetra.clashclient.ui

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import cn.mimetra.clashclient.ui.dialog.ForcePopupRequest

/**
 * 弹窗正文 AndroidView：用原生 TextView 显示正文，
 * 并安装 LinkMovementMethod 使链接可点击。
 */
@Composable
internal fun ForcePopupBody(request: ForcePopupRequest) {
    // Read during composition, so the update block reapplies the colour when the theme changes.
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    AndroidView(
        factory = { ctx ->
            TextView(ctx).apply {
                // Without this movement method, link spans would be drawn but would not react to
                // touches.
                movementMethod = LinkMovementMethod.getInstance()
                textSize = 13f
                // Adds 4dp of extra line spacing in pixels, so a density of 2.0 gives 8px.
                setLineSpacing(4f * ctx.resources.displayMetrics.density, 1f)
                setTextColor(textColor)
            }
        },
        update = {
            it.text = request.body
            it.setTextColor(textColor)
        },
    )
}
