/*
 * Builds the theme settings screen's UI and the tag helpers that tests use to find its controls.
 * The public composable ThemeSettingsScreen forwards its arguments to the explicit-Composer
 * overload. That overload's list is filled by themeSettingsListContent, which adds one keyed item
 * per setting group. The groups are drawn from the shared cards and radio rows defined here, and
 * previewScheme builds the colour scheme a choice would produce for the preview card and the
 * palette dots. No selection changes state here: each row calls its callback, and the new value
 * appears only when the caller passes it back. The one exception is the URL field, which keeps its
 * draft text until Save.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.ThemeMode
import cn.mimetra.clashclient.ui.theme.AppButton
import cn.mimetra.clashclient.ui.theme.ButtonStyle
import cn.mimetra.clashclient.ui.theme.CardStyle
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.PaletteStyle
import cn.mimetra.clashclient.ui.theme.buildColorScheme
import cn.mimetra.clashclient.ui.theme.glassCard

/**
 * Tag of the whole list. The back arrow's tag extends it, and settingTag builds every control tag
 * on the same prefix.
 */
const val THEME_SETTINGS_TAG = "theme-settings"
const val THEME_SETTINGS_BACK_TAG = "theme-settings-back"

/** Test tag of one clickable setting: "theme-settings-<group>-<value>". */
fun settingTag(group: String, value: String) = "theme-settings-$group-${value.lowercase()}"
/**
 * Key colour 0 means automatic and becomes "auto". Any other colour is formatted as eight hex
 * digits of its ARGB bits, so 0xFF112233, a negative Int, gives
 * "theme-settings-key-color-ff112233".
 */
fun keyColorTag(color: Int) = settingTag("key-color", if (color == 0) "auto" else "%08x".format(color))
/**
 * The mode part is the mode's wireValue, lowercased by settingTag.
 */
fun themeModeTag(mode: ThemeMode) = settingTag("mode", mode.wireValue)
/**
 * The contrast part is the enum constant's name, lowercased by settingTag.
 */
fun contrastTag(level: ContrastLevel) = settingTag("contrast", level.name)

/**
 * The when lists all four modes with no else, so adding a ThemeMode constant stops this from
 * compiling until it gets a label.
 */
fun modeLabel(mode: ThemeMode) = when (mode) {
    ThemeMode.System -> "跟随系统"
    ThemeMode.Light -> "浅色"
    ThemeMode.Dark -> "深色"
    ThemeMode.Amoled -> "纯黑"
}

/**
 * The theme settings screen over the app. Every choice is reported through its callback; the
 * caller saves it and passes the new value back. Back (the arrow or the system back) calls
 * [onDismiss].
 */
@Composable
fun ThemeSettingsScreen(
    themeMode: ThemeMode, keyColor: Int, paletteStyle: PaletteStyle, contrast: ContrastLevel,
    buttonStyle: ButtonStyle, cardStyle: CardStyle,
    backgroundSource: String, backgroundUrl: String, backgroundRandomAvailable: Boolean,
    backgroundPoolSize: Int, backgroundPinnedIndex: Int,
    onDismiss: () -> Unit, onModeChange: (ThemeMode) -> Unit, onKeyColorChange: (Int) -> Unit,
    onPaletteStyleChange: (PaletteStyle) -> Unit, onContrastChange: (ContrastLevel) -> Unit,
    onButtonStyleChange: (ButtonStyle) -> Unit, onCardStyleChange: (CardStyle) -> Unit,
    onBackgroundSourceChange: (String) -> Unit, onBackgroundRandomPick: (Int) -> Unit,
    onBackgroundUrlSave: (String) -> Unit, onBackgroundUpload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Forwards to the explicit-Composer overload in ThemeSettingsLowered.kt. Parameters keep their
    // order but are renamed, for example onDismiss becomes onBack and onBackgroundUpload becomes
    // onPickLocalImage. All three changed words and the defaults mask start at 0.
    ThemeSettingsScreen(themeMode, keyColor, paletteStyle, contrast, buttonStyle, cardStyle,
        backgroundSource, backgroundUrl, backgroundRandomAvailable, backgroundPoolSize, backgroundPinnedIndex,
        onDismiss, onModeChange, onKeyColorChange, onPaletteStyleChange, onContrastChange,
        onButtonStyleChange, onCardStyleChange, onBackgroundSourceChange, onBackgroundRandomPick,
        onBackgroundUrlSave, onBackgroundUpload, modifier, currentComposer, 0, 0, 0, 0)
}

