package cn.mimetra.clashclient.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 调色板。顶层属性为暗色值,[Light] / [LightDelay] 为亮色值。
 */
object CncpColors {
    // ===== 暗色调板 =====
    val Background = Color(0xFF0F1115)
    val Surface = Color(0xFF171A20)
    val SurfaceVariant = Color(0xFF232830)
    val SurfaceContainer = Color(0xFF1B1F26)
    val SurfaceContainerHigh = Color(0xFF252A33)
    val TextPrimary = Color(0xFFE6E9EF)
    val TextSecondary = Color(0xFF9BA3B0)
    val TextTertiary = Color(0xFF6B7381)
    val Accent = Color(0xFF4C8DFF)
    val OnAccent = Color(0xFFFFFFFF)
    val AccentContainer = Color(0xFF1E3358)
    val OnAccentContainer = Color(0xFFC7DBFF)
    val Outline = Color(0xFF2C333C)
    val OutlineStrong = Color(0xFF3D4653)

    // 延迟档位(暗色)
    val DelayGood = Color(0xFF4CD07A) // 低延迟
    val DelayFair = Color(0xFFF0A93B) // 中延迟
    val DelayBad = Color(0xFFE5534B)  // 高延迟 / 不可用

    // 连接按钮的语义色:断开用 bad,已连接用 good。
    val ConnectOff: Color = DelayBad
    val ConnectOn: Color = DelayGood

    // ===== 亮色调板 =====
    object Light {
        /**
         * Names mirror the dark palette above, and each light value pairs with the dark value of
         * the same name, so keep both lists in step.
         */
        val Background = Color(0xFFF6F7FA)
        val Surface = Color(0xFFFFFFFF)              // 卡片
        val SurfaceVariant = Color(0xFFEDF0F5)
        val SurfaceContainer = Color(0xFFF0F2F7)
        val SurfaceContainerHigh = Color(0xFFE7EAF1)
        val TextPrimary = Color(0xFF161A20)
        val TextSecondary = Color(0xFF5B6472)
        val TextTertiary = Color(0xFF8A93A1)
        val Accent = Color(0xFF2F62D8)
        val OnAccent = Color(0xFFFFFFFF)
        val AccentContainer = Color(0xFFDCE7FF)
        val OnAccentContainer = Color(0xFF0B2C6B)
        val Outline = Color(0xFFDFE3EB)
        val OutlineStrong = Color(0xFFC6CCD8)
    }

    // 亮色延迟档。
    object LightDelay {
        val Good = Color(0xFF1B9C50)
        val Fair = Color(0xFFB06E00)
        val Bad = Color(0xFFC3352A)
    }
}
