/*
 * Draws a one-line labelled button in one of the Material 3 button variants, chosen by the style
 * argument. By default the style comes from LocalButtonStyle, so a single provider can switch
 * every button on a screen at once. Every branch shares the same pill shape, padding, minimum
 * height and content row, so the variants differ only in the Material button used and its default
 * colours. LocalButtonStyle is a static local, so changing the provided value recomposes the whole
 * subtree under the provider.
 */
package cn.mimetra.clashclient.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** 当前按钮风格，供所有按钮读取。 */
val LocalButtonStyle = staticCompositionLocalOf { ButtonStyle.Filled }

/** 通用按钮；内置统一圆角、内边距、最小点击高度。 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = LocalButtonStyle.current,
    enabled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
) {
    val shape = CncpShapes.pill
    val contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp)
    // The minimum height is added after the caller's modifier, so it is appended to their chain;
    // taller content can still make the button grow.
    val btnModifier = modifier.heightIn(min = 44.dp)
    // The content is built once and handed to every branch, which keeps the layout identical
    // across styles.
    val content: @Composable RowScope.() -> Unit = {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            if (leading != null) {
                // The 8dp gap is added only when a leading slot exists, so text-only buttons have
                // no stray spacing.
                leading(); Spacer(Modifier.width(8.dp))
            }
            // A long label is cut with an ellipsis rather than wrapping, so the button never grows
            // taller because of its text.
            Text(text, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        }
    }
    when (style) {
        ButtonStyle.Filled -> Button(
            onClick,
            btnModifier,
            enabled,
            shape = shape,
            contentPadding = contentPadding,
            content = content
        )

        ButtonStyle.Tonal -> FilledTonalButton(
            onClick,
            btnModifier,
            enabled,
            shape = shape,
            contentPadding = contentPadding,
            content = content
        )

        ButtonStyle.Outlined -> OutlinedButton(
            onClick,
            btnModifier,
            enabled,
            shape = shape,
            contentPadding = contentPadding,
            content = content
        )

        ButtonStyle.Text -> TextButton(
            onClick,
            btnModifier,
            enabled,
            shape = shape,
            colors = ButtonDefaults.textButtonColors(),
            contentPadding = contentPadding,
            content = content
        )
    }
}