/**
 * This cast is unchecked. It relies on a composable extension lambda being called at run time with
 * its receiver, a Composer and an Int, which is this Function3 shape.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
private fun Function3<LazyItemScope, Composer, Int, Unit>.asItem() = this as @Composable LazyItemScope.() -> Unit

/** The list's items: header, preview, mode, key colour, palette, contrast, buttons, personalise. */
fun themeSettingsListContent(
    onBack: () -> Unit, mode: ThemeMode, keyColor: Int, paletteStyle: PaletteStyle,
    contrast: ContrastLevel, onModeSelect: (ThemeMode) -> Unit, onKeyColorSelect: (Int) -> Unit,
    onPaletteSelect: (PaletteStyle) -> Unit, onContrastSelect: (ContrastLevel) -> Unit,
    buttonStyle: ButtonStyle, onButtonStyleSelect: (ButtonStyle) -> Unit,
    bgSource: String, bgUrl: String, randomAvailable: Boolean, poolSize: Int, pinnedIndex: Int,
    cardStyle: CardStyle, onCardStyleSelect: (CardStyle) -> Unit, onBgSourceSelect: (String) -> Unit,
    onBgPickIndex: (Int) -> Unit, onBgUrlSave: (String) -> Unit, onPickLocalImage: () -> Unit,
    scope: LazyListScope,
) = with(scope) {
    // Each group has a fixed, unique key, so its item keeps its identity and remembered state
    // across recompositions. A new group needs a key not used here.
    item(key = "header", content = ThemeSettingsHeaderItem(onBack).asItem())
    item(key = "preview", content = ThemeSettingsPreviewItem(mode, keyColor, paletteStyle, contrast).asItem())
    // Whatever ModeItem and KeyColorItem return is called with the item scope as its argument.
    item(key = "mode") { ModeItem(mode, onModeSelect)(this) }
    item(key = "key-color") { KeyColorItem(keyColor, onKeyColorSelect)(this) }
    // The palette, contrast and button-style item objects are brought in as receivers, so their
    // invoke extension runs on the current item scope.
    item(key = "palette") { with(ColorStyleItem(keyColor, contrast, paletteStyle, onPaletteSelect)) { invoke() } }
    item(key = "contrast") { with(ContrastItem(contrast, onContrastSelect)) { invoke() } }
    item(key = "button-style") { with(ButtonStyleItem(buttonStyle, onButtonStyleSelect)) { invoke() } }
    // The personalise item gets all the background and card-style arguments and callbacks.
    item(key = "personalize") {
        with(PersonalizeItem(bgSource, bgUrl, randomAvailable, poolSize, pinnedIndex, cardStyle,
            onCardStyleSelect, onBgSourceSelect, onBgPickIndex, onBgUrlSave, onPickLocalImage)) { invoke() }
    }
}

/** The colours [mode] (null: the app's current darkness), [keyColor] (0: the app's), style and contrast make. */
@Composable
internal fun previewScheme(mode: ThemeMode?, keyColor: Int, style: PaletteStyle, contrast: ContrastLevel): ColorScheme {
    // The current scheme is read outside remember because the null-mode and zero-key fallbacks
    // must follow the app's scheme on every recomposition.
    val current = MaterialTheme.colorScheme
    val dark = when (mode) {
        ThemeMode.Light -> false
        ThemeMode.Dark, ThemeMode.Amoled -> true
        ThemeMode.System -> isSystemInDarkTheme()
        // With no mode, darkness is inferred from the current background: luminance below 0.5,
        // such as a near-black background, counts as dark.
        null -> current.background.luminance() < 0.5f
    }
    // Key colour 0 means automatic, so the current primary, converted to ARGB, seeds the scheme
    // instead.
    val seed = if (keyColor != 0) keyColor else current.primary.toArgb()
    // mode is a key as well as dark because Dark and Amoled are both dark yet pass a different
    // amoled flag to buildColorScheme. The scheme is rebuilt only when one of these keys changes.
    return remember(seed, dark, mode, style, contrast) {
        buildColorScheme(seed, dark, mode == ThemeMode.Amoled, style, contrast.level)
    }
}

