/*
 * Hosts the main screen. onCreate loads settings and theme, then builds the controller and
 * binding; setupUi puts Compose content into each ComposeView host and wires card callbacks to
 * methods here. Each card reads a mutableStateOf holder owned by the activity and calls back into
 * it, and methods update those holders and toggle View visibility for tabs and login. Network and
 * file work runs through runIo or lifecycleScope with withContext(Dispatchers.IO), and results are
 * applied back on the main thread. Connecting runs planFor, withConnectPassword, beginConnect and
 * handOver, after which the service's state broadcasts drive the connect card, traffic loop and
 * plugin hooks.
 */
package cn.mimetra.clashclient.ui

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.text.Html
import android.text.InputType
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import cn.mimetra.clashclient.BuildConfig
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.api.Bootstrap
import cn.mimetra.clashclient.api.PanelClient
import cn.mimetra.clashclient.core.AnnouncementHtml
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.BackgroundImage
import cn.mimetra.clashclient.core.ClashApi
import cn.mimetra.clashclient.core.ClashApiEndpoint
import cn.mimetra.clashclient.core.ClashController
import cn.mimetra.clashclient.core.ConfigFailurePolicy
import cn.mimetra.clashclient.core.ConnectionStateGate
import cn.mimetra.clashclient.core.CoreLogClient
import cn.mimetra.clashclient.core.EmailCodeConfig
import cn.mimetra.clashclient.core.EmailCodeCountdown
import cn.mimetra.clashclient.core.ErrorLogService
import cn.mimetra.clashclient.core.FeedbackGroup
import cn.mimetra.clashclient.core.ForcePopupConfig
import cn.mimetra.clashclient.core.ForcePopupDecision
import cn.mimetra.clashclient.core.HeartbeatPolicy
import cn.mimetra.clashclient.core.LocalLog
import cn.mimetra.clashclient.core.LogAuthorization
import cn.mimetra.clashclient.core.NodeAutoSelect
import cn.mimetra.clashclient.core.NodeDelay
import cn.mimetra.clashclient.core.NodeDelayProbe
import cn.mimetra.clashclient.core.PackageIntegrity
import cn.mimetra.clashclient.core.PlanPicker
import cn.mimetra.clashclient.core.ProxyMode
import cn.mimetra.clashclient.core.RemoteTexts
import cn.mimetra.clashclient.core.ServiceLauncher
import cn.mimetra.clashclient.core.SpeedRank
import cn.mimetra.clashclient.core.ThemeMode
import cn.mimetra.clashclient.core.TrafficMeter
import cn.mimetra.clashclient.core.VersionCheck
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.core.plan.PlanOffer
import cn.mimetra.clashclient.core.plan.PurchaseTarget
import cn.mimetra.clashclient.core.plugin.InstallResult
import cn.mimetra.clashclient.core.plugin.InstalledPlugin
import cn.mimetra.clashclient.core.plugin.PluginAction
import cn.mimetra.clashclient.core.plugin.PluginHooks
import cn.mimetra.clashclient.core.plugin.PluginSourceClient
import cn.mimetra.clashclient.core.plugin.PluginSourceEntry
import cn.mimetra.clashclient.core.plugin.PluginSourceFetch
import cn.mimetra.clashclient.core.plugin.PluginStore
import cn.mimetra.clashclient.core.plugin.PluginSystemPermission
import cn.mimetra.clashclient.core.plugin.bridge.ClashRule
import cn.mimetra.clashclient.core.plugin.bridge.SingBoxConfig
import cn.mimetra.clashclient.core.plugin.engine.PluginEngine
import cn.mimetra.clashclient.databinding.ActivityMainBinding
import cn.mimetra.clashclient.ui.dialog.ForcePopupRequest
import cn.mimetra.clashclient.ui.screen.AccountInfoState
import cn.mimetra.clashclient.ui.screen.AnnouncementCardState
import cn.mimetra.clashclient.ui.screen.AppEntry
import cn.mimetra.clashclient.ui.screen.AuthCardState
import cn.mimetra.clashclient.ui.screen.BottomBar
import cn.mimetra.clashclient.ui.screen.ConnectCardState
import cn.mimetra.clashclient.ui.screen.ConnectTone
import cn.mimetra.clashclient.ui.screen.HintTone
import cn.mimetra.clashclient.ui.screen.InviteCardState
import cn.mimetra.clashclient.ui.screen.LogCard
import cn.mimetra.clashclient.ui.screen.LogCardState
import cn.mimetra.clashclient.ui.screen.MainTab
import cn.mimetra.clashclient.ui.screen.ModeCardState
import cn.mimetra.clashclient.ui.screen.NodeCardState
import cn.mimetra.clashclient.ui.screen.NodeOptionUi
import cn.mimetra.clashclient.ui.screen.PlanCardState
import cn.mimetra.clashclient.ui.screen.PlansScreen
import cn.mimetra.clashclient.ui.screen.PlansScreenState
import cn.mimetra.clashclient.ui.screen.PluginSourceUiState
import cn.mimetra.clashclient.ui.screen.PluginsScreen
import cn.mimetra.clashclient.ui.screen.PluginsScreenState
import cn.mimetra.clashclient.ui.screen.PurchaseCardState
import cn.mimetra.clashclient.ui.screen.StatsRowState
import cn.mimetra.clashclient.ui.screen.TopBar
import cn.mimetra.clashclient.ui.screen.TopBarState
import cn.mimetra.clashclient.ui.screen.UpdateBarState
import cn.mimetra.clashclient.ui.theme.BackgroundState
import cn.mimetra.clashclient.ui.theme.ButtonStyle
import cn.mimetra.clashclient.ui.theme.CardStyle
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.PaletteStyle
import cn.mimetra.clashclient.ui.theme.ThemePreference
import cn.mimetra.clashclient.ui.theme.tierOf
import cn.mimetra.clashclient.vpn.ClashVpnService

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 主界面：绑定 activity_main，恢复主题，给每个 ComposeView 宿主装内容，把各卡片的回调接到控制器上。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setupUi; every host view and panel toggle below goes through it,
     * so no method that touches views may run earlier.
     */
    lateinit var binding: ActivityMainBinding
        private set
    /**
     * Built first in onCreate because restoreTheme reads it before super.onCreate; the private
     * setter keeps outside callers from swapping the instance.
     */
    lateinit var settings: AppSettings
        private set
    /**
     * Configured with settings.serverUrl at creation and reconfigured by recoverPanelBase after a
     * new panel address is stored.
     */
    lateinit var controller: ClashController
        private set
    /**
     * Shared with setupLogCard, which sets its localMirror, and with connectFailed, which records
     * connect failures into it.
     */
    lateinit var errorLog: ErrorLogService
        private set

    /**
     * Bottom bar selection; selectTab writes it together with the matching panel visibility, and
     * the log card's LaunchedEffect is keyed on it.
     */
    val tabState = mutableStateOf(MainTab.Home)
    /**
     * Copy of controller.isLoggedIn() taken by renderLoginState; the connect card's LaunchedEffect
     * is keyed on it to refresh the account label.
     */
    val loggedInState = mutableStateOf(false)
    /**
     * renderLoginState and applyMeta update it through copy, so the logout flag, settings flag and
     * title change independently.
     */
    val topBarState = mutableStateOf(TopBarState())

    /**
     * The order is fixed: settings, theme, super.onCreate, error log, controller, binding, content
     * view, then setupUi, which needs all of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        settings = AppSettings(this)
        // Runs before super.onCreate so ThemePreference already holds the saved mode, colors and
        // styles when the activity's own creation starts.
        restoreTheme()
        super.onCreate(savedInstanceState)
        errorLog = ErrorLogService(this)
        // The controller is pointed at the stored server address before any host starts network
        // work.
        controller = ClashController(this).apply { configure(settings.serverUrl) }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must follow setContentView because it reaches every host through binding.
        setupUi()
        LocalLog.write("ui", "MainActivity.onCreate 完成")
    }

    /** 从 AppSettings 恢复主题偏好到 [ThemePreference]。 */
    private fun restoreTheme() {
        // Card style is stored as a constant: only CARD_GLASS maps to Glass, and any other stored
        // value falls back to Solid.
        ThemePreference.loadAll(
            settings.themeMode,
            if (settings.cardStyle == AppSettings.CARD_GLASS) CardStyle.Glass else CardStyle.Solid,
            settings.keyColor,
            PaletteStyle.fromKey(settings.paletteStyle),
            ContrastLevel.fromKey(settings.contrastLevel),
            ButtonStyle.fromKey(settings.buttonStyle),
        )
    }

    /**
     * Every Compose host is wrapped in CncpTheme so its content reads the current theme
     * preference.
     */
    private fun host(view: ComposeView, content: @Composable () -> Unit) = view.setContent { CncpTheme { content() } }

    /**
     * Order matters: the account hosts start the startup coroutine, startPluginEngine assigns the
     * lateinit pluginStore that the plugins tab uses, and the last two calls set the first tab and
     * login visibility.
     */
    private fun setupUi() {
        binding.backgroundHost.setContent(themedBackground)
        host(binding.topBarHost) {
            // The settings button's open state comes from themeSettingsOpenState; renderLoginState
            // sets showSettings to true.
            TopBar(state = topBarState.value, onLogout = { doLogout() }, settingsOpen = themeSettingsOpenState.value, onSettings = { openThemeSettings() })
        }
        host(binding.bottomBarHost) {
            BottomBar(selected = tabState.value, onSelect = { selectTab(it) })
        }
        setupAccountHosts()
        setupConnect()
        setupLogCard()
        setupThemeSettings()
        setupPlansHosts()
        // Must come before setupPluginsTab, whose callbacks and first refresh use the pluginStore
        // assigned here.
        startPluginEngine()
        setupPluginsTab()
        // Sets the Home tab's visibility before the first frame, so only the home panel shows.
        selectTab(MainTab.Home)
        // Chooses between the auth card and the main panel from the controller's current login
        // state.
        renderLoginState()
    }

    /**
     * Exactly one of the four panels stays visible; e.g. MainTab.Plans shows plansPanelHost and
     * hides homePanel, minePanel and pluginsPanelHost.
     */
    fun selectTab(tab: MainTab) {
        tabState.value = tab
        binding.homePanel.visibility = if (tab == MainTab.Home) View.VISIBLE else View.GONE
        binding.minePanel.visibility = if (tab == MainTab.Mine) View.VISIBLE else View.GONE
        binding.plansPanelHost.visibility = if (tab == MainTab.Plans) View.VISIBLE else View.GONE
        binding.pluginsPanelHost.visibility = if (tab == MainTab.Plugins) View.VISIBLE else View.GONE
    }

    /** 按登录状态切换认证卡与登录后的面板。 */
    fun renderLoginState() {
        // Reads login from the controller rather than from loggedInState, so calling this after
        // login, logout or re-login resynchronizes every dependent view.
        val loggedIn = controller.isLoggedIn()
        loggedInState.value = loggedIn
        // The auth card and main panel are mutually exclusive: one is VISIBLE and the other GONE.
        binding.authCardHost.visibility = if (loggedIn) View.GONE else View.VISIBLE
        binding.mainPanel.visibility = if (loggedIn) View.VISIBLE else View.GONE
        topBarState.value = topBarState.value.copy(showLogout = loggedIn, showSettings = true)
    }

    fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /** 在 IO 线程跑 [work]，结果（或异常）回到主线程交给 [done]。 */
    fun <T> runIo(work: () -> T, done: (Result<T>) -> Unit): Job = lifecycleScope.launch {
        // runCatching captures any exception thrown by work on the IO dispatcher, so done always
        // receives a Result; done then runs on lifecycleScope's main dispatcher.
        val result = withContext(Dispatchers.IO) { runCatching(work) }
        // done is skipped if the lifecycle scope is cancelled during the IO work, because the
        // coroutine stops when withContext resumes.
        done(result)
    }

    private fun doLogout() {
        // onLoggedOut runs whatever the result, so local state is cleared even when the logout
        // request fails.
        runIo({ requestLogout() }) { onLoggedOut() }
    }

    // region account and panel
    val authState = mutableStateOf(AuthCardState())
    /**
     * Panel statistics row; refreshStats replaces it only on success.
     */
    val statsState = mutableStateOf(StatsRowState())
    /**
     * Reset to an empty AccountInfoState on logout and filled by showAccount.
     */
    val accountInfoState = mutableStateOf(AccountInfoState())
    val inviteState = mutableStateOf(InviteCardState())
    val planState = mutableStateOf(PlanCardState())
    val announcementState = mutableStateOf(AnnouncementCardState())
    /**
     * Rendered announcement text; null while there is none. showAnnouncement writes it once
     * without images and again when images arrive.
     */
    val announcementBody = mutableStateOf<CharSequence?>(null)
    /**
     * A non-null request makes the popup host compose ForcePopupSection; showPopup sets it.
     */
    val popupState = mutableStateOf<ForcePopupRequest?>(null)
    val updateBarState = mutableStateOf(UpdateBarState())
    // 面板 meta 与登录后的账户，其它卡片（连接、套餐）也读它们
    var loadedMeta: JSONObject? = null
        /**
         * Set by applyMeta; setupThemeSettings reuses it before fetching meta again, and
         * openRegisterPage reads registerUrl from it.
         */
        private set
    var accountJson: JSONObject? = null
        /**
         * Set by showAccount and cleared by onLoggedOut; accountPlans and selectedPlan read the
         * plans array from it.
         */
        private set
    /**
     * Defaults apply until applyMeta parses the panel's email code settings.
     */
    private var emailCode = EmailCodeConfig()
    /**
     * Wall-clock send time in milliseconds, paired with codeResendSeconds for EmailCodeCountdown.
     */
    private var codeSentAt = 0L
    private var codeResendSeconds = 0
    /**
     * Empty until applyMeta stores the update decision's URL; openDownloadPage shows a message for
     * an empty value.
     */
    private var downloadUrl = ""

    /**
     * Hosts are attached first, then cached remote texts are loaded so uiText has them before meta
     * arrives, then the auth card is seeded from settings before the startup coroutine begins.
     */
    private fun setupAccountHosts() {
        host(binding.authCardHost) { AuthCardContent(this).Content() }
        host(binding.statsRowHost) { StatsRowContent(this).Content() }
        host(binding.announcementCardHost) { AnnouncementCardContent(this).Content() }
        host(binding.accountInfoHost) { AccountInfoCardContent(this).Content() }
        host(binding.planCardHost) { PlanCardContent(this)() }
        host(binding.inviteCard) { InviteCardSection() }
        host(binding.updateBarHost) { UpdateBarContent(this)() }
        host(binding.popupHost) { popupState.value?.let { ForcePopupSection(it) } }
        RemoteTexts.loadCache(settings.remoteTextsJson)
        // When auto-login is possible the auth card starts busy, so the user does not start a
        // second login while startup is logging in.
        val auto = settings.canAutoLogin()
        authState.value = AuthCardState(
            email = settings.rememberedEmail, password = settings.loadPassword(),
            rememberAccount = settings.rememberAccount, autoLogin = settings.autoLogin,
            busy = auto, busyText = if (auto) "正在自动登录…" else "",
        )
        // Startup runs as its own coroutine, so onCreate returns without waiting for any network
        // call.
        lifecycleScope.launch { runAccountStartup(auto) }
    }

    /** 启动：取 meta（面板连不上时找回地址），登记设备，按设置自动登录，取统计。 */
    private suspend fun runAccountStartup(auto: Boolean) {
        // Meta comes first because applyMeta sets the email-code options, texts and update bar the
        // login card relies on; a null meta skips it.
        loadMeta()?.let { applyMeta(it) }
        withContext(Dispatchers.IO) {
            // Device status is fetched and logged only when prepareController succeeds; any
            // failure stays inside the IO block.
            prepareController().onSuccess { LocalLog.write("设备", "设备状态：${fetchDeviceStatus()}") }
        }
        if (auto) {
            // Credentials are read from settings once, so onLoggedIn receives the same pair that
            // was sent.
            val email = settings.rememberedEmail
            val password = settings.loadPassword()
            // runCatching runs on IO; the onSuccess and onFailure handlers run back on the
            // caller's main context and update the card there.
            withContext(Dispatchers.IO) { runCatching { autoLoginRequest(email, password) } }
                .onSuccess { onLoggedIn(it, email, password) }
                .onFailure { e -> authState.value = authState.value.copy(busy = false, busyText = "", notice = errorText(e)) }
        }
        // Stats are requested whether or not auto-login ran or succeeded.
        refreshStats()
    }

    /** 取面板 meta；面板连不上时按 Bootstrap 找回地址再取一次。 */
    private suspend fun loadMeta(): JSONObject? = withContext(Dispatchers.IO) {
        // A successful first call returns at once; only an exception reaches the recovery path.
        val first = runCatching { metaFromController() }
        val error = first.exceptionOrNull() ?: return@withContext first.getOrNull()
        LocalLog.write("面板", "取 meta 失败：${error.message}")
        // 面板答复了错误（有 HTTP 状态）时不换地址
        if (((error as? PanelClient.PanelException)?.statusCode ?: 0) != 0) return@withContext null
        // After a recovered base is stored the meta request is retried once; a failed retry gives
        // null.
        if (recoverPanelBase() == null) null else runCatching { metaFromController() }.getOrNull()
    }

    /** 从引导文件取候选地址，第一个能答复的存为 panelBaseOverride 并改用它。 */
    internal suspend fun recoverPanelBase(candidates: List<String> = Bootstrap.candidateUrls): String? {
        val found = withContext(Dispatchers.IO) {
            // The current serverUrl is filtered out, and firstOrNull stops probing at the first
            // candidate that answers.
            Bootstrap.fetchPanelBases(controller.connectionFactoryForBootstrap, candidates)
                .filter { it != controller.serverUrl }
                .firstOrNull { probeRecoveredPanelBase(it) }
        } ?: return null
        LocalLog.write("面板", "面板地址改用 $found")
        // The override is persisted before reconfiguring, so the controller and later launches use
        // the same address.
        settings.panelBaseOverride = found
        controller.configure(settings.serverUrl)
        return found
    }

    /** 候选地址的 meta 能正常答复（ok=true）才算可用。 */
    fun probePanelBase(base: String, factory: ((URL) -> HttpURLConnection)?): Boolean = runCatching {
        // trimEnd drops trailing slashes first, so a base ending in a slash still gets exactly one
        // slash before api/v1/meta.
        val url = URL("${base.trimEnd('/')}/api/v1/meta")
        // A null factory, or one that throws, falls back to a plain openConnection on the URL.
        val connection = runCatching { factory?.invoke(url) }.getOrNull() ?: url.openConnection() as HttpURLConnection
        // Both timeouts are 5 seconds, so an unresponsive candidate fails after these limits and
        // the next one is probed.
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        try {
            // The candidate passes only with status 200 and a JSON body whose ok is true; any
            // exception, including unparsable JSON, makes the outer runCatching return false.
            connection.responseCode == 200 &&
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optBoolean("ok")
        } finally {
            // disconnect runs in finally, whether the check succeeds or throws.
            connection.disconnect()
        }
    }.getOrDefault(false)

    /** meta 下发的各项：验证码登录、注册页、反馈群、文案、日志授权、公告、弹窗、更新条、完整性。 */
    fun applyMeta(meta: JSONObject) {
        loadedMeta = meta
        // Replaces the email code config, which doSendEmailCode and openResetPage read later.
        emailCode = EmailCodeConfig.fromMeta(meta)
        // codeMode stays on only if the panel still enables code login, so a disabled feature
        // closes the code pane.
        authState.value = authState.value.copy(
            codeEnabled = emailCode.enabled, codeLength = emailCode.codeLength,
            resetAvailable = emailCode.resetUrl.isNotEmpty(), registerUrlHint = meta.optString("registerUrl"),
            codeMode = authState.value.codeMode && emailCode.enabled,
        )
        // The title changes only for a non-blank siteName; otherwise the current title stays.
        meta.optString("siteName").takeIf { it.isNotBlank() }?.let { topBarState.value = topBarState.value.copy(title = it) }
        // The resolved group is stored in settings so connectFailed can offer it even without
        // fresh meta.
        settings.feedbackGroup = FeedbackGroup.resolve(FeedbackGroup.fromMeta(meta), settings.feedbackGroup)
        // Every key of texts is passed to RemoteTexts with its string value, and the resulting
        // cache is saved for loadCache on the next launch.
        meta.optJSONObject("texts")?.let { texts ->
            RemoteTexts.apply(texts.keys().asSequence().associateWith { texts.optString(it) })
            settings.remoteTextsJson = RemoteTexts.cachedJson()
        }
        // A logAuthorization value that is not a Boolean reaches defaultOn as null.
        LocalLog.setAuthorized(this, LogAuthorization.defaultOn(meta.opt("logAuthorization") as? Boolean))
        showAnnouncement(meta.optJSONObject("announcement"))
        showPopup(ForcePopupConfig.fromMeta(meta))
        // A missing update object becomes an empty one, so evaluate receives empty strings and
        // false.
        val update = meta.optJSONObject("update") ?: JSONObject()
        val decision = VersionCheck.evaluate(
            BuildConfig.VERSION_NAME, update.optString("latestVersion"), update.optString("minVersion"),
            update.optBoolean("forceUpdate"), update.optString("downloadUrl"), update.optString("notes"),
        )
        downloadUrl = decision.downloadUrl
        // Notes are appended after a colon only when non-empty; e.g. mustUpdate with latestVersion
        // 2.0 and empty notes gives only the must-update sentence.
        updateBarState.value = UpdateBarState(
            visible = decision.updateAvailable,
            text = (if (decision.mustUpdate) "必须更新到 v${decision.latestVersion} 才能继续使用" else "发现新版本 v${decision.latestVersion}") +
                decision.notes.let { if (it.isEmpty()) "" else "：$it" },
            showButton = decision.downloadUrl.isNotEmpty(),
        )
        // Starts an asynchronous hash check; applyMeta returns before it finishes.
        checkIntegrity(meta)
    }

    private fun showAnnouncement(announcement: JSONObject?) {
        // A missing announcement object or html field gives an empty string, which hides the card.
        val html = announcement?.optString("html").orEmpty()
        announcementState.value = AnnouncementCardState(visible = html.isNotBlank())
        if (html.isBlank()) {
            announcementBody.value = null
            return
        }
        val title = announcement?.optString("title").orEmpty()
        // A non-blank title is prefixed in bold with a line break before the prepared body.
        val prepared = (if (title.isBlank()) "" else "<b>${title}</b><br>") + AnnouncementHtml.prepareForAndroid(html)
        // The body is shown at once without images; the IO pass below may replace it.
        announcementBody.value = Html.fromHtml(prepared, Html.FROM_HTML_MODE_COMPACT)
        // The image pass works on the raw html while the re-render uses the prepared text, and
        // images are looked up by their source string.
        runIo({ renderedAnnouncementImages(html) }) { result ->
            val images = result.getOrNull().orEmpty()
            // Only a non-empty image map causes a re-render; otherwise the imageless text stays.
            if (images.isNotEmpty()) announcementBody.value = Html.fromHtml(prepared, Html.FROM_HTML_MODE_COMPACT, { images[it] }, null)
        }
    }

    /** 下载公告里 http(s) 图片，缩到卡片宽、至多 240dp 高；取不到的图片略过。 */
    fun prefetchAnnouncementImages(html: String): Map<String, Drawable> {
        // Limits in pixels: 80 percent of screen width and 240dp converted by density; e.g. width
        // 1080 and density 3 give 864 by 720.
        val maxWidth = resources.displayMetrics.widthPixels * 0.8f
        val maxHeight = 240 * resources.displayMetrics.density
        // The regex takes the quoted src of each img tag, case-insensitively; only http and https
        // sources are kept, and each distinct source is fetched once.
        return Regex("(?i)<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']").findAll(html).map { it.groupValues[1] }
            .filter { it.startsWith("https://") || it.startsWith("http://") }.distinct()
            .mapNotNull { src ->
                runCatching {
                    val connection = URL(src).openConnection() as HttpURLConnection
                    connection.connectTimeout = 5_000
                    // Connect timeout 5 seconds and read timeout 10 seconds, per image.
                    connection.readTimeout = 10_000
                    // The stream is fully read and the connection disconnected before decoding.
                    val bytes = try { connection.inputStream.use { it.readBytes() } } finally { connection.disconnect() }
                    // Bytes that BitmapFactory cannot decode yield null, and mapNotNull drops that
                    // source.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
                    // Scale never exceeds 1, so small images keep their size; e.g. a 2000 by 1000
                    // bitmap with limits 864 by 720 gets min(1, 0.432, 0.72) = 0.432 and bounds
                    // 864 by 432.
                    val scale = minOf(1f, maxWidth / bitmap.width, maxHeight / bitmap.height)
                    src to BitmapDrawable(resources, bitmap).apply {
                        setBounds(0, 0, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt())
                    }
                }.getOrNull()
            }.toMap()
    }

    /** 按 showMode 与已弹记忆决定是否弹出强制弹窗，弹出即记下。 */
    private fun showPopup(config: ForcePopupConfig?) {
        // A null config returns before the stored popup memory is read.
        if (config == null || !ForcePopupDecision.shouldShow(config, settings.loadPopupMemory(), BuildConfig.VERSION_NAME)) return
        // HTML takes priority; the markdown string is used as plain text only when html is blank.
        val body: CharSequence = if (config.html.isNotBlank()) {
            Html.fromHtml(AnnouncementHtml.prepareForAndroid(config.html), Html.FROM_HTML_MODE_COMPACT)
        } else config.markdown
        popupState.value = ForcePopupRequest(config.title, config.closeDelaySeconds, body)
        // Memory is saved as soon as the popup is requested, before the user closes it.
        settings.savePopupMemory(ForcePopupDecision.remember(config, BuildConfig.VERSION_NAME))
    }

    fun openDownloadPage() = openPage(downloadUrl) { showMessage("没有下载地址") }

    /**
     * meta 公布了安装包摘要（apkSha256）时核对已安装 APK；不符或算不出就弹窗，按钮退出应用。
     * 没公布摘要则无从核对。
     */
    internal fun checkIntegrity(meta: JSONObject) {
        // Whitespace is trimmed and the comparison below ignores case, so upper- and lower-case
        // hex digests match.
        val expected = meta.optString("apkSha256").trim()
        if (expected.isEmpty()) return
        // Hashing runs on IO; a failure gives a null result, which never equals the expected value
        // and so shows the dialog.
        runIo({ PackageIntegrity.apkSha256(this) }) { result ->
            if (result.getOrNull().equals(expected, ignoreCase = true)) return@runIo
            LocalLog.write("完整性", "安装包摘要与面板公布的不符")
            // The dialog cannot be cancelled; its only button calls finishAffinity, closing the
            // app's task.
            AlertDialog.Builder(this).setTitle(uiText(R.string.integrity_title)).setMessage(uiText(R.string.integrity_modified))
                .setCancelable(false).setPositiveButton(uiText(R.string.integrity_exit)) { _, _ -> finishAffinity() }.show()
        }
    }

    /**
     * Texts go through RemoteTexts.resolve with the activity's resources, so remote texts applied
     * by applyMeta can take part.
     */
    private fun uiText(id: Int, vararg args: Any): String = RemoteTexts.resolve(resources, id, *args)

    /**
     * Exceptions without a message fall back to the class's simple name.
     */
    private fun errorText(e: Throwable): String = e.message ?: e.javaClass.simpleName

    private fun openPage(url: String, missing: () -> Unit) {
        // A blank url calls missing and opens nothing.
        if (url.isBlank()) return missing()
        // With no app to handle the view intent startActivity throws, and runCatching turns that
        // into a message.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { showMessage("没有可以打开网页的浏览器") }
    }

    fun onRememberAccountChanged(checked: Boolean) {
        // Saved immediately, before the card state changes.
        settings.rememberAccount = checked
        // 不记账号就无从自动登录：连同已存的密码一起清掉
        if (!checked) { settings.rememberedEmail = ""; settings.clearPassword() }
        // Unchecking remember also turns autoLogin off in the card state, since auto-login needs a
        // remembered account.
        authState.value = authState.value.copy(rememberAccount = checked, autoLogin = authState.value.autoLogin && checked)
    }

    fun onAutoLoginChanged(checked: Boolean) {
        settings.autoLogin = checked
        // Turning auto-login off clears the saved password right away.
        if (!checked) settings.clearPassword()
        // Turning auto-login on also ticks rememberAccount in the card; turning it off leaves
        // rememberAccount as it was.
        authState.value = authState.value.copy(autoLogin = checked, rememberAccount = authState.value.rememberAccount || checked)
    }

    fun showAuthPane(register: Boolean) {
        // Switching between the login and register panes always leaves code mode and clears the
        // notice.
        authState.value = authState.value.copy(registerMode = register, codeMode = false, notice = "")
    }

    fun showAuthCodePane(code: Boolean) {
        val s = authState.value
        // Code mode opens only if the panel enabled code login; the code email is prefilled from
        // the password email when still empty.
        authState.value = s.copy(codeMode = code && s.codeEnabled, registerMode = false, notice = "", codeEmail = s.codeEmail.ifEmpty { s.email })
    }

    /**
     * A missing meta or registerUrl gives an empty string and the no-register-page message.
     */
    fun openRegisterPage() = openPage(loadedMeta?.optString("registerUrl").orEmpty()) { showMessage("面板没有提供注册页") }

    fun openResetPage() = openPage(emailCode.resetUrl) {
        // With no reset URL from meta the notice goes into the auth card instead of a toast.
        authState.value = authState.value.copy(notice = uiText(R.string.error_reset_unavailable))
    }

    /** 密码登录。 */
    fun doLogin() {
        val s = authState.value
        // The email is trimmed but the password is sent as typed.
        val email = s.email.trim()
        // Both fields are required; otherwise no request is sent.
        if (email.isEmpty() || s.password.isEmpty()) {
            authState.value = s.copy(notice = "请填写邮箱和密码")
            return
        }
        authState.value = s.copy(busy = true, busyText = "正在登录…", notice = "")
        // The password comes from the snapshot s, so edits made while the request runs are not
        // used.
        runIo({ requestLogin(email, s.password) }) { result ->
            result.onSuccess { onLoggedIn(it, email, s.password) }
                .onFailure { e -> authState.value = authState.value.copy(busy = false, busyText = "", notice = errorText(e)) }
        }
    }

    /** 发验证码：先查邮箱与重发倒计时，发出后按面板给的秒数倒数。 */
    fun doSendEmailCode() {
        // Checks run in order: an empty email shows a notice first, then a busy card or running
        // countdown makes the tap a no-op.
        val s = authState.value
        val email = s.codeEmail.trim()
        if (email.isEmpty()) {
            authState.value = s.copy(notice = uiText(R.string.error_code_email_required))
            return
        }
        if (s.busy || s.codeResendRemaining > 0) return
        authState.value = s.copy(busy = true, busyText = "正在发送验证码…", notice = "")
        runIo({ requestEmailCodeSeconds(email) }) { result ->
            result.onSuccess { seconds ->
                codeSentAt = System.currentTimeMillis()
                // A non-positive value from the panel falls back to the meta's resendSeconds; e.g.
                // 0 with resendSeconds 60 starts a 60-second countdown.
                codeResendSeconds = if (seconds > 0) seconds else emailCode.resendSeconds
                authState.value = authState.value.copy(busy = false, busyText = "", notice = uiText(R.string.code_sent_hint))
                lifecycleScope.launch {
                    // The do-while writes the remaining seconds once per second and writes the
                    // final 0 before stopping, which lets sending start again.
                    do {
                        // Remaining time is recomputed from the wall clock each tick, so a late
                        // tick does not stretch the countdown.
                        val left = EmailCodeCountdown.remaining(codeSentAt, codeResendSeconds, System.currentTimeMillis())
                        authState.value = authState.value.copy(codeResendRemaining = left)
                        delay(1_000)
                    } while (left > 0)
                }
            }.onFailure { e -> authState.value = authState.value.copy(busy = false, busyText = "", notice = errorText(e)) }
        }
    }

    /** 验证码登录。 */
    fun doCodeLogin() {
        val s = authState.value
        val email = s.codeEmail.trim()
        // The email check comes first, so an empty email with an empty code shows only the email
        // notice.
        val notice = when {
            email.isEmpty() -> uiText(R.string.error_code_email_required)
            s.code.isEmpty() -> uiText(R.string.error_code_required)
            else -> null
        }
        if (notice != null) {
            authState.value = s.copy(notice = notice)
            return
        }
        authState.value = s.copy(busy = true, busyText = "正在登录…", notice = "")
        // onLoggedIn gets a null password, which leaves any saved password untouched.
        runIo({ requestCodeLogin(email, s.code) }) { result ->
            result.onSuccess { onLoggedIn(it, email, null) }
                .onFailure { e -> authState.value = authState.value.copy(busy = false, busyText = "", notice = errorText(e)) }
        }
    }

    /** 登录成功：按选项记住账号/密码，切到登录后的面板，填「我的」。 */
    private fun onLoggedIn(result: JSONObject, email: String, password: String?) {
        // Remember and autoLogin are read from settings at the moment of success, not from when
        // the request started.
        val remember = settings.rememberAccount
        settings.rememberedEmail = if (remember) email else ""
        // Only password logins touch the stored password: it is saved when both remember and
        // autoLogin are on and cleared otherwise.
        if (password != null) {
            if (remember && settings.autoLogin) settings.savePassword(password) else settings.clearPassword()
        }
        // The code field is cleared after any successful login.
        authState.value = authState.value.copy(busy = false, busyText = "", notice = "", code = "")
        // renderLoginState runs before showAccount so the main panel is visible as the account
        // cards fill.
        renderLoginState()
        showAccount(result)
        refreshStats()
    }

    /** 退出登录后：面板已丢弃 token；记住的密码清掉（不再自动登录）；没勾「记住账号」就把账号一并忘掉。 */
    fun onLoggedOut() {
        // Logout always clears the password, so the next launch cannot auto-login.
        settings.clearPassword()
        // forgetAccount runs only when rememberAccount is off; a remembered email survives logout.
        if (!settings.rememberAccount) settings.forgetAccount()
        // Clearing accountJson makes accountPlans empty until the next showAccount.
        accountJson = null
        accountInfoState.value = AccountInfoState()
        inviteState.value = InviteCardState()
        planState.value = PlanCardState()
        // The email field is refilled from settings, which is empty if the account was just
        // forgotten.
        authState.value = authState.value.copy(email = settings.rememberedEmail, password = "", busy = false, busyText = "", notice = "")
        renderLoginState()
    }

    /** 账户信息填进「我的」：账号卡、订阅卡、邀请卡。 */
    fun showAccount(result: JSONObject) {
        // Stored before the cards render because renderPlanCard reads plans from accountJson.
        accountJson = result
        // usedBytes is formatted with Formatter.formatFileSize; a missing value formats as zero.
        accountInfoState.value = AccountInfoState(
            email = result.optString("email"), qq = result.optString("qq"),
            usedTraffic = Formatter.formatFileSize(this, result.optLong("usedBytes")),
            registeredAt = result.optString("registeredAt"),
        )
        // An empty inviteCode hides the invite card.
        val code = result.optString("inviteCode")
        inviteState.value = InviteCardState(
            visible = code.isNotEmpty(), code = code, link = result.optString("inviteLink"),
            notice = uiText(R.string.invite_code_desc), invitedCount = uiText(R.string.invite_invited_count, result.optInt("inviteCount")),
        )
        renderPlanCard()
    }

    private fun accountPlans(): List<JSONObject> {
        // A missing plans array gives an empty list, and entries that are not objects are dropped.
        val plans = accountJson?.optJSONArray("plans") ?: return emptyList()
        return (0 until plans.length()).mapNotNull { plans.optJSONObject(it) }
    }

    /** 已选套餐：设置里存的仍在账户中就用它，否则按 PlanPicker 取默认并存下。 */
    private fun selectedPlan(): JSONObject? {
        val plans = accountPlans()
        // A stored id still present in the account wins.
        plans.firstOrNull { it.optString("id") == settings.selectedPlanId }?.let { return it }
        // With no default from PlanPicker the first plan is returned, or null when there are none,
        // and nothing is saved.
        val id = PlanPicker.defaultPlanId(accountJson?.optJSONArray("plans")) ?: return plans.firstOrNull()
        // A chosen default is saved so planFor and the picker see the same selection.
        settings.selectedPlanId = id
        return plans.first { it.optString("id") == id }
    }

    private fun renderPlanCard() {
        val plans = accountPlans()
        val plan = selectedPlan()
        // With no plan the headline shows the empty-subscription text and status keeps its
        // default.
        if (plan == null) {
            planState.value = PlanCardState(headline = uiText(R.string.empty_subscription))
            return
        }
        // Expired, exhausted and disabled plans show a fixed status; any other status shows expiry
        // and used traffic, with the limit only when positive, e.g. a limit of 0 shows used
        // traffic without a slash.
        val status = when (plan.optString("status")) {
            "expired" -> uiText(R.string.status_expired)
            "traffic_exhausted" -> "流量已用完"
            "disabled" -> "已停用"
            else -> "到期 ${plan.optString("expiresAt")} · 已用 ${Formatter.formatFileSize(this, plan.optLong("usedBytes"))}" +
                plan.optLong("trafficLimitBytes").let { if (it > 0) " / ${Formatter.formatFileSize(this, it)}" else "" }
        }
        // The headline prefers title, then planName; with two or more plans the plan count text is
        // appended to the status.
        planState.value = PlanCardState(
            headline = plan.optString("title").ifEmpty { plan.optString("planName") },
            status = if (plans.size > 1) "$status · ${uiText(R.string.status_multiple_plans, plans.size)}" else status,
        )
    }

    /** 订阅选择：列出账户的套餐，选中的存进 selectedPlanId。 */
    fun showPlanPicker() {
        val plans = accountPlans()
        // With no plans a message shows instead of a dialog.
        if (plans.isEmpty()) return showMessage(uiText(R.string.empty_subscription))
        // -1 when the stored id is absent, so no item starts checked.
        val checked = plans.indexOfFirst { it.optString("id") == settings.selectedPlanId }
        // Plans that cannot connect get a parenthesized reason: the expired text for expired plans
        // and a generic unavailable label otherwise.
        val labels = plans.map { p ->
            p.optString("title").ifEmpty { p.optString("planName") } +
                if (p.optBoolean("canConnect")) "" else "（${if (p.optString("status") == "expired") uiText(R.string.status_expired) else "不可用"}）"
        }.toTypedArray()
        AlertDialog.Builder(this).setTitle(R.string.label_plan)
            .setSingleChoiceItems(labels, checked) { dialog, i ->
                settings.selectedPlanId = plans[i].optString("id")
                // The choice is saved and the card re-rendered at once; the next connect reads it
                // through planFor.
                renderPlanCard()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** 重取账户；[reauth] 时登录已失效且记着密码就重新登录一次。 */
    fun refreshAccount(reauth: Boolean = false) {
        // Without reauth a logged-out state returns early; with reauth the fetch is tried anyway
        // so an unauthorized answer can trigger re-login.
        if (!controller.isLoggedIn() && !reauth) return
        // Refresh stays disabled until the coroutine finishes, whatever the result.
        planState.value = planState.value.copy(refreshEnabled = false)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    try {
                        fetchAccountResult()
                    } catch (e: PanelClient.PanelException) {
                        // Re-login happens only when reauth is set, the panel code is unauthorized
                        // and settings still allow auto-login; otherwise the original exception
                        // reaches runCatching.
                        if (!reauth || e.code != "unauthorized" || !settings.canAutoLogin()) throw e
                        // The auto-login answer stands in for the account result passed to
                        // showAccount.
                        autoLoginRequest(settings.rememberedEmail, settings.loadPassword())
                    }
                }
            }
            planState.value = planState.value.copy(refreshEnabled = true)
            // renderLoginState follows because a re-login may have changed the controller's login
            // state.
            result.onSuccess { showAccount(it); renderLoginState() }.onFailure { showMessage("刷新失败：${errorText(it)}") }
        }
    }

    fun refreshStats() {
        // Failures are dropped and the previous stats stay.
        runIo({ fetchStats() }) { result ->
            result.onSuccess {
                // Online, today and total are taken as strings.
                statsState.value = StatsRowState(it.optString("online"), it.optString("today"), it.optString("total"))
            }
        }
    }

    fun onCopyInviteLink() {
        // The link falls back to the invite code; with neither, nothing is copied.
        val link = inviteState.value.link.ifEmpty { inviteState.value.code }
        if (link.isEmpty()) return
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("invite", link))
        showMessage("邀请链接已复制")
    }
    // endregion account and panel

    // region connect
    val connectState = mutableStateOf(ConnectCardState())
    val modeState = mutableStateOf(ModeCardState())
    /**
     * Split state is seeded from settings in setupConnect and rewritten by its setters.
     */
    val splitModeState = mutableStateOf(AppSettings.SPLIT_OFF)
    /**
     * Count only; the package set itself lives in settings.splitApps.
     */
    val splitAppsCountState = mutableStateOf(0)
    val splitShowSystemState = mutableStateOf(false)
    /**
     * Set only after the app list is cached, so the picker opens with entries ready.
     */
    val splitPickerVisible = mutableStateOf(false)
    /** 已安装的应用：第一次打开应用选择器时查询。 */
    var cachedAppEntries: List<AppEntry>? = null
    val nodeState = mutableStateOf(NodeCardState())
    /**
     * Keys are node names; loadNodes prunes names that left the config, and reportFastestNode
     * picks from its keys.
     */
    var nodeDelays: MutableMap<String, NodeDelay> = mutableMapOf()
    /**
     * Active while delays are measured; testNodeDelays cancels it on a second tap, and any
     * non-connected state cancels it.
     */
    var delayJob: Job? = null

    /** 当前连接的 Clash API（断开即清空）、配置里的节点名、连接卡上的生效节点与模式。 */
    private var clashApi: ClashApiEndpoint? = null
    /**
     * Node names of the current config, set by handOver and loadNodes; renderNodeCard builds
     * options from it.
     */
    private var proxyNames: List<String> = emptyList()
    /**
     * Node and mode text appended to the connected status.
     */
    private var appliedDetail = ""
    /** 测速得出的最快节点：节点选「自动」时下次连接用它。 */
    private var fastestNode = ""
    /**
     * Meta cached by reportFastestNode; connectFailed reads its feedback group, and a null value
     * passes null to FeedbackGroup.fromMeta.
     */
    private var panelMeta: JSONObject? = null
    /**
     * The in-flight connect coroutine; onConnectToggled cancels it when tapped again.
     */
    private var connectJob: Job? = null
    /**
     * Traffic polling loop, restarted on each connected broadcast and cancelled on any other state
     * except connecting.
     */
    private var trafficJob: Job? = null
    /**
     * Holds the plan while the system VPN consent screen is open; the consent callback consumes
     * it.
     */
    private var pendingPlanId: String? = null
    /**
     * Filters service broadcasts by instance id before the card reacts.
     */
    private val stateGate = ConnectionStateGate()

    /**
     * Three outcomes of a panel password check: Passed, Wrong for a rejected password, and Failed
     * with an error message when the request itself failed.
     */
    sealed class ConnectPasswordCheck {
        object Passed : ConnectPasswordCheck()
        object Wrong : ConnectPasswordCheck()
        data class Failed(val message: String) : ConnectPasswordCheck()
    }

    // 系统 VPN 授权的结果：同意后继续连接。
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val planId = pendingPlanId
        // Cleared before branching so a later consent result cannot reuse a stale plan.
        pendingPlanId = null
        if (result.resultCode == RESULT_OK && planId != null) beginConnect(planId) else renderConnect(ConnectTone.Idle)
    }

    private val connectStateReceiver = object : BroadcastReceiver() {
        // Every broadcast goes to onServiceState on the main thread.
        override fun onReceive(context: Context, intent: Intent) = onServiceState(intent)
    }

    private fun setupConnect() {
        // Card content objects are made once and reused on every recomposition of their hosts.
        val connectCard = ConnectCardContent(this)
        val modeCard = ModeCardContent(this)
        val nodeCard = NodeCardContent(this)
        host(binding.connectCardHost) {
            // Keyed on the login flag, so the account label refetches on login and clears on
            // logout.
            LaunchedEffect(loggedInState.value) { showAccountLabel(loggedInState.value) }
            connectCard()
        }
        host(binding.modeCardHost) { modeCard() }
        host(binding.nodeCardHost) { nodeCard() }
        // Initial state comes from settings and ClashVpnService.isRunning, before any broadcast
        // arrives.
        renderMode(settings.mode)
        splitModeState.value = settings.splitMode
        splitAppsCountState.value = settings.splitApps.size
        splitShowSystemState.value = settings.splitShowSystem
        renderConnect(if (ClashVpnService.isRunning) ConnectTone.Connected else ConnectTone.Idle)
        renderNodeCard()
        val filter = IntentFilter(ClashVpnService.ACTION_STATE_CHANGED)
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(this, connectStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Unregistered in onDestroy, pairing with the registration above.
            override fun onDestroy(owner: LifecycleOwner) = unregisterReceiver(connectStateReceiver)
        })
    }

    /** 连接卡的账号行：登录后取账户邮箱，退出后清空。 */
    private fun showAccountLabel(loggedIn: Boolean) {
        // Logged out: the label is cleared without a request.
        if (!loggedIn) return run { connectState.value = connectState.value.copy(accountLabel = "") }
        // Fetch errors are ignored and the old label stays.
        runIo({ controller.fetchAccount().optString("email") }) { r ->
            r.onSuccess { connectState.value = connectState.value.copy(accountLabel = it) }
        }
    }

    /** 按连接阶段重绘连接卡；[detail] 接在状态文字后（生效节点与模式、排队位置）。 */
    private fun renderConnect(tone: ConnectTone, detail: String = "") {
        // The three tones map to the connected, connecting and disconnected strings.
        val text = appText(when (tone) {
            ConnectTone.Connected -> R.string.state_connected
            ConnectTone.Connecting -> R.string.state_connecting
            ConnectTone.Idle -> R.string.state_disconnected
        })
        val connected = tone == ConnectTone.Connected
        // A non-empty detail follows a middle dot, e.g. Connecting with a queue position shows the
        // connecting text, a dot, then that position.
        connectState.value = connectState.value.copy(
            statusText = if (detail.isEmpty()) text else "$text · $detail",
            tone = tone,
            connected = connected,
            sessionTraffic = if (connected) connectState.value.sessionTraffic else "",
        )
        // Delay controls depend on connected, so they refresh on every tone change.
        updateDelayControls()
    }

    /** 连接球：连接中点一下取消，已连接点一下断开，未连接点一下开始连接。 */
    fun onConnectToggled() {
        // Branch order matters: a running connect job is cancelled first, then a non-idle card or
        // running service is stopped, and only an idle, logged-in state starts a connection.
        when {
            connectJob?.isActive == true -> {
                connectJob?.cancel()
                renderConnect(ConnectTone.Idle)
            }
            // Stopping goes through ServiceLauncher with ACTION_STOP, which uses a plain
            // startService.
            connectState.value.tone != ConnectTone.Idle || ClashVpnService.isRunning ->
                ServiceLauncher.start(this, Intent(this, ClashVpnService::class.java).setAction(ClashVpnService.ACTION_STOP))
            !controller.isLoggedIn() -> showMessage("请先登录")
            else -> {
                // The card turns Connecting before the account fetch, so a second tap cancels this
                // job.
                renderConnect(ConnectTone.Connecting)
                connectJob = lifecycleScope.launch {
                    try {
                        // The account is fetched fresh on each connect, so plans and the password
                        // flag reflect the panel now.
                        val account = withContext(Dispatchers.IO) { controller.fetchAccount() }
                        val planId = planFor(account)
                        // A cancelled password dialog returns the card to Idle; beginConnect runs
                        // only after a pass.
                        withConnectPassword(account, { renderConnect(ConnectTone.Idle) }) { beginConnect(planId) }
                    } catch (e: CancellationException) {
                        // Rethrown so a cancellation is not shown as a connect failure.
                        throw e
                    } catch (e: Exception) {
                        // Any other error, including planFor's no-plan error, goes to
                        // connectFailed.
                        connectFailed(e)
                    }
                }
            }
        }
    }

    /** 连接用的套餐：已选的（仍在账户里）或 [PlanPicker] 的默认套餐。 */
    private fun planFor(account: JSONObject): String {
        val plans = account.optJSONArray("plans")
        // Ids of plan objects in the account; a missing array gives an empty list.
        val ids = (0 until (plans?.length() ?: 0)).mapNotNull { plans?.optJSONObject(it)?.optString("id") }
        // The stored id is used only when non-empty and present, otherwise PlanPicker's default,
        // and with neither error throws IllegalStateException; e.g. ids a and b with stored c fall
        // to the default.
        return settings.selectedPlanId.takeIf { it.isNotEmpty() && it in ids }
            ?: PlanPicker.defaultPlanId(plans) ?: error("没有可连接的套餐")
    }

    /** 账户要连接密码时先试已保存的，不对或没有再弹框；通过后 [onPassed]。 */
    private suspend fun withConnectPassword(account: JSONObject, onCancel: () -> Unit, onPassed: () -> Unit) {
        // Accounts without connectPasswordRequired pass straight through.
        if (!account.optBoolean("connectPasswordRequired")) return onPassed()
        val email = account.optString("email")
        // The saved password is kept per account email.
        val saved = settings.connectPassword(email)
        if (saved.isNotEmpty()) {
            // A saved password is checked first: Passed continues, Failed throws its message to
            // the caller, and Wrong removes it and falls through to the dialog.
            when (val check = checkConnectPassword(saved)) {
                is ConnectPasswordCheck.Passed -> return onPassed()
                is ConnectPasswordCheck.Failed -> error(check.message)
                is ConnectPasswordCheck.Wrong -> settings.clearConnectPassword(email)
            }
        }
        // The input masks its text as a password.
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = appText(R.string.connect_password_input_hint)
        }
        // The function returns once the dialog is shown; onPassed or onCancel runs later from the
        // dialog's callbacks.
        val dialog = AlertDialog.Builder(this)
            .setTitle(appText(R.string.connect_password_title))
            .setMessage(appText(R.string.connect_password_hint_default))
            .setView(input)
            .setPositiveButton(appText(R.string.connect_password_confirm), null)
            .setNegativeButton(appText(R.string.connect_password_cancel)) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
        // 确定键自己处理：密码不对时对话框不关。
        val confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Set after show() because getButton returns the button only once the dialog is shown.
        confirm.setOnClickListener {
            val password = input.text.toString().trim()
            // Blank input shows a message and keeps the dialog open.
            if (password.isEmpty()) return@setOnClickListener showMessage(appText(R.string.connect_password_empty))
            // The button is disabled during the check so it cannot be submitted twice;
            // checkConnectPasswordAction receives it together with the dialog and onPassed.
            confirm.isEnabled = false
            lifecycleScope.launch { checkConnectPasswordAction(password, email, dialog, onPassed, confirm) }
        }
    }

    /** 让面板校验连接密码。 */
    suspend fun checkConnectPassword(password: String): ConnectPasswordCheck =
        withContext(Dispatchers.IO) { runCatching { controller.verifyConnectPassword(password) } }.fold(
            { if (it.optBoolean("valid")) ConnectPasswordCheck.Passed else ConnectPasswordCheck.Wrong },
            { ConnectPasswordCheck.Failed(it.message ?: it.javaClass.simpleName) },
        )

    /** VPN 授权后按所选节点与模式取配置交给服务；面板排队（queue_full）时等它给的秒数再试。 */
    fun beginConnect(planId: String) {
        // A non-null prepare Intent means consent is still needed: the plan is parked and the
        // consent result re-enters beginConnect.
        VpnService.prepare(this)?.let {
            pendingPlanId = planId
            return vpnPermission.launch(it)
        }
        // Connecting is shown again because the consent path may lead here after the card went
        // Idle.
        renderConnect(ConnectTone.Connecting)
        connectJob = lifecycleScope.launch {
            try {
                // The before-connect hook fires before the config is requested.
                onPluginConnectBefore()
                // An empty selectedNode means automatic: fastestNode from the last delay test is
                // sent instead, and it may also be empty.
                val node = settings.selectedNode.ifEmpty { fastestNode }
                // The mode's wireValue is sent to the panel with the plan and node.
                val prepared = withContext(Dispatchers.IO) { preparePlanConfig(planId, node, settings.mode.wireValue) }
                // Plugin contributions are applied to the config text before it is handed to the
                // service.
                handOver(prepared, applyPluginContributions(prepared.content))
            } catch (e: PanelClient.PanelException) {
                // Only the queue_full code queues; any other panel error is a connect failure.
                if (e.code != "queue_full") return@launch connectFailed(e)
                LocalLog.write("连接", "排队：第 ${e.queuePosition()}/${e.queueSize()} 位，${e.retryAfterSeconds()} 秒后重试")
                renderConnect(ConnectTone.Connecting, "排队第 ${e.queuePosition()}/${e.queueSize()} 位")
                // handleQueueFull gets the panel's retry delay and the same plan id.
                handleQueueFull(e.retryAfterSeconds(), planId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other exceptions, including those from plugin contributions, end as connect
                // failures.
                connectFailed(e)
            }
        }
    }

    /** 配置经私有目录的临时文件交给服务（服务读后即擦；开机自启也读这里），服务再广播状态。 */
    private fun handOver(prepared: ClashController.PreparedConfig, content: String) {
        // Endpoint and names are saved before the service starts, so the connected broadcast finds
        // clashApi for the traffic loop.
        clashApi = prepared.clashApi
        proxyNames = prepared.proxyNames
        // The card shows the mode the panel applied; settings.mode is not changed.
        val mode = ProxyMode.fromWire(prepared.appliedMode)
        // Empty parts are dropped, e.g. an empty applied node leaves only the mode label.
        appliedDetail = listOf(prepared.appliedNode, appText(if (mode == ProxyMode.Rule) R.string.mode_rule else R.string.mode_global))
            .filter { it.isNotEmpty() }.joinToString(" · ")
        renderMode(mode)
        renderNodeCard()
        // The config file is written before the start intent is sent.
        File(filesDir, ClashVpnService.CONFIG_FILE_NAME).writeText(content)
        // Goes through ServiceLauncher, which uses a foreground start for ACTION_START.
        ServiceLauncher.start(this, Intent(this, ClashVpnService::class.java).setAction(ClashVpnService.ACTION_START))
    }

    /** 服务的状态广播（旧实例迟到的由 [ConnectionStateGate] 丢弃）驱动连接卡。 */
    private fun onServiceState(intent: Intent) {
        // Broadcasts without a state extra are ignored.
        val state = intent.getStringExtra(ClashVpnService.EXTRA_STATE) ?: return
        // A missing instance extra is passed to the gate as 0.
        if (!stateGate.accept(state, intent.getLongExtra(ClashVpnService.EXTRA_INSTANCE, 0L))) return
        when (state) {
            ClashVpnService.STATE_CONNECTING -> renderConnect(ConnectTone.Connecting)
            ClashVpnService.STATE_CONNECTED -> {
                // Connected shows the detail saved by handOver.
                renderConnect(ConnectTone.Connected, appliedDetail)
                // The traffic loop starts only when an endpoint is known; after a disconnect
                // clashApi is null.
                clashApi?.let { startTrafficLoop(it) }
                onPluginConnectAfter()
            }
            else -> {
                // Any state other than connecting or connected stops polling and testing and drops
                // the endpoint.
                trafficJob?.cancel()
                delayJob?.cancel()
                clashApi = null
                renderConnect(ConnectTone.Idle)
                // The disconnect hook fires only for DISCONNECTED, not for ERROR or other states.
                if (state == ClashVpnService.STATE_DISCONNECTED) onPluginDisconnect()
                if (state == ClashVpnService.STATE_ERROR) {
                    // The service's message, or a fallback, is wrapped so connectFailed shows and
                    // records it.
                    connectFailed(IllegalStateException(intent.getStringExtra(ClashVpnService.EXTRA_MESSAGE) ?: "连接失败"))
                }
            }
        }
    }

    /** 连接失败：记进错误日志，弹错误框（可复制；设备侧的失败附反馈群）。 */
    private fun connectFailed(e: Throwable) {
        // The card returns to Idle first, even when the failure came from a broadcast.
        renderConnect(ConnectTone.Idle)
        val message = e.message ?: e.javaClass.simpleName
        LocalLog.write("连接", "连接失败：$message")
        errorLog.record("connect", message, e)
        // The feedback prompt is appended only when ConfigFailurePolicy accepts the exception; the
        // group is resolved from panelMeta and the stored group.
        val text = if (!ConfigFailurePolicy.shouldOfferFeedback(e)) message
        else message + "\n\n" + FeedbackGroup.prompt(FeedbackGroup.resolve(FeedbackGroup.fromMeta(panelMeta), settings.feedbackGroup))
        // The copy button copies the full text, including any feedback prompt.
        AlertDialog.Builder(this)
            .setTitle(appText(R.string.error_dialog_title))
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(appText(R.string.error_dialog_copy)) { _, _ ->
                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("error", text))
            }
            .show()
    }

    /** 已连接时每 2 秒轮询内核的 /connections 显示本次流量，按 [HeartbeatPolicy] 向面板报心跳。 */
    private fun startTrafficLoop(api: ClashApiEndpoint) {
        // An earlier loop is cancelled so only one polls at a time.
        trafficJob?.cancel()
        val meter = TrafficMeter(api)
        trafficJob = lifecycleScope.launch {
            // 每次连接重新计时：第一跳立刻发。
            var lastBeat = 0L
            while (isActive) {
                // A failed poll leaves the previous traffic text unchanged.
                withContext(Dispatchers.IO) { runCatching { pollTrafficBytes(meter) } }.onSuccess { bytes ->
                    connectState.value = connectState.value.copy(sessionTraffic = Formatter.formatFileSize(this@MainActivity, bytes))
                }
                // elapsedRealtime is monotonic, so heartbeat spacing does not follow wall-clock
                // changes.
                val now = SystemClock.elapsedRealtime()
                if (HeartbeatPolicy.shouldSend(connectState.value.connected, controller.isLoggedIn(), lastBeat, now)) {
                    // lastBeat is updated before sending, so the next decision counts from this
                    // attempt whether or not it succeeds.
                    lastBeat = now
                    // The meter's proxiedBytes is reported; errors are only logged.
                    withContext(Dispatchers.IO) { runCatching { sendHeartbeat(meter.proxiedBytes) } }
                        .onFailure { LocalLog.write("心跳", "心跳失败：${it.message}") }
                }
                // The loop sleeps 2 seconds between polls and ends when the job is cancelled.
                delay(2000)
            }
        }
    }

    fun onModeChanged(mode: ProxyMode) {
        // Only settings and the card change; a running connection keeps its mode.
        settings.mode = mode
        renderMode(mode)
        if (connectState.value.connected) showMessage("下次连接时生效")
    }

    private fun renderMode(mode: ProxyMode) {
        // Any mode other than Rule uses the global hint.
        val hint = appText(if (mode == ProxyMode.Rule) R.string.mode_hint_rule else R.string.mode_hint_global)
        modeState.value = modeState.value.copy(current = mode, hint = hint)
    }

    fun onSplitModeSelected(mode: String) {
        settings.splitMode = mode
        // State is read back from settings, so it shows whatever value the setter stored.
        splitModeState.value = settings.splitMode
    }

    fun onOpenAppPicker() {
        lifecycleScope.launch {
            // Installed apps are loaded once; later openings reuse the cached list.
            if (cachedAppEntries == null) cachedAppEntries = loadInstalledApps()
            splitPickerVisible.value = true
        }
    }

    /** 保存分流名单：服务在下次连接建 TUN 时按它放行/排除应用。 */
    fun onSplitAppsSaved(selected: Set<String>) {
        // Saving also closes the picker.
        settings.splitApps = selected
        splitAppsCountState.value = selected.size
        splitPickerVisible.value = false
    }

    /**
     * Icons are rasterized at 96 by 96 pixels; getApplicationIcon throws NameNotFoundException for
     * a package that is not installed.
     */
    fun loadAppIcon(packageName: String): ImageBitmap? =
        packageManager.getApplicationIcon(packageName).toBitmap(96, 96).asImageBitmap()

    /** 已安装的应用（不含本应用），按标签排序。 */
    suspend fun queryInstalledApps(): List<AppEntry> = withContext(Dispatchers.IO) {
        // Each entry carries the label, package name and whether FLAG_SYSTEM is set, so the picker
        // can separate system apps.
        packageManager.getInstalledApplications(0)
            .filter { it.packageName != packageName }
            .map { AppEntry(it.loadLabel(packageManager).toString(), it.packageName, it.flags and ApplicationInfo.FLAG_SYSTEM != 0) }
            .sortedWith(AppLabelComparator())
    }

    /** 选节点（空名 = 自动选择）：下次连接时向面板要它。 */
    fun onNodeSelected(name: String) {
        // Only the preference and card change; the next beginConnect reads it.
        settings.selectedNode = name
        nodeState.value = nodeState.value.copy(selected = name)
    }

    /** 刷新节点：已连接时列出运行中配置的节点名，否则取所选套餐配置里的（要连接密码时先校验）。 */
    fun refreshNodes() {
        // While connected with a known endpoint, the card is re-rendered from the running config's
        // names without a request.
        if (clashApi != null && connectState.value.connected) return renderNodeCard()
        // Refresh stays disabled until loadNodes, the cancel path or the error path calls
        // updateDelayControls.
        nodeState.value = nodeState.value.copy(canRefresh = false)
        lifecycleScope.launch {
            try {
                val account = withContext(Dispatchers.IO) { controller.fetchAccount() }
                val planId = planFor(account)
                // onPassed is not a suspend function, so node loading is launched as a new
                // coroutine; cancelling the dialog only restores the controls.
                withConnectPassword(account, { updateDelayControls() }) { lifecycleScope.launch { loadNodes(planId) } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors such as no plan or a failed password check appear as a warning under the
                // node card.
                nodeState.value = nodeState.value.copy(status = e.message.orEmpty(), tone = HintTone.Warn)
                updateDelayControls()
            }
        }
    }

    private suspend fun loadNodes(planId: String) {
        // runCatching wraps the IO call, so any fetch error becomes a warning status.
        runCatching { withContext(Dispatchers.IO) { fetchProxyNamesFor(planId) } }
            .onSuccess { names ->
                proxyNames = names
                // Delays of nodes no longer in the config are dropped, e.g. keys A, B, C with new
                // names B, C, D keep B and C.
                nodeDelays.keys.retainAll(names.toSet())
                nodeState.value = nodeState.value.copy(status = "", tone = HintTone.Muted)
                renderNodeCard()
            }
            .onFailure { nodeState.value = nodeState.value.copy(status = it.message.orEmpty(), tone = HintTone.Warn) }
        // Controls are restored on success and failure alike.
        updateDelayControls()
    }

    /** 测速：已在测就停下；没连接时提示先连接。 */
    fun testNodeDelays() {
        // A second tap while testing cancels the job instead of starting another.
        if (delayJob?.isActive == true) return run { delayJob?.cancel() }
        val api = clashApi
        if (api == null || !connectState.value.connected) {
            nodeState.value = nodeState.value.copy(status = appText(R.string.delay_needs_connection), tone = HintTone.Warn)
            return
        }
        // Tested names come from the options currently shown, which renderNodeCard builds from
        // proxyNames.
        val names = nodeState.value.options.map { it.name }
        delayJob = lifecycleScope.launch {
            // The test uses ClashApi's fallback URL and timeout and probes through the connected
            // endpoint.
            runNodeDelayTest(names, ClashApi.FALLBACK_TEST_URL, ClashApi.FALLBACK_TIMEOUT_MS, NodeDelayProbe(api))
        }
        // Called after delayJob is assigned, so the button switches to its stop label.
        updateDelayControls()
    }

    /** 节点下拉：配置里的节点名与各自的延迟档位。 */
    fun renderNodeCard() {
        // Nodes without a measured delay get NodeDelay.unknown and its tier.
        val options = proxyNames.map { name ->
            val delay = nodeDelays[name] ?: NodeDelay.unknown
            NodeOptionUi(name, delay.label, tierOf(delay))
        }
        // The count hint is empty when there are no options.
        nodeState.value = nodeState.value.copy(
            options = options,
            selected = settings.selectedNode,
            countHint = if (options.isEmpty()) "" else "共 ${options.size} 个节点",
        )
    }

    /** 测速按钮：测速中为「停止测速」，已连接为「测速」，否则提示连接后可测速。 */
    fun updateDelayControls() {
        // A finished or cancelled job counts as not testing.
        val testing = delayJob?.isActive == true
        val connected = connectState.value.connected
        val label = when {
            testing -> R.string.action_test_delay_stop
            connected -> R.string.action_test_delay
            else -> R.string.delay_test_hint
        }
        // While testing, refresh and node selection are disabled and the button stays enabled so
        // it can stop; otherwise testing needs a connection.
        nodeState.value = nodeState.value.copy(
            actionLabel = appText(label),
            canTest = testing || connected,
            canRefresh = !testing,
            selectorEnabled = !testing,
            connected = connected,
        )
    }

    /** 报出测速最快的节点（面板的测速排行优先，见 [NodeAutoSelect]）；节点选「自动」时下次连接用它。 */
    suspend fun reportFastestNode(reason: String) {
        // Meta is fetched once and cached in panelMeta; a failed fetch leaves it null and
        // SpeedRank defaults apply.
        val meta = panelMeta ?: withContext(Dispatchers.IO) { runCatching { controller.getMeta() }.getOrNull() }
        panelMeta = meta
        val rank = meta?.let { SpeedRank.fromMeta(it) } ?: SpeedRank()
        val names = nodeDelays.keys.toList()
        // A node chosen by a plugin wins; only when PluginEngine.selectNode gives null does
        // NodeAutoSelect pick from the measured delays and the panel's ranking.
        val best = PluginEngine.selectNode(names) ?: NodeAutoSelect.pick(names, nodeDelays, rank.nodes, rankSpeeds = rank.speeds, ceilingMbps = rank.ceilingMbps)
        // An empty choice leaves fastestNode and the status untouched.
        if (best.isEmpty()) return
        fastestNode = best
        val line = "最快节点：$best（${nodeDelays[best]?.label}）"
        LocalLog.write("测速", "$reason，$line")
        // The line is appended to the existing status after a newline.
        nodeState.value = nodeState.value.copy(status = nodeState.value.status + "\n" + line)
    }

    /** 插件测速给的延迟并入 [delays]（见 [pluginDelays]）。 */
    suspend fun applyPluginDelays(delays: MutableMap<String, NodeDelay>): MutableMap<String, NodeDelay> = delays.apply { putAll(pluginDelays(this)) }
    // endregion connect

    // region log
    val logCardState = mutableStateOf(LogCardState())
    // [导出]：用户选一个文档，写入日志尾部。
    internal val exportLogLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) exportLogTo(uri)
    }
    // [位置]：用户选一个文件夹，日志改写到那里。
    private val pickLogFolderLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) useLogFolder(uri)
    }

    private fun setupLogCard() {
        // Every recorded error is also written to the local log with its stage.
        errorLog.localMirror = { stage, entry -> LocalLog.write("错误", "[$stage] $entry") }
        host(binding.logCardHost) {
            // 日志随运行增长：每次切换标签（如打开「我的」）时刷新大小。
            LaunchedEffect(tabState.value) { renderLogCard() }
            LogCard(
                state = logCardState.value,
                onShare = { uploadLogFromCard() },
                onExport = { exportLogLauncher.launch("cncp.log") },
                onClear = { onClearLog() },
                onPickFolder = { pickLogFolderLauncher.launch(null) },
                onAction = { captureDiagnostics() },
                onView = { viewLogTail() },
            )
        }
        // 上次运行留下的待上报错误（如崩溃）在启动时上报面板；启动流程只在这里调用一次。
        lifecycleScope.launch { withContext(Dispatchers.IO) { runCatching { uploadStartupErrors() } } }
    }

    /** 按 LocalLog 当前状态重绘日志卡。 */
    fun renderLogCard() {
        // Size is read from LocalLog each time, so the card shows the current file size.
        logCardState.value = LogCardState(
            visible = true,
            enabled = LocalLog.isEnabled(),
            path = LocalLog.path(),
            sizeText = Formatter.formatFileSize(this, LocalLog.sizeBytes()),
            sinkLabel = LocalLog.sinkLabel(),
            canPickFolder = LocalLog.needsFolderPick(),
        )
    }

    internal fun onClearLog() {
        // The card and message update after the IO call returns, whatever its result.
        runIo({ LocalLog.clear() }) { renderLogCard(); showMessage("日志已清空") }
    }

    internal fun viewLogTail() {
        lifecycleScope.launch {
            // The tail is read on IO; an empty tail shows a placeholder text.
            val tail = withContext(Dispatchers.IO) { readLogTail() }
            AlertDialog.Builder(this@MainActivity).setTitle("日志").setMessage(tail.ifEmpty { "（日志为空）" })
                .setPositiveButton(android.R.string.ok, null).show()
        }
    }

    internal fun exportLogTo(uri: Uri) {
        lifecycleScope.launch {
            // writeLogFile's boolean picks the success or failure message.
            val ok = withContext(Dispatchers.IO) { writeLogFile(uri, readLogTail()) }
            showMessage(if (ok) "日志已导出" else "导出失败")
        }
    }

    internal fun useLogFolder(uri: Uri) {
        // useTree's result picks the message; an exception counts as false through getOrDefault.
        runIo({ LocalLog.useTree(this, uri) }) { result ->
            renderLogCard()
            showMessage(if (result.getOrDefault(false)) "日志已改写到所选文件夹" else "无法写入所选文件夹")
        }
    }

    /** [分享]：把日志尾部上传面板，显示面板的答复。 */
    internal fun uploadLogFromCard() {
        lifecycleScope.launch {
            // A thrown upload becomes the failure message; otherwise accepted decides between
            // showing the returned id and the not-accepted text.
            val answer = withContext(Dispatchers.IO) { runCatching { uploadLog(readLogTail()) } }
            showMessage(answer.fold(
                { if (it.optBoolean("accepted")) "日志已上传，编号 ${it.opt("id")}" else "面板没有接收日志" },
                { "上传失败：${it.message}" },
            ))
        }
    }

    /** [记录诊断日志]：打开诊断开关，抓内核日志（CoreLogClient）与 logcat 写进本地日志。 */
    internal fun captureDiagnostics() {
        // The diagnostic flag is written to the service's preferences with apply before capture
        // starts.
        getSharedPreferences(ClashVpnService.PREFS, MODE_PRIVATE).edit()
            .putBoolean(ClashVpnService.KEY_DIAGNOSTIC, true).apply()
        lifecycleScope.launch {
            val core = CoreLogClient()
            // The core log client starts on IO; stop runs after the logcat refresh, back on the
            // main context.
            withContext(Dispatchers.IO) { core.start() }
            refreshLogCardFromLogcat()
            core.stop()
            showMessage("诊断日志已记录")
        }
    }
    // endregion log

    // region theme settings and background
    val themeSettingsOpenState = mutableStateOf(false)
    /**
     * Mirrors ThemePreference.mode and is updated through onThemeSelected.
     */
    val themeModeState = mutableStateOf(ThemeMode.System)
    val bgSourceState = mutableStateOf(AppSettings.BG_SOURCE_NONE)
    val bgUrlState = mutableStateOf("")
    val bgRandomAvailableState = mutableStateOf(false)
    val bgPoolSizeState = mutableStateOf(0)
    /**
     * -1 means no pinned image, so applyBackground picks a random pool entry.
     */
    val bgPinnedIndexState = mutableStateOf(-1)
    // 面板 meta 的 background{url,version} 与 backgroundPool[{url,version}]
    private var bgServer: JSONObject? = null
    /**
     * Null until meta loads; applyBackground does nothing for random and server sources while
     * these are null.
     */
    private var bgPool: JSONArray? = null
    // 正在换的背景；换了来源就取消它
    internal var bgJob: Job? = null
        /**
         * Only applyBackground assigns it, and each call cancels the previous job first.
         */
        private set
    // [本机图片]：用户选一张图，读取权限持久保存，下次启动仍可读
    internal val backgroundPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onBgLocalPicked(uri)
    }

    private fun setupThemeSettings() {
        themeModeState.value = ThemePreference.mode
        bgSourceState.value = settings.backgroundSource
        bgUrlState.value = settings.backgroundCustomUrl
        bgPinnedIndexState.value = settings.backgroundPinnedIndex
        // The settings host is composed now but hidden until openThemeSettings.
        host(binding.themeSettingsHost) { ThemeSettingsContent(this)() }
        binding.themeSettingsHost.visibility = View.GONE
        // The first apply uses saved settings; random and server sources do nothing yet because
        // bgServer and bgPool are still null.
        applyBackground()
        // loadedMeta may still be null because startup meta loads in its own coroutine, so meta is
        // fetched again in that case.
        runIo({ loadedMeta ?: metaFromController() }) { result ->
            val meta = result.getOrNull() ?: return@runIo
            bgServer = meta.optJSONObject("background")
            bgPool = meta.optJSONArray("backgroundPool")
            // Pool size drives the random-source option and the index picker.
            bgPoolSizeState.value = bgPool?.length() ?: 0
            bgRandomAvailableState.value = bgPoolSizeState.value > 0
            // Only random and server sources depend on meta, so only they are re-applied.
            if (settings.backgroundSource in listOf(AppSettings.BG_SOURCE_RANDOM, AppSettings.BG_SOURCE_SERVER)) applyBackground()
        }
    }

    fun openThemeSettings() {
        themeSettingsOpenState.value = true
        binding.themeSettingsHost.visibility = View.VISIBLE
    }

    fun closeThemeSettings() {
        themeSettingsOpenState.value = false
        binding.themeSettingsHost.visibility = View.GONE
    }

    fun onThemeSelected(mode: ThemeMode) {
        // The value stored in state is what ThemePreference.select returns.
        themeModeState.value = ThemePreference.select(mode)
        settings.themeMode = mode
    }

    /**
     * Each style setter persists the value ThemePreference returns, as an int or name, so settings
     * match the applied preference.
     */
    fun onKeyColorSelected(color: Int) { settings.keyColor = ThemePreference.selectKeyColor(color) }
    fun onPaletteStyleSelected(style: PaletteStyle) { settings.paletteStyle = ThemePreference.selectPaletteStyle(style).name }
    fun onContrastSelected(level: ContrastLevel) { settings.contrastLevel = ThemePreference.selectContrast(level).name }
    fun onButtonStyleSelected(style: ButtonStyle) { settings.buttonStyle = ThemePreference.selectButtonStyle(style).name }
    fun onCardStyleSelected(style: CardStyle) {
        // Only Glass maps to CARD_GLASS; every other style is stored as CARD_SOLID.
        settings.cardStyle = if (ThemePreference.selectCardStyle(style) == CardStyle.Glass) AppSettings.CARD_GLASS else AppSettings.CARD_SOLID
    }

    fun onBgSourceSelected(source: String) {
        settings.backgroundSource = source
        // State is read back from settings after saving.
        bgSourceState.value = settings.backgroundSource
        applyBackground()
    }

    /** 随机图池里固定第 [index] 张（-1 = 每次随机）。 */
    fun onBgIndexPicked(index: Int) {
        // Pinning is saved and applied at once; it affects only the random source.
        settings.backgroundPinnedIndex = index
        bgPinnedIndexState.value = index
        applyBackground()
    }

    fun onBgUrlSaved(url: String) {
        settings.backgroundCustomUrl = url
        bgUrlState.value = settings.backgroundCustomUrl
        // Saving a URL also switches the source to URL.
        onBgSourceSelected(AppSettings.BG_SOURCE_URL)
    }

    private fun onBgLocalPicked(uri: Uri) {
        // Persisting the read grant may fail; the URI is still saved and loading decides whether
        // it is readable.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        settings.backgroundLocalUri = uri.toString()
        onBgSourceSelected(AppSettings.BG_SOURCE_LOCAL)
    }

    /** 按保存的来源换背景；新图取不到时保留现有背景。random / server 要等 meta 取到。 */
    private fun applyBackground() {
        // Cancelling the old job first keeps a slow load for the previous source from overwriting
        // the new one.
        bgJob?.cancel()
        val source = settings.backgroundSource
        // None clears the background immediately, with no coroutine.
        if (source == AppSettings.BG_SOURCE_NONE) return BackgroundState.clear()
        bgJob = lifecycleScope.launch {
            when (source) {
                // Null server info means meta has not arrived, and nothing changes.
                AppSettings.BG_SOURCE_SERVER -> bgServer?.let { loadRemoteBackground(it.optString("version"), it.optString("url")) }
                AppSettings.BG_SOURCE_RANDOM -> bgPool?.takeIf { it.length() > 0 }?.let { pool ->
                    val pinned = settings.backgroundPinnedIndex
                    // A pinned index inside the pool is used, otherwise Random.nextInt picks from
                    // 0 until the size; e.g. a pool of 5 with pinned 2 uses entry 2, while pinned
                    // 7 or -1 picks at random.
                    val entry = pool.getJSONObject(if (pinned in 0 until pool.length()) pinned else Random.nextInt(pool.length()))
                    loadRemoteBackground(entry.optString("version"), entry.optString("url"))
                }
                // A blank custom URL leaves the background unchanged.
                AppSettings.BG_SOURCE_URL -> settings.backgroundCustomUrl.takeIf { it.isNotBlank() }?.let {
                    // 缓存按版本号命名：自定义地址用地址的散列当版本
                    loadRemoteBackground("url-" + Integer.toHexString(it.hashCode()), it)
                }
                // The stored local URI is parsed back and loaded through loadLocalBackground.
                AppSettings.BG_SOURCE_LOCAL -> settings.backgroundLocalUri.takeIf { it.isNotBlank() }?.let { loadLocalBackground(Uri.parse(it)) }
            }
        }
    }

    /** 按屏宽解码本机图片；读不到（被移动 / 删除、不是图片）时返回 null。 */
    fun decodeLocalBackground(uri: Uri): Bitmap? = runCatching {
        // The first pass reads only the image bounds, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A non-positive width means the stream was missing or not an image; this return exits the
        // whole function with null.
        if (bounds.outWidth <= 0) return null
        val options = BitmapFactory.Options().apply {
            // The sample size comes from the image width and the screen width, so large images
            // decode smaller.
            inSampleSize = BackgroundImage.sampleSizeFor(bounds.outWidth, resources.displayMetrics.widthPixels)
        }
        // The stream is opened again for the real decode because use closed the first one.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    /** 下载（或读缓存）远程背景图，在 IO 线程调用。 */
    // endregion theme settings and background

    // region plans and purchase
    val plansState = mutableStateOf(PlansScreenState())
    // 首页购买卡：有套餐或面板给了购买页时才可点
    val purchaseState = mutableStateOf(PurchaseCardState(enabled = false))
    // 面板 plans 顶层的购买页，套餐自带地址缺失时用它
    private var purchasePageUrl = ""

    private fun setupPlansHosts() {
        host(binding.plansPanelHost) {
            // Selecting a plan opens the purchase dialog for that single offer.
            PlansScreen(state = plansState.value, onRefresh = { refreshPlans() }, onSelect = { showPurchaseDialog(it) })
        }
        host(binding.purchaseCardHost) { PurchaseCardContent(this).Content() }
        // Plans are fetched once at setup; later refreshes come from the plans screen.
        refreshPlans()
    }

    /** 从面板拉套餐；失败时保留已列出的套餐并标记 failed。 */
    fun refreshPlans() {
        // A request already in flight makes this a no-op.
        if (plansState.value.loading) return
        plansState.value = plansState.value.copy(loading = true)
        runIo({ plansFromController() }) { result ->
            result.onSuccess { data ->
                purchasePageUrl = data.optString("purchaseUrl")
                // PlanOffer.parse turns the panel data into offers, and the fresh state drops any
                // failed flag.
                val plans = PlanOffer.parse(data)
                plansState.value = PlansScreenState(plans = plans, loaded = true)
                // The purchase card is enabled when there is an offer or PurchaseTarget accepts
                // the top-level purchase URL.
                purchaseState.value = PurchaseCardState(enabled = plans.isNotEmpty() || PurchaseTarget.url(purchasePageUrl) != null)
            }.onFailure { e ->
                LocalLog.write("套餐", "取套餐失败：${e.message}")
                // Failure keeps the old plans, stops loading and marks failed.
                plansState.value = plansState.value.copy(loading = false, failed = true)
            }
        }
    }

    /** 购买对话框：给定套餐时确认购买它，否则列出已取到的套餐（都没有时打开面板的购买页）。 */
    fun showPurchaseDialog(offer: PlanOffer? = null) {
        // A given offer is used alone; otherwise all loaded offers are listed.
        val offers = offer?.let { listOf(it) } ?: plansState.value.plans
        val dialog = AlertDialog.Builder(this).setTitle(R.string.purchase_title).setNegativeButton(android.R.string.cancel, null)
        when {
            // One offer gives a confirmation with its summary, several give a list where a tap
            // opens that offer's page, and none gives a button for the panel's page.
            offers.size == 1 -> dialog.setMessage(offers[0].title + "\n" + offers[0].summary())
                .setPositiveButton(R.string.action_purchase) { _, _ -> openPurchasePage(offers[0].purchaseUrl) }
            offers.isNotEmpty() -> dialog.setItems(offers.map { it.title + "\n" + it.summary() }.toTypedArray()) { _, i ->
                openPurchasePage(offers[i].purchaseUrl)
            }
            else -> dialog.setPositiveButton(R.string.action_purchase) { _, _ -> openPurchasePage("") }
        }
        dialog.show()
    }

    /** 用浏览器打开面板的购买页；只接受 http/https 地址。 */
    private fun openPurchasePage(raw: String) {
        // A blank offer URL falls back to purchasePageUrl; PurchaseTarget.url returns null for
        // unusable addresses.
        val url = PurchaseTarget.url(raw.ifBlank { purchasePageUrl })
            ?: return showMessage("购买地址无效")
        // With no app to handle the view intent a message shows instead.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { showMessage("没有可以打开购买页的浏览器") }
    }
    // endregion plans and purchase

    // region plugin engine
    lateinit var pluginStore: PluginStore
        /**
         * Assigned in startPluginEngine; the plugins tab and install helpers read it after that.
         */
        private set
    lateinit var pluginSourceClient: PluginSourceClient
        private set
    // 服务在跑 / 最近一次广播的是「已连接」：给插件的状态快照用
    @Volatile
    private var pluginConnected = ClashVpnService.isRunning

    /** 启动时：建插件库与插件源客户端，拉起插件引擎。 */
    private fun startPluginEngine() {
        // The store gets the application context rather than the activity.
        pluginStore = PluginStore(applicationContext)
        // The client gets a user agent containing the app version, plus the version itself.
        pluginSourceClient = PluginSourceClient("ClashClient-Android/${BuildConfig.VERSION_NAME}", BuildConfig.VERSION_NAME)
        // The engine reads host state through this provider; it is set to null in onDestroy so the
        // engine stops calling into this activity.
        PluginEngine.setHostSnapshotProvider { pluginHostSnapshot() }
        PluginEngine.ensureStarted(this, pluginStore, BuildConfig.VERSION_NAME)
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = PluginEngine.setHostSnapshotProvider(null)
        })
    }

    /** 插件装上、删掉、开关变了：引擎全部重启。 */
    fun reloadPlugins() = PluginEngine.reload(this, pluginStore, BuildConfig.VERSION_NAME)

    /** 给插件看的客户端状态（钩子、任务、snapshot 服务）。 */
    private fun pluginHostSnapshot(): JSONObject = JSONObject()
        .put("hostVersion", BuildConfig.VERSION_NAME)
        .put("loggedIn", controller.isLoggedIn())
        .put("connected", pluginConnected)
        .put("mode", settings.mode.wireValue)
        .put("node", settings.selectedNode)
        .put("planId", settings.selectedPlanId)

    /**
     * The snapshot is built at dispatch time, so hooks see the current login, mode, node and plan.
     */
    private fun dispatchPluginHook(event: String) = PluginEngine.dispatchHook(event, pluginHostSnapshot().toString())

    /** 钩子：连接流程取配置之前；服务广播已连接 / 已断开时。 */
    fun onPluginConnectBefore() = dispatchPluginHook(PluginHooks.CONNECT_BEFORE)

    fun onPluginConnectAfter() {
        // Set before dispatch so the hook's snapshot already shows connected.
        pluginConnected = true
        dispatchPluginHook(PluginHooks.CONNECT_AFTER)
    }

    fun onPluginDisconnect() {
        // Cleared before dispatch so the hook's snapshot already shows disconnected.
        pluginConnected = false
        dispatchPluginHook(PluginHooks.DISCONNECT)
    }

    /** 交给服务之前：插件的节点、规则并入配置，再让配置改写器改；插件都不给时原样返回。 */
    suspend fun applyPluginContributions(config: String): String {
        var out = config
        // Plugin nodes are added first; a null from addOutbounds keeps the config unchanged.
        SingBoxConfig.addOutbounds(out, PluginEngine.sourceNodes())?.let { out = it.content }
        // Rules are converted against the outbound tags of the config that already holds plugin
        // nodes, so rules can target them.
        val rules = ClashRule.toSingBox(PluginEngine.provideRules(emptyList()), SingBoxConfig.outboundTags(out))
        // A null from addRules keeps the previous text.
        SingBoxConfig.addRules(out, rules)?.let { out = it.content }
        // The transform step sees the merged config, and a null from it returns the merged config.
        return PluginEngine.transformConfig(out) ?: out
    }

    /** 测速插件给 [measured] 里节点的延迟（-1 = 不通）；实测已通的节点不被插件的失败盖掉。 */
    private suspend fun pluginDelays(measured: Map<String, NodeDelay>): Map<String, NodeDelay> =
        PluginEngine.speedTest(measured.keys.toList()).filterKeys { it in measured }
            .mapValues { (name, ms) -> if (ms > 0) NodeDelay.ok(ms) else measured[name]?.takeIf { it.state == NodeDelay.State.OK } ?: NodeDelay.failed }
    // endregion plugin engine

    // region plugins tab
    internal val pluginsState = mutableStateOf(PluginsScreenState())
    /** 最近一次安装或功能的结果，显示在插件页顶部。 */
    val pluginNotice = mutableStateOf("")
    /**
     * Wire names of system permissions currently granted, recomputed by refreshPlugins.
     */
    private val pluginSystemGranted = mutableStateOf(emptySet<String>())
    // 正在读的已装插件列表；再读一次就取消它
    private var pluginsRefresh: Job? = null
    /**
     * A cancelled picker returns null and nothing is installed.
     */
    private val pluginFilePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) installPluginFile(uri)
    }
    /**
     * The list is refreshed after the permission dialog whatever the user chose.
     */
    private val pluginPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { refreshPlugins() }

    private fun setupPluginsTab() {
        // The saved source URL is restored into the UI before the screen is composed.
        updatePluginSource { copy(url = settings.pluginSourceUrl) }
        host(binding.pluginsPanelHost) {
            // The engine snapshot is collected as Compose state, so engine changes recompose the
            // screen.
            PluginsScreen(
                state = pluginsState.value,
                engine = PluginEngine.snapshot.collectAsState().value,
                systemGranted = pluginSystemGranted.value,
                notice = pluginNotice.value,
                onInstallFile = { pickPluginFile() },
                onSourceUrl = { url -> updatePluginSource { copy(url = url) } },
                onLoadSource = { loadPluginSource() },
                onInstallEntry = { installPluginEntry(it) },
                onRemove = { removePlugin(it) },
                onEnable = { p, on -> changePlugin { pluginStore.setEnabled(p.id, on) } },
                onFeature = { p, cap, on -> changePlugin { pluginStore.setFeatureEnabled(p.id, cap, on) } },
                onHook = { p, hook, on -> changePlugin { pluginStore.setHookEnabled(p.id, hook, on, p.manifest!!) } },
                onGrant = { p, grant -> changePlugin { pluginStore.savePermissions(p.id, grant, p.manifest!!.permissions.toSet()) } },
                onSystemPermission = { requestPluginSystemPermission(it) },
                onAction = { p, action, input -> runPluginAction(p, action, input) },
            )
        }
        // The installed list is loaded once at setup.
        refreshPlugins()
    }

    /** 重读已安装插件与系统权限授予情况。 */
    fun refreshPlugins() {
        // Each known system permission is checked with checkSelfPermission, and granted ones are
        // kept by wire name.
        pluginSystemGranted.value = PluginSystemPermission.ALL
            .filter { checkSelfPermission(it.androidPermission) == PackageManager.PERMISSION_GRANTED }
            .mapTo(HashSet()) { it.wireName }
        // 连着改几次时，先发的读取可能后到
        pluginsRefresh?.cancel()
        pluginsRefresh = runIo({ installedPluginsOrEmpty() }) { result ->
            pluginsState.value = pluginsState.value.copy(loading = false, plugins = result.getOrThrow())
        }
    }

    /** 改插件的启用 / 开关 / 授权：存下后重载引擎并刷新列表。 */
    fun changePlugin(change: () -> Unit) {
        // The change is saved before the engine reloads, so the engine starts with the new
        // settings; the list is re-read last.
        change()
        reloadPlugins()
        refreshPlugins()
    }

    fun requestPluginSystemPermission(permission: PluginSystemPermission) =
        pluginPermissionRequest.launch(permission.androidPermission)

    /**
     * The picker accepts zip and generic binary files.
     */
    fun pickPluginFile() = pluginFilePicker.launch(arrayOf("application/zip", "application/octet-stream"))

    fun installPluginFile(uri: Uri) {
        // installing stays true until the IO call returns.
        pluginsState.value = pluginsState.value.copy(installing = true)
        runIo({ installPluginFromUri(uri) }) { result ->
            pluginsState.value = pluginsState.value.copy(installing = false)
            // pluginInstalled sets the notice and reloads the engine on success.
            pluginInstalled(result.getOrThrow())
        }
    }

    internal fun updatePluginSource(change: PluginSourceUiState.() -> PluginSourceUiState) {
        // change runs on the current source state, and the result replaces only the source part.
        pluginsState.value = pluginsState.value.copy(source = pluginsState.value.source.change())
    }

    /** 保存地址并读取索引。 */
    fun loadPluginSource() {
        val url = pluginsState.value.source.url.trim()
        // The trimmed URL is saved before fetching, even if the fetch fails.
        settings.pluginSourceUrl = url
        // Loading turns on and any previous error clears.
        updatePluginSource { copy(loading = true, error = null) }
        runIo({ fetchPluginSourceIndex(url) }) { result ->
            updatePluginSource {
                // Ok fills entries and the skipped count; Failed clears entries, sets skipped to 0
                // and shows the reason; both mark the source loaded.
                when (val fetch = result.getOrThrow()) {
                    is PluginSourceFetch.Ok -> copy(loading = false, loaded = true, entries = fetch.entries, skipped = fetch.skipped)
                    is PluginSourceFetch.Failed -> copy(loading = false, loaded = true, entries = emptyList(), skipped = 0, error = fetch.reason)
                }
            }
        }
    }

    fun installPluginEntry(entry: PluginSourceEntry) {
        // installingId marks which entry shows progress and is cleared when the call returns.
        updatePluginSource { copy(installingId = entry.id) }
        runIo({ installPluginFromSource(entry) }) { result ->
            updatePluginSource { copy(installingId = null) }
            pluginInstalled(result.getOrThrow())
        }
    }

    private fun pluginInstalled(result: InstallResult) {
        // The notice shows either the installed id or the failure reason.
        pluginNotice.value = when (result) {
            is InstallResult.Ok -> "已安装 ${result.id}"
            is InstallResult.Failed -> result.reason
        }
        // Only a successful install reloads the engine; the list is refreshed in both cases.
        if (result is InstallResult.Ok) reloadPlugins()
        refreshPlugins()
    }

    fun removePlugin(plugin: InstalledPlugin) {
        lifecycleScope.launch {
            // Removal runs on IO; a false result sets a notice, and the engine and list refresh
            // either way.
            if (!withContext(Dispatchers.IO) { removePluginFromStore(plugin) }) pluginNotice.value = "移除失败"
            reloadPlugins()
            refreshPlugins()
        }
    }

    fun runPluginAction(plugin: InstalledPlugin, action: PluginAction, input: String) {
        lifecycleScope.launch {
            // Runs on IO with the plugin id, action id, user input and a fresh host snapshot; the
            // outcome's message is shown after the action title.
            val outcome = withContext(Dispatchers.IO) { PluginEngine.runAction(plugin.id, action.id, input, pluginHostSnapshot().toString()) }
            pluginNotice.value = "${action.title}：${outcome.message}"
        }
    }
    // endregion plugins tab
}
