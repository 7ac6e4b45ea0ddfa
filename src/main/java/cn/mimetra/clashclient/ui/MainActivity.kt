package cn.mimetra.clashclient.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.ClashController
import cn.mimetra.clashclient.core.ErrorLogService
import cn.mimetra.clashclient.core.LocalLog
import cn.mimetra.clashclient.databinding.ActivityMainBinding
import cn.mimetra.clashclient.ui.screen.BottomBar
import cn.mimetra.clashclient.ui.screen.MainTab
import cn.mimetra.clashclient.ui.screen.TopBar
import cn.mimetra.clashclient.ui.screen.TopBarState
import cn.mimetra.clashclient.ui.theme.ButtonStyle
import cn.mimetra.clashclient.ui.theme.CardStyle
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.PaletteStyle
import cn.mimetra.clashclient.ui.theme.ThemePreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面：绑定 activity_main，恢复主题，给每个 ComposeView 宿主装内容，把各卡片的回调接到控制器上。
 */
class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
        private set
    lateinit var settings: AppSettings
        private set
    lateinit var controller: ClashController
        private set
    lateinit var errorLog: ErrorLogService
        private set

    val tabState = mutableStateOf(MainTab.Home)
    val loggedInState = mutableStateOf(false)
    val topBarState = mutableStateOf(TopBarState())

    override fun onCreate(savedInstanceState: Bundle?) {
        settings = AppSettings(this)
        restoreTheme()
        super.onCreate(savedInstanceState)
        errorLog = ErrorLogService(this)
        controller = ClashController(this).apply { configure(settings.serverUrl) }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupUi()
        LocalLog.write("ui", "MainActivity.onCreate 完成")
    }

    /** 从 AppSettings 恢复主题偏好到 [ThemePreference]。 */
    private fun restoreTheme() {
        ThemePreference.loadAll(
            settings.themeMode,
            if (settings.cardStyle == AppSettings.CARD_GLASS) CardStyle.Glass else CardStyle.Solid,
            settings.keyColor,
            PaletteStyle.fromKey(settings.paletteStyle),
            ContrastLevel.fromKey(settings.contrastLevel),
            ButtonStyle.fromKey(settings.buttonStyle),
        )
    }

    private fun host(view: ComposeView, content: @Composable () -> Unit) = view.setContent { CncpTheme { content() } }

    private fun setupUi() {
        binding.backgroundHost.setContent(themedBackground)
        host(binding.topBarHost) {
            TopBar(state = topBarState.value, onLogout = { doLogout() })
        }
        host(binding.bottomBarHost) {
            BottomBar(selected = tabState.value, onSelect = { selectTab(it) })
        }
        // issue 5 hosts
        // issue 6 hosts
        // issue 7 hosts
        // issue 8 hosts
        // issue 9 hosts
        // issue 10 start
        // issue 11 hosts
        selectTab(MainTab.Home)
        renderLoginState()
    }

    fun selectTab(tab: MainTab) {
        tabState.value = tab
        binding.homePanel.visibility = if (tab == MainTab.Home) View.VISIBLE else View.GONE
        binding.minePanel.visibility = if (tab == MainTab.Mine) View.VISIBLE else View.GONE
        binding.plansPanelHost.visibility = if (tab == MainTab.Plans) View.VISIBLE else View.GONE
        binding.pluginsPanelHost.visibility = if (tab == MainTab.Plugins) View.VISIBLE else View.GONE
    }

    /** 按登录状态切换认证卡与登录后的面板。 */
    fun renderLoginState() {
        val loggedIn = controller.isLoggedIn()
        loggedInState.value = loggedIn
        binding.authCardHost.visibility = if (loggedIn) View.GONE else View.VISIBLE
        binding.mainPanel.visibility = if (loggedIn) View.VISIBLE else View.GONE
        topBarState.value = topBarState.value.copy(showLogout = loggedIn, showSettings = true)
    }

    fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /** 在 IO 线程跑 [work]，结果（或异常）回到主线程交给 [done]。 */
    fun <T> runIo(work: () -> T, done: (Result<T>) -> Unit) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching(work) }
            done(result)
        }
    }

    private fun doLogout() {
        runIo({ requestLogout() }) { renderLoginState() }
    }

    // region account and panel jobs (issue 5)
    // endregion account

    // region connect jobs (issue 6)
    // endregion connect

    // region log jobs (issue 7)
    // endregion log

    // region theme settings and background (issue 8)
    // endregion theme

    // region plans and purchase (issue 9)
    // endregion plans

    // region plugin engine (issue 10)
    // endregion engine

    // region plugins tab (issue 11)
    // endregion plugins tab
}