/**
 * Shared card shell: a glass card in the large shape at full width, with a 16dp padded column and
 * 6dp between children. Any outer inset comes from the caller's modifier.
 */
@Composable
private fun SettingsCard(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) = Card(
    modifier = modifier.glassCard(CncpShapes.large).fillMaxWidth(),
    shape = CncpShapes.large,
    colors = CardDefaults.cardColors(containerColor = LocalGlassColors.current.card),
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
}

/** A titled card of one setting group, inset like the rest of the list. */
@Composable
fun SectionCard(label: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    SettingsCard(modifier.padding(horizontal = 16.dp)) {
        // The title is always the card's first child, above the caller's content.
        SectionTitleText(label)
        content()
    }

/**
 * Shared title style, used both inside cards and by SectionTitle outside them.
 */
@Composable
private fun SectionTitleText(text: String) =
    Text(text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)

/** A group title outside a card. */
@Composable
fun SectionTitle(text: String) = Box(Modifier.padding(horizontal = 20.dp)) { SectionTitleText(text) }

/** A radio row: label, optional description and trailing content; the whole row selects. */
@Composable
fun ChoiceRow(
    label: String, selected: Boolean, description: String?, onClick: () -> Unit,
    modifier: Modifier = Modifier, trailing: @Composable RowScope.() -> Unit = {},
) = Row(
    modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton).padding(vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    // With onClick null the radio button only displays state. The row's selectable modifier takes
    // the click and announces the row as a radio button, so the whole row is one target.
    RadioButton(selected = selected, onClick = null)
    // Weight 1f gives the texts all remaining width, which pushes the trailing content to the
    // row's end.
    Column(Modifier.weight(1f)) {
        Text(label, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        // A null or empty description draws no second line.
        if (!description.isNullOrEmpty()) {
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    trailing()
}

/** The "auto" swatch (key colour 0) at the head of the key-colour row. */
@Composable
fun LazyItemScope.AutoKeyColorContent(keyColor: Int, onKeyColorSelect: (Int) -> Unit) =
    ThemeSettingsDefaultSwatchItem(keyColor, onKeyColorSelect)(this, currentComposer, 0)

/** The swatch row's item content, one swatch per entry of [items]. */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
fun KeyColorItemContent(items: List<Int>, keyColor: Int, onKeyColorSelect: (Int) -> Unit) =
    ThemeSettingsSwatchItem(items, keyColor, onKeyColorSelect) as @Composable LazyItemScope.(Int) -> Unit

/**
 * Holds the palette section's arguments. Drawing it delegates to PaletteStyleContent's invoke on
 * the same column scope.
 */
class ColorStyleSectionContent(
    private val keyColor: Int,
    private val contrast: ContrastLevel,
    private val paletteStyle: PaletteStyle,
    private val onPaletteStyleSelect: (PaletteStyle) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() = with(PaletteStyleContent(keyColor, contrast, paletteStyle, onPaletteStyleSelect)) { invoke() }
}

/** One palette style with three dots of the colours it makes from the key colour. */
@Composable
fun PaletteStyleRow(style: PaletteStyle, keyColor: Int, contrast: ContrastLevel, selected: Boolean, onClick: () -> Unit) {
    // A null mode makes the dots follow the app's current darkness. Rows that share a key colour
    // and contrast therefore differ only by style.
    val scheme = previewScheme(null, keyColor, style, contrast)
    // The style's hint becomes the row's description line.
    ChoiceRow(style.label, selected, style.hint, onClick, Modifier.testTag(settingTag("palette", style.name))) {
        listOf(scheme.primary, scheme.secondary, scheme.tertiary).forEach {
            Box(Modifier.size(14.dp).background(it, CircleShape))
        }
    }
}

/** One button style with a sample button drawn in it. */
@Composable
fun ButtonStyleRow(style: ButtonStyle, selected: Boolean, onClick: () -> Unit) =
    ChoiceRow(style.label, selected, null, onClick, Modifier.testTag(settingTag("button-style", style.name))) {
        // The sample button shares the row's onClick, so tapping it also selects this style. It
        // always draws in style, not in the current LocalButtonStyle.
        AppButton(text = "示例", onClick = onClick, style = style)
    }

/**
 * List order is the order the rows appear. Each pair holds the stored source value and its label.
 */
private val backgroundSources = listOf(
    AppSettings.BG_SOURCE_NONE to "无背景",
    AppSettings.BG_SOURCE_RANDOM to "随机（面板图库）",
    AppSettings.BG_SOURCE_SERVER to "面板背景图",
    AppSettings.BG_SOURCE_URL to "网络图片",
    AppSettings.BG_SOURCE_LOCAL to "本机图片",
)

/** Card style and background source, with the source's own input (pool index, URL, local file). */
@Composable
fun PersonalizeCard(
    bgSource: String, bgUrl: String, randomAvailable: Boolean, poolSize: Int, pinnedIndex: Int,
    cardStyle: CardStyle, onCardStyleSelect: (CardStyle) -> Unit, onBgSourceSelect: (String) -> Unit,
    onBgPickIndex: (Int) -> Unit, onBgUrlSave: (String) -> Unit, onPickLocalImage: () -> Unit,
    modifier: Modifier = Modifier,
) = SettingsCard(modifier) {
    // Card style and background are two titled parts of one card, not separate cards.
    SectionTitleText("卡片风格")
    // Rows follow CardStyle's declaration order, and exactly one is checked when cardStyle matches
    // an entry.
    CardStyle.entries.forEach { style ->
        ChoiceRow(style.label, cardStyle == style, null, { onCardStyleSelect(style) },
            Modifier.testTag(settingTag("card-style", style.name)))
    }
    SectionTitleText("背景")
    backgroundSources.forEach { (source, label) ->
        // The random pool comes from the panel; without one the choice is not offered.
        if (source != AppSettings.BG_SOURCE_RANDOM || randomAvailable || bgSource == source) {
            // The random row still shows when it is the saved source but no pool is available, so
            // the selected value always has a visible checked row.
            ChoiceRow(label, bgSource == source, null, { onBgSourceSelect(source) },
                Modifier.testTag(settingTag("bg", source)))
        }
    }
    // Only the selected source gets extra input. Sources without a branch, such as none and
    // server, add nothing below the rows.
    when (bgSource) {
        // Chips run from -1 to poolSize - 1. With a pool of 3, four chips carry -1, 0, 1 and 2,
        // labelled random, 1, 2 and 3. A poolSize of 0 leaves only the random chip.
        AppSettings.BG_SOURCE_RANDOM -> Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // -1 draws a new image at each start; an index pins that image of the pool.
            (-1 until poolSize).forEach { index ->
                FilterChip(
                    selected = pinnedIndex == index,
                    onClick = { onBgPickIndex(index) },
                    label = { Text(if (index < 0) "随机" else "${index + 1}") },
                    modifier = Modifier.testTag(settingTag("bg-index", index.toString())),
                )
            }
        }
        AppSettings.BG_SOURCE_URL -> {
            // The draft is remembered keyed on bgUrl, so it resets to the saved URL whenever the
            // caller passes a new one. Edits stay local until Save.
            var url by remember(bgUrl) { mutableStateOf(bgUrl) }
            OutlinedTextField(
                value = url, onValueChange = { url = it }, singleLine = true,
                label = { Text("图片地址") },
                modifier = Modifier.fillMaxWidth().testTag(settingTag("bg", "url-input")),
            )
            // Save trims surrounding whitespace before handing the URL to the caller. A blank
            // field is passed on as an empty string.
            AppButton("保存", onClick = { onBgUrlSave(url.trim()) }, modifier = Modifier.testTag(settingTag("bg", "url-save")))
        }
        // Opening a picker and storing the file are left to the caller's onPickLocalImage.
        AppSettings.BG_SOURCE_LOCAL ->
            AppButton("选择本机图片", onClick = onPickLocalImage, modifier = Modifier.testTag(settingTag("bg", "local-pick")))
    }
}
