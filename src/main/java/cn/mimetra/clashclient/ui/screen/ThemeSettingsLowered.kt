/*
 * Runs the theme settings screen and three of its drawn pieces against an explicit Composer
 * instead of through ordinary composable calls. ThemeSettingsScreen opens a restart group and
 * emits a back handler and a LazyColumn whose content comes from ThemeSettingsListItems. It then
 * closes the group and registers a ThemeSettingsScreenRestart holding every argument, so the
 * runtime can run the body again later. Header, ThemePreviewCard and ColorSwatch each hand their
 * drawing to composeWith, which casts a composable lambda to a (Composer, Int) function and calls
 * it with the given composer and 0. ThemeSettingsScreen passes its changed and defaults words to
 * the restart object unchanged.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.core.ThemeMode
import cn.mimetra.clashclient.ui.theme.ButtonStyle
import cn.mimetra.clashclient.ui.theme.CardStyle
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.PaletteStyle

// The settings screen's pieces that the hand-lowered files call with an explicit Composer. Each
// runs a composable lambda through the (Composer, Int) form it compiles to; a fresh lambda holds
// the new arguments, so it never skips.

@Suppress("UNCHECKED_CAST")
private fun composeWith(composer: Composer, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, 0)

/**
 * The screen's body with its own restart scope: on recomposition [ThemeSettingsScreenRestart] calls it
 * again with the arguments of this call.
 */
fun ThemeSettingsScreen(
    mode: ThemeMode, keyColor: Int, paletteStyle: PaletteStyle, contrast: ContrastLevel,
    buttonStyle: ButtonStyle, cardStyle: CardStyle,
    bgSource: String, bgUrl: String, randomAvailable: Boolean, poolSize: Int, pinnedIndex: Int,
    onBack: () -> Unit, onModeSelect: (ThemeMode) -> Unit, onKeyColorSelect: (Int) -> Unit,
    onPaletteSelect: (PaletteStyle) -> Unit, onContrastSelect: (ContrastLevel) -> Unit,
    onButtonStyleSelect: (ButtonStyle) -> Unit, onCardStyleSelect: (CardStyle) -> Unit,
    onBgSourceSelect: (String) -> Unit, onBgPickIndex: (Int) -> Unit, onBgUrlSave: (String) -> Unit,
    onPickLocalImage: () -> Unit, modifier: Modifier,
    composer: Composer?, changed: Int, changed1: Int, changed2: Int, defaults: Int,
) {
    // startRestartGroup must be paired with the endRestartGroup below on the same composer, and
    // nothing may return between them. The non-null assertion makes a null composer throw before
    // anything is emitted.
    val c = composer!!.startRestartGroup(0x7e5e771)
    // The body goes through composeWith, so the ordinary composable calls inside run against c,
    // within the group just opened.
    composeWith(c) {
        // While this screen is composed, the system back gesture calls the same onBack that is
        // passed on to the list items.
        BackHandler(onBack = onBack)
        // The caller's modifier comes first, so its own constraints apply before fillMaxSize and
        // the tag. Items are spaced 14dp apart, with 24dp of padding below the last one.
        LazyColumn(
            modifier = modifier.fillMaxSize().testTag(THEME_SETTINGS_TAG),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = ThemeSettingsListItems(onBack, mode, keyColor, paletteStyle, contrast,
                onModeSelect, onKeyColorSelect, onPaletteSelect, onContrastSelect, buttonStyle,
                onButtonStyleSelect, bgSource, bgUrl, randomAvailable, poolSize, pinnedIndex,
                cardStyle, onCardStyleSelect, onBgSourceSelect, onBgPickIndex, onBgUrlSave,
                onPickLocalImage),
        )
    }
    // If endRestartGroup returns null, no restart is registered. Otherwise the scope keeps a
    // restart object holding this call's arguments, and its invoke calls this function again with
    // them when the scope is invalidated.
    c.endRestartGroup()?.updateScope(ThemeSettingsScreenRestart(mode, keyColor, paletteStyle, contrast,
        buttonStyle, cardStyle, bgSource, bgUrl, randomAvailable, poolSize, pinnedIndex, onBack,
        onModeSelect, onKeyColorSelect, onPaletteSelect, onContrastSelect, onButtonStyleSelect,
        onCardStyleSelect, onBgSourceSelect, onBgPickIndex, onBgUrlSave, onPickLocalImage, modifier,
        changed, changed1, changed2, defaults))
}

