/*
 * Turns a seed color into a Material 3 ColorScheme. buildColorScheme converts the seed ARGB to
 * HCT, lets dynamicScheme pick the materialkolor scheme for the chosen palette style, then
 * resolves each color role from MaterialDynamicColors against that scheme and copies the results
 * over the static light or dark base. The amoled flag replaces only the background, surface and
 * surface-container roles with black, so accent, error, outline and on-colors stay tinted.
 * keyColorOptions is a fixed list of seed presets for a picker.
 */
package cn.mimetra.clashclient.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

import com.materialkolor.dynamiccolor.DynamicColor
import com.materialkolor.dynamiccolor.MaterialDynamicColors
import com.materialkolor.hct.Hct
import com.materialkolor.scheme.DynamicScheme
import com.materialkolor.scheme.SchemeContent
import com.materialkolor.scheme.SchemeExpressive
import com.materialkolor.scheme.SchemeFidelity
import com.materialkolor.scheme.SchemeFruitSalad
import com.materialkolor.scheme.SchemeMonochrome
import com.materialkolor.scheme.SchemeNeutral
import com.materialkolor.scheme.SchemeRainbow
import com.materialkolor.scheme.SchemeTonalSpot
import com.materialkolor.scheme.SchemeVibrant

/** Seed-color presets for the picker. */
val keyColorOptions: List<Int> = listOf(
    0xFFF44336.toInt(), // Red
    0xFFE91E63.toInt(), // Pink
    0xFF9C27B0.toInt(), // Purple
    0xFF673AB7.toInt(), // DeepPurple
    0xFF3F51B5.toInt(), // Indigo
    0xFF2196F3.toInt(), // Blue
    0xFF00BCD4.toInt(), // Cyan
    0xFF009688.toInt(), // Teal
    0xFF4FAF50.toInt(), // Green
    0xFFFFEB3B.toInt(), // Yellow
    0xFFFFC107.toInt(), // Amber
    0xFFFF9800.toInt(), // Orange
    0xFF795548.toInt(), // Brown
    0xFF607D8F.toInt(), // BlueGrey
    0xFFFF9CA8.toInt(), // Light pink
)

/**
 * Maps each PaletteStyle to the materialkolor scheme class of the same name. The when is used as
 * an expression and has no else branch, so any PaletteStyle value added later needs its own branch
 * here before the code compiles.
 */
private fun dynamicScheme(
    style: PaletteStyle,
    source: Hct,
    dark: Boolean,
    contrastLevel: Double,
): DynamicScheme = when (style) {
    // Every branch passes the same source, dark flag and contrast level straight through, so the
    // branches differ only in the tonal palettes each scheme class derives from the seed.
    PaletteStyle.TonalSpot -> SchemeTonalSpot(source, dark, contrastLevel)
    PaletteStyle.Neutral -> SchemeNeutral(source, dark, contrastLevel)
    PaletteStyle.Vibrant -> SchemeVibrant(source, dark, contrastLevel)
    PaletteStyle.Expressive -> SchemeExpressive(source, dark, contrastLevel)
    PaletteStyle.Rainbow -> SchemeRainbow(source, dark, contrastLevel)
    PaletteStyle.FruitSalad -> SchemeFruitSalad(source, dark, contrastLevel)
    PaletteStyle.Monochrome -> SchemeMonochrome(source, dark, contrastLevel)
    PaletteStyle.Fidelity -> SchemeFidelity(source, dark, contrastLevel)
    PaletteStyle.Content -> SchemeContent(source, dark, contrastLevel)
}

/**
 * Build a Material 3 [ColorScheme] from a seed color using materialkolor.
 *
 * @param seedArgb ARGB color used as the source.
 * @param dark whether to build the dark variant.
 * @param amoled whether to flatten surface/background to pure black.
 */
fun buildColorScheme(
    seedArgb: Int,
    dark: Boolean,
    amoled: Boolean,
    style: PaletteStyle,
    contrastLevel: Double,
): ColorScheme {
    // The base is chosen from the same dark flag that is passed to the dynamic scheme, so the copy
    // below never mixes a light base with dark dynamic colors. Any ColorScheme field not named in
    // the copy keeps the base's value.
    val base = if (dark) DarkScheme else LightScheme
    val ds = dynamicScheme(style, Hct.fromInt(seedArgb), dark, contrastLevel)
    // A single MaterialDynamicColors instance and the single scheme ds serve every role, so all
    // roles are resolved against one seed, style and contrast level.
    val cds = MaterialDynamicColors()
    // The local helper asks the DynamicColor for its ARGB int under ds and wraps that int in a
    // Compose Color.
    fun of(c: DynamicColor): Color = Color(c.getArgb(ds))

    // When amoled is true, all nine roles from here through highest become Color.Black. The
    // matching on-colors, such as onBackground and onSurface, are still taken from the dynamic
    // scheme.
    val background = if (amoled) Color.Black else of(cds.background())
    val surface = if (amoled) Color.Black else of(cds.surface())
    val surfaceDim = if (amoled) Color.Black else of(cds.surfaceDim())
    val surfaceBright = if (amoled) Color.Black else of(cds.surfaceBright())
    val lowest = if (amoled) Color.Black else of(cds.surfaceContainerLowest())
    val low = if (amoled) Color.Black else of(cds.surfaceContainerLow())
    val container = if (amoled) Color.Black else of(cds.surfaceContainer())
    val high = if (amoled) Color.Black else of(cds.surfaceContainerHigh())
    val highest = if (amoled) Color.Black else of(cds.surfaceContainerHighest())

    // Roles such as surfaceTint, scrim and inverseSurface come from the dynamic scheme even in
    // amoled mode, since only the nine precomputed surface values are flattened.
    return base.copy(
        primary = of(cds.primary()),
        onPrimary = of(cds.onPrimary()),
        primaryContainer = of(cds.primaryContainer()),
        onPrimaryContainer = of(cds.onPrimaryContainer()),
        inversePrimary = of(cds.inversePrimary()),
        secondary = of(cds.secondary()),
        onSecondary = of(cds.onSecondary()),
        secondaryContainer = of(cds.secondaryContainer()),
        onSecondaryContainer = of(cds.onSecondaryContainer()),
        tertiary = of(cds.tertiary()),
        onTertiary = of(cds.onTertiary()),
        tertiaryContainer = of(cds.tertiaryContainer()),
        onTertiaryContainer = of(cds.onTertiaryContainer()),
        background = background,
        onBackground = of(cds.onBackground()),
        surface = surface,
        onSurface = of(cds.onSurface()),
        surfaceVariant = of(cds.surfaceVariant()),
        onSurfaceVariant = of(cds.onSurfaceVariant()),
        surfaceTint = of(cds.surfaceTint()),
        inverseSurface = of(cds.inverseSurface()),
        inverseOnSurface = of(cds.inverseOnSurface()),
        error = of(cds.error()),
        onError = of(cds.onError()),
        errorContainer = of(cds.errorContainer()),
        onErrorContainer = of(cds.onErrorContainer()),
        outline = of(cds.outline()),
        outlineVariant = of(cds.outlineVariant()),
        scrim = of(cds.scrim()),
        surfaceBright = surfaceBright,
        surfaceDim = surfaceDim,
        surfaceContainer = container,
        surfaceContainerHigh = high,
        surfaceContainerHighest = highest,
        surfaceContainerLow = low,
        surfaceContainerLowest = lowest,
    )
}
