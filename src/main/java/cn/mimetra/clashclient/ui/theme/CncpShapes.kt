/*
 * Shared rounded-corner shapes, 10 to 28 dp, plus a pill.
 */
package cn.mimetra.clashclient.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object CncpShapes {
    val small = RoundedCornerShape(10.dp)
    val medium = RoundedCornerShape(16.dp)
    val large = RoundedCornerShape(22.dp)
    val extraLarge = RoundedCornerShape(28.dp)
    /**
     * An Int argument means percent: 50 rounds the short ends fully.
     */
    val pill = RoundedCornerShape(50)
}
