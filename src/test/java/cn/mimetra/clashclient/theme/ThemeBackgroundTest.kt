/*
 * Works the theme settings screen through its Compose test tags and checks the outcome in
 * ThemePreference, BackgroundState and AppSettings. Each click first dismisses any dialog on
 * screen and waits until the tagged node exists, then runs its OnClick action and a few frames. A
 * background change runs as bgJob, so settled() waits for that job to end before it reads
 * BackgroundState.image. Images are compared by identity: a new source must produce a different
 * object, and a failing one must leave the same object in place.
 */
package cn.mimetra.clashclient.theme

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.ThemeMode
import cn.mimetra.clashclient.testing.PanelStandIn
import cn.mimetra.clashclient.testing.composeNode
import cn.mimetra.clashclient.testing.idleFrames
import cn.mimetra.clashclient.testing.rearmComposeDispatcher
import cn.mimetra.clashclient.ui.MainActivity
import cn.mimetra.clashclient.ui.theme.BackgroundState
import cn.mimetra.clashclient.ui.theme.ButtonStyle
import cn.mimetra.clashclient.ui.theme.CardStyle
import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.PaletteStyle
import cn.mimetra.clashclient.ui.theme.ThemePreference
import cn.mimetra.clashclient.ui.theme.keyColorOptions
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config

/** The theme settings screen (T1) and the background sources (T2), driven through the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp") // tall enough for the whole settings list to be composed
class ThemeBackgroundTest {
    /**
     * Runs three rounds of due tasks and frames.
     */
    private fun idle() = idleFrames()

    private fun start(): MainActivity {
        rearmComposeDispatcher()
        // Every start, including the second start in a test, points the app at the panel server
        // first.
        PanelStandIn.pointApp(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun node(v: View, tag: String) = composeNode(v, tag)

    // The panel's start-up popup is modal: a user closes it before reaching the screen behind it.
    private fun click(v: View, tag: String) {
        // Dialogs are dismissed on every pass because the popup may appear after start.
        // runCatching turns composeNode's error for a missing tag into "keep waiting".
        await(tag) { ShadowDialog.getShownDialogs().forEach { it.dismiss() }; runCatching { node(v, tag) }.isSuccess }
        // Fails if the node has no click action.
        node(v, tag).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun await(what: String, done: () -> Boolean) {
        // Allows 60 s, since a background change involves network loads.
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
            idle()
        }
    }

    /** Waits for the background change in progress; returns the image shown afterwards. */
    private fun MainActivity.settled() = run { await("background") { bgJob?.isActive != true }; BackgroundState.image }

    @Test
    fun themeChosenOnTheScreenIsSavedAndRestored() {
        val activity = start()
        val screen = activity.binding.themeSettingsHost
        // The settings screen stays hidden until the gear is clicked.
        assertEquals(View.GONE, screen.visibility)
        click(activity.binding.topBarHost, "settings-gear")
        assertEquals(View.VISIBLE, screen.visibility)
        // The key color's tag is its int value written as 8 lowercase hex digits.
        val key = keyColorOptions[3]
        listOf("theme-settings-mode-dark", "theme-settings-key-color-%08x".format(key), "theme-settings-palette-vibrant",
            "theme-settings-contrast-high", "theme-settings-button-style-outlined", "theme-settings-card-style-glass",
        ).forEach { click(screen, it) }
        assertEquals(ThemeMode.Dark, ThemePreference.mode)
        click(screen, "theme-settings-back")
        assertEquals(View.GONE, screen.visibility)
        // The next start restores what was saved.
        ThemePreference.loadAll(ThemeMode.System, CardStyle.Solid, 0, PaletteStyle.default, ContrastLevel.default, ButtonStyle.default)
        val next = start()
        assertEquals(ThemeMode.Dark, next.themeModeState.value)
        assertEquals(listOf<Any>(ThemeMode.Dark, key, PaletteStyle.Vibrant, ContrastLevel.High, ButtonStyle.Outlined, CardStyle.Glass),
            with(ThemePreference) { listOf(mode, keyColor, paletteStyle, contrast, buttonStyle, cardStyle) })
    }

    @Test
    fun everyBackgroundSourceReachesTheBackgroundLayer() {
        val activity = start()
        val screen = activity.binding.themeSettingsHost
        // The random source is chosen below, so the test waits until its pool is available.
        await("meta's background pool") { activity.bgRandomAvailableState.value }
        activity.openThemeSettings()
        idle()
        click(screen, "theme-settings-bg-server")
        // The server source must produce an image; later images are compared with it.
        val server = checkNotNull(activity.settled())
        click(screen, "theme-settings-bg-random")
        click(screen, "theme-settings-bg-index-1")
        val pooled = activity.settled()
        // Pinning pool index 1 produces a different image object and saves index 1.
        assertTrue(pooled != null && pooled !== server)
        assertEquals(1, AppSettings(activity).backgroundPinnedIndex)
        click(screen, "theme-settings-bg-url")
        // The URL is typed into the field and saved, and the image is loaded from the panel
        // server.
        node(screen, "theme-settings-bg-url-input").config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(PanelStandIn.base() + "/img/custom.png"))
        click(screen, "theme-settings-bg-url-save")
        val custom = activity.settled()
        assertTrue(custom != null && custom !== pooled)
        // Local image: the document picker's answer.
        val file = File(activity.cacheDir, "bg.png")
        // A real 40×60 PNG in the cache directory, so the picker's answer points to a file that
        // can be read.
        file.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(screen, "theme-settings-bg-local")
        click(screen, "theme-settings-bg-local-pick")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The picker's result is delivered as a successful result whose data is a file URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        val local = activity.settled()
        assertTrue(local != null && local !== custom)
        assertEquals(AppSettings.BG_SOURCE_LOCAL, AppSettings(activity).backgroundSource)
        // The saved background comes back at the next start.
        BackgroundState.clear()
        val next = start()
        assertNotNull(next.settled())
        next.openThemeSettings()
        idle()
        // Choosing "none" leaves no image.
        click(next.binding.themeSettingsHost, "theme-settings-bg-none")
        assertNull(BackgroundState.image)
    }

    @Test
    fun failingImagesKeepTheOldBackground() {
        val activity = start()
        // The source is changed through the activity's own handler rather than the screen.
        activity.onBgUrlSaved(PanelStandIn.base() + "/img/kept.png")
        val kept = checkNotNull(activity.settled())
        // A URL whose port nobody listens on.
        val port = ServerSocket(0).use { it.localPort }
        activity.onBgUrlSaved("http://127.0.0.1:$port/img/gone.png")
        assertSame(kept, activity.settled())
        // A local image that has been deleted since it was picked.
        activity.settings.backgroundLocalUri = Uri.fromFile(File(activity.cacheDir, "deleted.png")).toString()
        activity.onBgSourceSelected(AppSettings.BG_SOURCE_LOCAL)
        assertSame(kept, activity.settled())
    }
}
