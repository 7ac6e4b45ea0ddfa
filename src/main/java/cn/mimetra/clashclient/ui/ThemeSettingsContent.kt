/*
 * Bridges MainActivity state into Compose for the theme settings layer. The code draws a full-size
 * backdrop in the fallback glass color. Only while the activity's open flag is set, it shows
 * ThemeSettingsScreen. Its inputs come from the activity's state holders and from ThemePreference,
 * and every change callback is sent back to an activity method, so this class holds no state of
 * its own.
 */
package cn.mimetra.clashclient.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.mimetra.clashclient.ui.screen.ThemeSettingsScreen
import cn.mimetra.clashclient.ui.theme.ThemePreference
import cn.mimetra.clashclient.ui.theme.LocalGlassColors

/**
 * [MainActivity] 的主题设置层：打开时显示 [ThemeSettingsScreen]，读写当前主题与背景设置。
 */
class ThemeSettingsContent(private val activity: MainActivity) {

    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        // The backdrop is drawn whether or not the screen is open, so this layer always fills its
        // area with the fallback color.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LocalGlassColors.current.fallback),
            contentAlignment = Alignment.TopStart,
        ) {
            // When the flag is false, only the empty colored box is left.
            if (activity.themeSettingsOpenState.value) {
                ThemeSettingsScreen(
                    themeMode = activity.themeModeState.value,
                    keyColor = ThemePreference.keyColor,
                    paletteStyle = ThemePreference.paletteStyle,
                    contrast = ThemePreference.contrast,
                    buttonStyle = ThemePreference.buttonStyle,
                    cardStyle = ThemePreference.cardStyle,
                    backgroundSource = activity.bgSourceState.value,
                    backgroundUrl = activity.bgUrlState.value,
                    backgroundRandomAvailable = activity.bgRandomAvailableState.value,
                    backgroundPoolSize = activity.bgPoolSizeState.value,
                    backgroundPinnedIndex = activity.bgPinnedIndexState.value,
                    onDismiss = { activity.closeThemeSettings() },
                    onModeChange = { activity.onThemeSelected(it) },
                    onKeyColorChange = { activity.onKeyColorSelected(it) },
                    onPaletteStyleChange = { activity.onPaletteStyleSelected(it) },
                    onContrastChange = { activity.onContrastSelected(it) },
                    onButtonStyleChange = { activity.onButtonStyleSelected(it) },
                    onCardStyleChange = { activity.onCardStyleSelected(it) },
                    onBackgroundSourceChange = { activity.onBgSourceSelected(it) },
                    onBackgroundRandomPick = { activity.onBgIndexPicked(it) },
                    onBackgroundUrlSave = { activity.onBgUrlSaved(it) },
                    onBackgroundUpload = { activity.backgroundPicker.launch(arrayOf("image/*")) },
                    // 为状态栏与导航栏留出内边距
                    modifier = Modifier.statusBarsPadding().navigationBarsPadding(),
                )
            }
        }
    }
}
