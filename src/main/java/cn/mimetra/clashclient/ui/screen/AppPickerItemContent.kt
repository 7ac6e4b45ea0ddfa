/*
 * Draws one row of a lazy list for a given index, showing a read-only checkbox, an icon, the label
 * with an optional tag, and the package name. The selection set, the icon cache and the
 * missing-icon set come from outside, so every row built from the same instance shares them. Each
 * row starts a keyed effect that passes these to loadAppIcon, then reads its icon from iconCache
 * by package name. Because that map is snapshot state, any later write to the entry recomposes the
 * row.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class AppPickerItemContent(
    private val items: List<AppEntry>,
    private val selected: MutableState<Set<String>>,
    private val loadIcon: (AppEntry) -> ImageBitmap?,
    private val iconMissing: MutableSet<String>,
    private val iconCache: SnapshotStateMap<String, ImageBitmap>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // Selection is matched by package name, so two entries with the same package name always
        // show the same checked state.
        val isSelected = app.packageName in selected.value
        // Keyed on package name and loader, so the effect is cancelled and relaunched only when
        // one of them changes, not on each recomposition.
        LaunchedEffect(app.packageName, loadIcon) {
            loadAppIcon(iconCache, app, iconMissing, loadIcon)
        }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // This passes the isSelected value read at this composition, so the toggle
                        // acts on what the row currently shows.
                        toggleAppSelection(selected, isSelected, app)
                    }.padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null onCheckedChange the checkbox only displays state, and taps go to the
            // Row's clickable instead.
            Checkbox(
                checked = isSelected,
                onCheckedChange = null,
            )

            // The result is null until an icon is stored under this package name.
            AppIcon(iconCache[app.packageName], app.label)

            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Using weight with fill = false lets a long label shrink and ellipsize to
                    // leave room for the tag, without stretching a short label.
                    Text(
                        text = app.label,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    if (app.isSystem) {
                        Spacer(Modifier.size(6.dp))
                        SystemTag()
                    }
                }
                Text(
                    text = app.packageName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
