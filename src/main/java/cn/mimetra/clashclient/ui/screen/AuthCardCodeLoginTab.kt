package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText

// Label of the code login tab; highlighted while code mode is active.
internal fun authCardCodeLoginTab(state: AuthCardState): @Composable RowScope.() -> Unit = {
    Text(
        text = appText(R.string.tab_code_login),
        color = if (state.codeMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = if (state.codeMode) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyMedium,
    )
}
