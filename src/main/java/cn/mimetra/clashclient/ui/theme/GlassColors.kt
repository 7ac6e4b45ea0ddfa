package cn.mimetra.clashclient.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Theme-aware glassmorphism background colors.
 *
 * [scrimBase] is pure black (dark mode) or pure white (light mode), not the tinted
 * Material `background`. A solid variant is used when the glass style is switched off.
 */
data class GlassColors(
    /** Fill of a translucent glass card. */
    val card: Color,
    /** Fill of a denser glass card. */
    val cardStrong: Color,
    /** Thin rim stroke on a card. */
    val border: Color,
    /** Base page background — pure black/white. */
    val scrimBase: Color,
    /** Opaque fill color. */
    val fallback: Color,
    /** Whether the glass style is active. */
    val isGlass: Boolean = false,
) {
    companion object {
        /**
         * Light glass is white at three alphas: 0.34 for a card, 0.72 for a denser card and 0.52
         * for the rim.
         */
        fun light(): GlassColors = GlassColors(
            card = Color.White.copy(alpha = 0.34f),
            cardStrong = Color.White.copy(alpha = 0.72f),
            border = Color.White.copy(alpha = 0.52f),
            scrimBase = Color.White,
            fallback = Color(0xFFF5F6F8),
            isGlass = true,
        )

        /**
         * Uses the same card alphas as light over a dark tint. The rim is white at only 0.10, so
         * it stays faint on black.
         */
        fun dark(): GlassColors = GlassColors(
            card = Color(0xFF1B2027).copy(alpha = 0.34f),
            cardStrong = Color(0xFF1B2027).copy(alpha = 0.72f),
            border = Color.White.copy(alpha = 0.10f),
            scrimBase = Color.Black,
            fallback = Color(0xFF101418),
            isGlass = true,
        )

        /**
         * lerp moves this fraction from surface toward background, so 0.42 gives 58% surface and
         * 42% background.
         */
        private const val SOLID_MIX = 0.42f

        /** Opaque fills for themes that don't use the glassmorphism background. */
        fun solid(dark: Boolean): GlassColors {
            return if (dark) {
                // Solid variants draw no rim, since the border is transparent. scrimBase stays
                // pure black or white, as in the glass palettes.
                GlassColors(
                    card = lerp(CncpColors.surface, CncpColors.background, SOLID_MIX),
                    cardStrong = lerp(CncpColors.surfaceVariant, CncpColors.background, 0.28f),
                    border = Color.Transparent,
                    scrimBase = Color.Black,
                    fallback = CncpColors.background,
                    isGlass = false,
                )
            } else {
                // cardStrong mixes 0.3 toward background here versus 0.28 in dark, so the denser
                // card stays close to surfaceVariant in both modes.
                GlassColors(
                    card = lerp(CncpColors.Light.surface, CncpColors.Light.background, SOLID_MIX),
                    cardStrong = lerp(CncpColors.Light.surfaceVariant, CncpColors.Light.background, 0.3f),
                    border = Color.Transparent,
                    scrimBase = Color.White,
                    fallback = CncpColors.Light.background,
                    isGlass = false,
                )
            }
        }

        /** Pick the palette matching the Glassmorphism style and current theme mode. */
        fun forStyle(glass: Boolean, dark: Boolean): GlassColors {
            // Each call builds a new instance. Because this is a data class, results compare equal
            // by value.
            return if (glass) {
                if (dark) dark() else light()
            } else {
                solid(dark)
            }
        }
    }
}
