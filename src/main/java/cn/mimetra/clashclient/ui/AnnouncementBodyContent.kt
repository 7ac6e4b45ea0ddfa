/*
 * Shows the activity's announcement body in a plain TextView inside Compose, so links in the body
 * can be tapped and the text takes the theme's color.
 */
package cn.mimetra.clashclient.ui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView

internal class AnnouncementBodyContent(
    private val activity: MainActivity
) {
    @Composable
    fun Content() {
        // Draws nothing while no body is set.
        val body = activity.announcementBody.value ?: return
        val textColor = MaterialTheme.colorScheme.onSurfaceVariant.toArgb()
        AndroidView(
            factory = { context: Context ->
                TextView(context).apply {
                    // Lets taps on link spans in the body be handled.
                    movementMethod = LinkMovementMethod.getInstance()
                    textSize = 12f
                    // Adds 3dp of extra space between lines, converted to pixels; the line-height
                    // multiplier stays 1.
                    setLineSpacing(3f * context.resources.displayMetrics.density, 1f)
                    setTextColor(textColor)
                }
            },
            update = { view ->
                view.text = body
                view.setTextColor(textColor)
            }
        )
    }
}
