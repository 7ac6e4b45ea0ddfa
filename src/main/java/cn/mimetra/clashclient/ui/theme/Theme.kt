/*
 * Builds the app's Material 3 theme from the stored ThemePreference values and wraps content in
 * it. CncpTheme decides dark or light from its argument or the preference, then picks a seed
 * color. It passes the seed, darkness, the pure-black flag, palette style and contrast level to
 * buildColorScheme. It also provides glass colors, delay-status colors and the button style
 * through composition locals, then gives MaterialTheme the shared typography and shapes.
 * DarkScheme and LightScheme map the named palettes straight onto Material roles.
 */
package cn.mimetra.clashclient.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.mimetra.clashclient.core.ThemeMode

/**
 * extraSmall reuses the small shape, so the two smallest Material shape slots look the same.
 */
val CncpShapesSpec = Shapes(
    extraSmall = CncpShapes.small,
    small = CncpShapes.small,
    medium = CncpShapes.medium,
    large = CncpShapes.large,
    extraLarge = CncpShapes.extraLarge,
)

/**
 * Only these ten styles are set, and every other Typography slot keeps its Material default.
 * Display and title sizes use SemiBold, titleSmall and the two larger labels use Medium, and body
 * text and labelSmall keep the default weight.
 */
val CncpTypography = Typography(
    displaySmall = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.SemiBold, lineHeight = 40.sp),
    titleLarge = TextStyle(fontSize = 23.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontSize = 12.5.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
    labelSmall = TextStyle(fontSize = 11.sp),
)

// 状态色（延迟分级等）跟随主题：深色用深色调色板，浅色用浅色调色板
val LocalStatusColors = staticCompositionLocalOf {
    // Readers with no provider above them get this default, which holds the dark-palette delay
    // colors even when the UI is light.
    StatusColors(good = CncpColors.delayGood, warn = CncpColors.delayFair, bad = CncpColors.delayBad)
}

/**
 * The secondary roles repeat the accent, and surfaceContainerHighest equals surfaceContainerHigh.
 * Low and Lowest fall back to surface and background, so the palette needs fewer distinct colors.
 */
val DarkScheme = darkColorScheme(
    primary = CncpColors.accent,
    onPrimary = CncpColors.onAccent,
    primaryContainer = CncpColors.accentContainer,
    onPrimaryContainer = CncpColors.onAccentContainer,
    secondary = CncpColors.accent,
    onSecondary = CncpColors.onAccent,
    secondaryContainer = CncpColors.accentContainer,
    onSecondaryContainer = CncpColors.onAccentContainer,
    background = CncpColors.background,
    onBackground = CncpColors.textPrimary,
    surface = CncpColors.surface,
    onSurface = CncpColors.textPrimary,
    surfaceVariant = CncpColors.surfaceVariant,
    onSurfaceVariant = CncpColors.textSecondary,
    surfaceContainer = CncpColors.surfaceContainer,
    surfaceContainerHigh = CncpColors.surfaceContainerHigh,
    surfaceContainerHighest = CncpColors.surfaceContainerHigh,
    surfaceContainerLow = CncpColors.surface,
    surfaceContainerLowest = CncpColors.background,
    outline = CncpColors.outline,
    outlineVariant = CncpColors.outline,
    error = CncpColors.delayBad,
    onError = CncpColors.onAccent,
)

/**
 * Mirrors DarkScheme with the light palette, except that error comes from the light delay "bad"
 * color and onError is plain white.
 */
val LightScheme = lightColorScheme(
    primary = CncpColors.Light.accent,
    onPrimary = CncpColors.Light.onAccent,
    primaryContainer = CncpColors.Light.accentContainer,
    onPrimaryContainer = CncpColors.Light.onAccentContainer,
    secondary = CncpColors.Light.accent,
    onSecondary = CncpColors.Light.onAccent,
    secondaryContainer = CncpColors.Light.accentContainer,
    onSecondaryContainer = CncpColors.Light.onAccentContainer,
    background = CncpColors.Light.background,
    onBackground = CncpColors.Light.textPrimary,
    surface = CncpColors.Light.surface,
    onSurface = CncpColors.Light.textPrimary,
    surfaceVariant = CncpColors.Light.surfaceVariant,
    onSurfaceVariant = CncpColors.Light.textSecondary,
    surfaceContainer = CncpColors.Light.surfaceContainer,
    surfaceContainerHigh = CncpColors.Light.surfaceContainerHigh,
    surfaceContainerHighest = CncpColors.Light.surfaceContainerHigh,
    surfaceContainerLow = CncpColors.Light.surface,
    surfaceContainerLowest = CncpColors.Light.background,
    outline = CncpColors.Light.outline,
    outlineVariant = CncpColors.Light.outline,
    error = CncpColors.LightDelay.bad,
    onError = Color.White,
)

@Composable
fun CncpTheme(darkTheme: Boolean? = null, content: @Composable () -> Unit) {
    val pref = ThemePreference.mode
    // An explicit darkTheme argument wins over the preference. Otherwise Amoled counts as dark,
    // and System follows the device setting.
    val dark = darkTheme ?: when (pref) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Dark, ThemeMode.Amoled -> true
        ThemeMode.Light -> false
    }
    // 纯黑仅作用于深色；调用方显式指定 darkTheme 时按默认深色处理
    val amoled = (darkTheme == null) && pref == ThemeMode.Amoled
    val ctx = LocalContext.current
    val seedPref = ThemePreference.keyColor
    val paletteStyle = ThemePreference.paletteStyle
    val contrast = ThemePreference.contrast
    // Seed priority: a nonzero stored keyColor is used as is. Failing that, Android 12 (API S) and
    // later take the primary of the dynamic scheme for the current mode. Older versions use the
    // built-in accent for that mode. The dark key makes a mode switch recompute the dynamic or
    // fallback seed.
    val seed = remember(seedPref, dark) {
        if (seedPref != 0) seedPref
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)).primary.toArgb()
        } else {
            (if (dark) CncpColors.accent else CncpColors.Light.accent).toArgb()
        }
    }
    // The scheme is rebuilt only when one of these five inputs changes, not on every
    // recomposition.
    val scheme = remember(seed, dark, amoled, paletteStyle, contrast) {
        buildColorScheme(
            seedArgb = seed, dark = dark, amoled = amoled,
            style = paletteStyle, contrastLevel = contrast.level,
        )
    }
    // Glass colors are requested only when cardStyle is Glass, and the dark flag picks their
    // variant.
    val glass = GlassColors.forStyle(
        ThemePreference.cardStyle == CardStyle.Glass,
        dark,
    )
    // Status colors depend only on dark, so Amoled gets the same ones as plain dark.
    val status = if (dark) {
        StatusColors(CncpColors.delayGood, CncpColors.delayFair, CncpColors.delayBad)
    } else {
        StatusColors(CncpColors.LightDelay.good, CncpColors.LightDelay.fair, CncpColors.LightDelay.bad)
    }
    CompositionLocalProvider(
        LocalGlassColors provides glass,
        LocalStatusColors provides status,
        LocalButtonStyle provides ThemePreference.buttonStyle,
    ) {
        // Typography and shapes stay fixed; only the color scheme changes with the preferences.
        MaterialTheme(
            colorScheme = scheme,
            typography = CncpTypography,
            shapes = CncpShapesSpec,
            content = content,
        )
    }
}
