package cn.mimetra.clashclient.ui

import androidx.compose.runtime.Composable
import cn.mimetra.clashclient.ui.theme.BackgroundLayer
import cn.mimetra.clashclient.ui.theme.CncpTheme

/**
 * Background layer wrapped in the app theme.
 */
internal val themedBackground: @Composable () -> Unit = { CncpTheme { BackgroundLayer() } }
