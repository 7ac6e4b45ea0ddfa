/*
 * Renders the account section as a glass-styled card with a title and four label/value rows read
 * from AccountInfoState, showing a dash for any empty field. InfoRow lays out each row with the
 * label at the start and the value at the end. All colors come from the theme or the glass
 * composition local.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.glassCard

/** "账号信息"模块：GlassCard 容器，沿用 Glass token。 */
const val ACCOUNT_INFO_TAG = "account-info"

@Composable
fun AccountInfoCard(state: AccountInfoState, modifier: Modifier = Modifier) {
    val glass = LocalGlassColors.current
    // Modifier order matters: glassCard and background are applied before padding, so the 16 dp
    // inset sits inside the tinted card rather than around it, and the test tag covers the whole
    // column.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .glassCard(CncpShapes.large)
            .background(glass.card)
            .padding(16.dp)
            .testTag(ACCOUNT_INFO_TAG),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "我的账号",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(10.dp))
        // ifEmpty replaces only a zero-length string, so an email of "" shows "—" while a value
        // made of spaces is shown unchanged.
        InfoRow("邮箱", state.email.ifEmpty { "—" })
        InfoRow("QQ", state.qq.ifEmpty { "—" })
        InfoRow("已用流量", state.usedTraffic.ifEmpty { "—" })
        InfoRow("注册时间", state.registeredAt.ifEmpty { "—" })
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // Each row gets 6 dp above and below, so neighbouring rows sit 12 dp apart; SpaceBetween pins
    // the label to the start and the value to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label uses the muted variant color, while the value below uses full onSurface and
        // medium weight to stand out.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
        )
    }
}
