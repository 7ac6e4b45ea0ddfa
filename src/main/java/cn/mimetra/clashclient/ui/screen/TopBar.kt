package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp

import cn.mimetra.clashclient.ui.theme.CncpTheme

/**
 * Top app bar with a single-line title, an optional settings gear and an optional
 * "退出登录" TextButton.
 *
 * @param state TopBarState.
 * @param onLogout Callback fired when the logout button is tapped.
 */
@Composable
fun TopBar(
    state: TopBarState,
    onLogout: () -> Unit,
    /** Whether the theme settings are open: the gear shows it as its checked state. */
    settingsOpen: Boolean = false,
    /** Fired when the gear icon is tapped. */
    onSettings: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all width the gear and logout button leave, so with
            // maxLines = 1 and Ellipsis a long title is cut short rather than pushing those
            // controls off the row.
            Text(
                text = state.title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Settings gear icon, shown only when the state asks for it.
            if (state.showSettings) {
                // Visibility comes from state but the checked state from settingsOpen, which
                // defaults to false, so showing the gear without passing true shows it unchecked.
                SettingsGear(
                    checked = settingsOpen,
                    onClick = onSettings,
                )
            }
            // Independent of showSettings; when both are set the logout button sits after the gear
            // at the row's end.
            if (state.showLogout) {
                TextButton(
                    onClick = onLogout,
                ) {
                    Text(text = "退出登录", style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

@Preview(name = "TopBar / loggedOut", showBackground = true)
@Composable
private fun TopBarLoggedOutPreview() {
    CncpTheme {
        TopBar(
            state = TopBarState(
                title = "登录",
                showLogout = false,
                showSettings = false,
            ),
            onLogout = {},
        )
    }
}

/**
 * Sets every flag to true, so both controls appear beside the title.
 */
@Preview(name = "TopBar / loggedIn", showBackground = true)
@Composable
private fun TopBarLoggedInPreview() {
    CncpTheme {
        TopBar(
            state = TopBarState(
                title = "clash.example",
                showLogout = true,
                showSettings = true,
            ),
            onLogout = {},
            settingsOpen = true,
            onSettings = {},
        )
    }
}