/** Title row with the back arrow. */
fun Header(onBack: () -> Unit, composer: Composer, changed: Int) = composeWith(composer) {
    // The icon button and the title sit on one full-width row, centred vertically on each other.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, modifier = Modifier.testTag(THEME_SETTINGS_BACK_TAG)) {
            // The arrow has no visible text, so the content description is what screen readers
            // announce.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
        // Both the title colour and the type come from the theme currently in effect, not from the
        // preview scheme.
        Text("主题设置", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
    }
}

/** A card drawn in the scheme the given choices make, whatever the app shows now. */
fun ThemePreviewCard(
    mode: ThemeMode, keyColor: Int, paletteStyle: PaletteStyle, contrast: ContrastLevel,
    composer: Composer, changed: Int,
) = composeWith(composer) {
    // The scheme is built from the given mode, key colour, style and contrast instead of
    // MaterialTheme.colorScheme. The card can therefore show a choice the app has not applied yet.
    // Because mode is non-null here, darkness comes from the mode and not from the current
    // background.
    val scheme = previewScheme(mode, keyColor, paletteStyle, contrast)
    // Container and border colours come from scheme. Only the typography below still comes from
    // the app theme.
    Card(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().testTag("theme-settings-preview"),
        shape = CncpShapes.large,
        colors = CardDefaults.cardColors(containerColor = scheme.surfaceContainer),
        border = BorderStroke(1.dp, scheme.outlineVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The heading joins the mode label, palette label and contrast label with middle dots,
            // so a change to any of the three shows up in the text.
            Text("${modeLabel(mode)} · ${paletteStyle.label} · ${contrast.label}", color = scheme.onSurface,
                style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Five 28dp circles: primary, secondary, tertiary, primaryContainer and surface.
                // Each gets a 1dp outline ring, which marks its edge even where the fill matches
                // the card.
                listOf(scheme.primary, scheme.secondary, scheme.tertiary, scheme.primaryContainer, scheme.surface)
                    .forEach { Box(Modifier.size(28.dp).background(it, CircleShape).border(1.dp, scheme.outline, CircleShape)) }
            }
            // This is a pill-shaped sample in primary with onPrimary text. It has no click
            // handler, so it only shows the colours.
            Box(Modifier.background(scheme.primary, CncpShapes.pill).padding(horizontal = 18.dp, vertical = 8.dp)) {
                Text("按钮", color = scheme.onPrimary, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** One round key-colour swatch; [color] null is the automatic choice. */
fun ColorSwatch(
    color: Int?, selected: Boolean, tag: String, onClick: () -> Unit,
    composer: Composer, changed: Int,
) = composeWith(composer) {
    // A null colour falls back to the app's current primary, so the automatic swatch shows the
    // colour in use now.
    val fill = color?.let { Color(it) } ?: MaterialTheme.colorScheme.primary
    // Selected swatches get a 3dp ring in onSurface. All others get a 1dp ring in the glass border
    // colour.
    val ring = if (selected) MaterialTheme.colorScheme.onSurface else LocalGlassColors.current.border
    // Modifier order sets the look. Clipping before clickable keeps the ripple round, and the
    // border is drawn at the full 44dp. The 5dp padding then insets the fill, leaving a gap
    // between ring and colour.
    Box(
        Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onClick).testTag(tag)
            .border(if (selected) 3.dp else 1.dp, ring, CircleShape).padding(5.dp).background(fill, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Only the automatic swatch carries a text label; colour swatches are plain circles.
        if (color == null) Text("自动", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
    }
}
