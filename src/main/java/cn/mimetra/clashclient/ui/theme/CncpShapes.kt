package cn.mimetra.clashclient.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object CncpShapes {
    val Small = RoundedCornerShape(10.dp)
    val Medium = RoundedCornerShape(16.dp)
    val Large = RoundedCornerShape(22.dp)
    val ExtraLarge = RoundedCornerShape(28.dp)
    /**
     * An Int here is a percentage, so 50 rounds each end into a full semicircle at any height.
     */
    val Pill = RoundedCornerShape(50)
}
