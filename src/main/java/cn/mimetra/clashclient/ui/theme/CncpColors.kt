/*
 * Fixed colour palette: top-level values form the dark scheme, the nested Light object repeats the
 * same role names for light mode, and LightDelay holds light-mode delay colours.
 */
package cn.mimetra.clashclient.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 调色板。顶层属性为暗色值,[Light] / [LightDelay] 为亮色值。
 */
object CncpColors {
    // ===== 暗色调板 =====
    val background = Color(0xFF0F1115)
    val surface = Color(0xFF171A20)
    val surfaceVariant = Color(0xFF232830)
    val surfaceContainer = Color(0xFF1B1F26)
    val surfaceContainerHigh = Color(0xFF252A33)
    val textPrimary = Color(0xFFE6E9EF)
    val textSecondary = Color(0xFF9BA3B0)
    val textTertiary = Color(0xFF6B7381)
    val accent = Color(0xFF4C8DFF)
    val onAccent = Color.White
    val accentContainer = Color(0xFF1E3358)
    val onAccentContainer = Color(0xFFC7DBFF)
    val outline = Color(0xFF2C333C)
    val outlineStrong = Color(0xFF3D4653)

    // 延迟档位(暗色)
    val delayGood = Color(0xFF4CD07A) // 低延迟
    /**
     * tierColor's default arguments use these three dark delay colours, so callers that omit
     * status always get dark-scheme delay colours.
     */
    val delayFair = Color(0xFFF0A93B) // 中延迟
    val delayBad = Color(0xFFE5534B)  // 高延迟 / 不可用

    // 连接按钮的语义色:断开用 bad,已连接用 good。
    val connectOff: Color = delayBad
    /**
     * These refer to the delay values rather than repeating hex codes, so changing delayGood or
     * delayBad also changes the connect button colours.
     */
    val connectOn: Color = delayGood

    // ===== 亮色调板 =====
    object Light {
        /**
         * Each entry matches a top-level dark value by name and role; keep both sets in step when
         * adding a role.
         */
        val background = Color(0xFFF6F7FA)
        val surface = Color.White              // 卡片
        val surfaceVariant = Color(0xFFEDF0F5)
        val surfaceContainer = Color(0xFFF0F2F7)
        val surfaceContainerHigh = Color(0xFFE7EAF1)
        val textPrimary = Color(0xFF161A20)
        val textSecondary = Color(0xFF5B6472)
        val textTertiary = Color(0xFF8A93A1)
        val accent = Color(0xFF2F62D8)
        val onAccent = Color.White
        val accentContainer = Color(0xFFDCE7FF)
        val onAccentContainer = Color(0xFF0B2C6B)
        val outline = Color(0xFFDFE3EB)
        val outlineStrong = Color(0xFFC6CCD8)
    }

    // 亮色延迟档。
    object LightDelay {
        /**
         * Darker shades than delayGood, delayFair and delayBad, paired by tier.
         */
        val good = Color(0xFF1B9C50)
        val fair = Color(0xFFB06E00)
        val bad = Color(0xFFC3352A)
    }
}
