package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText

// Label of the register tab; highlighted while register mode is active.
internal fun authCardRegisterTab(state: AuthCardState): @Composable RowScope.() -> Unit = {
    Text(
        text = appText(R.string.tab_register),
        color = if (state.registerMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = if (state.registerMode) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyMedium,
    )
}
