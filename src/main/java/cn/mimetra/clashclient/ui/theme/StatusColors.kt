package cn.mimetra.clashclient.ui.theme

import androidx.compose.ui.graphics.Color

/** 语义状态色（良好/警告/错误）。 */
data class StatusColors(val good: Color, val warn: Color, val bad: Color)
