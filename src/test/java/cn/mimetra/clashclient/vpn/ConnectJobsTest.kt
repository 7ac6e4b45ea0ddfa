/*
 * Runs connect flows end to end: MainActivity under Robolectric, the app's panel, and
 * ClashVpnService started by hand from the intents the app queues. The service does not run on its
 * own here, so await() loops: it starts any queued service intents, advances the paused main
 * looper by a step and sleeps, until the condition holds or 40 seconds pass. runStartedServices
 * keeps the last config text it saw, so a test can read the inbounds after the file is gone.
 * variantPanel starts a second panel process, once per JVM, for tests that need its settings.
 * After each test, stopService sends ACTION_STOP to a running service so it does not carry over.
 */
package cn.mimetra.clashclient.vpn

import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.ClashController
import cn.mimetra.clashclient.core.ProxyMode
import cn.mimetra.clashclient.crypto.DeviceIdentity
import cn.mimetra.clashclient.testing.PanelStandIn
import cn.mimetra.clashclient.ui.MainActivity
import cn.mimetra.clashclient.ui.screen.NodeOptionUi
import cn.mimetra.clashclient.ui.theme.DelayTier
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.device.ShadowVpnServiceBuilder

/** Connect jobs through MainActivity, the panel stand-in and the core stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * The controller of the service started first, reused for later intents until that service
     * stops itself.
     */
    private var service: ServiceController<ClashVpnService>? = null
    /**
     * The last config contents seen, kept because the file no longer exists once the connection is
     * up.
     */
    private var configText = ""

    @Before
    fun vpnGrantedAndFramesOnTheClock() {
        // A null prepare result means VPN permission is already granted, so no consent activity is
        // started.
        ShadowVpnService.setPrepareResult(null)
        // the orb's flames animate while connecting: frames only as the looper clock advances
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun stopService() {
        // Nothing to do when the service is not running; otherwise the stop intent runs on the
        // existing controller and the looper is drained so the stop completes.
        if (!ClashVpnService.isRunning) return
        service?.withIntent(Intent(app, ClashVpnService::class.java).setAction(ClashVpnService.ACTION_STOP))?.startCommand(0, 99)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(email: String, password: String, base: String = PanelStandIn.base()) {
        PanelStandIn.base()
        // The panel address is set in AppSettings before the activity is built, so the activity
        // talks to the chosen panel.
        AppSettings(app).panelBaseOverride = base
        // a device that ran the app before: start-up and sign-in then load one identity, not race to create it
        DeviceIdentity(app).loadOrCreate()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Logs in on the controller directly; renderLoginState then brings the UI to the signed-in
        // state.
        activity.controller.login(email, password)
        activity.renderLoginState()
    }

    /** Runs the service intents the app started, as the system would, keeping the config it was handed. */
    private fun runStartedServices() {
        while (true) {
            // Drains every service intent queued since the last call; the second argument to
            // startCommand is the start id.
            val intent = shadowOf(app).nextStartedService ?: return
            // The config is copied before each start, while the file still exists.
            File(app.filesDir, ClashVpnService.CONFIG_FILE_NAME).takeIf { it.exists() }?.let { configText = it.readText() }
            // A service that stopped itself is not reused: a new one is built and created, as the
            // system would do for a fresh start.
            service = service?.takeIf { !shadowOf(it.get()).isStoppedBySelf }?.withIntent(intent)?.startCommand(0, 2)
                ?: Robolectric.buildService(ClashVpnService::class.java, intent).create().startCommand(0, 1)
        }
    }

    private fun await(what: String, step: Duration = Duration.ofMillis(200), done: () -> Boolean) {
        // The timeout message dumps the card, the nodes and the latest dialog text, to show where
        // the flow stopped.
        val end = System.currentTimeMillis() + 40_000
        while (!done()) {
            check(System.currentTimeMillis() < end) {
                "timed out: $what; card ${activity.connectState.value}, nodes ${activity.nodeState.value}, dialog ${ShadowDialog.getLatestDialog()?.message()}"
            }
            runStartedServices()
            // Longer steps let timed waits, such as a queue delay, elapse in fewer rounds.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            // The real sleep gives background threads time to make progress between rounds.
            Thread.sleep(50)
        }
    }

    private fun connect(what: String = "connected") {
        activity.onConnectToggled()
        await(what) { activity.connectState.value.connected }
    }

    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    /**
     * The latest dialog that is still showing and matches.
     */
    private fun shownDialog(match: (Dialog) -> Boolean): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && match(it) }

    private fun Dialog.message() = findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty()

    @Test
    fun connectAsksTheConnectPasswordThenConnectsAndTheNotificationDisconnects() {
        start("alice@example.com", "alice123")
        activity.onConnectToggled()
        await("password dialog") { shownDialog { it.window!!.decorView.editText() != null } != null }
        // The dialog is found by its text input, not by its title.
        val dialog = shownDialog { it.window!!.decorView.editText() != null }!! as androidx.appcompat.app.AlertDialog
        val input = dialog.window!!.decorView.editText()!!
        // A wrong connect password must leave the dialog open and show a toast, so the same input
        // is reused for the retry.
        input.setText("1111")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("wrong password") { ShadowToast.getTextOfLatestToast() == "连接密码错误" }
        assertTrue(dialog.isShowing)

        input.setText("2468")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("connected") { activity.connectState.value.connected }
        // The accepted password is saved per account.
        assertEquals("2468", activity.settings.connectPassword("alice@example.com"))
        assertEquals("已连接 · 香港 01 · 规则", activity.connectState.value.statusText)
        assertFalse(File(app.filesDir, ClashVpnService.CONFIG_FILE_NAME).exists())

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("VPN 已连接", posted.extras.getCharSequence("android.text").toString())
        val action = posted.actions.single()
        assertEquals("断开连接", action.title)
        // The notification action's PendingIntent is delivered to the running service by hand, as
        // tapping it would deliver it.
        service!!.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 3)
        await("disconnected") { !activity.connectState.value.connected }
        assertEquals("未连接", activity.connectState.value.statusText)
    }

    @Test
    fun queueFullWaitsTheGivenSecondsThenConnects() {
        val base = variantPanel()
        start("alice@example.com", "alice123", base)
        // Saving the password beforehand skips the password dialog.
        activity.settings.saveConnectPassword("alice@example.com", "2468")
        // carol holds the only place on this panel until alice is queued
        val carol = ClashController(app).apply { configure(base); login("carol@example.com", "carol123") }
        val holding = thread(isDaemon = true) {
            // Heartbeats every 500 ms hold the place; runCatching lets the thread end quietly when
            // interrupt() breaks into sleep with an exception.
            runCatching { while (true) { carol.sendHeartbeat(0); Thread.sleep(500) } }
        }
        activity.onConnectToggled()
        await("queued") { "排队" in activity.connectState.value.statusText }
        // Once this account is queued, stopping the heartbeats lets the other session lapse;
        // 1-second steps move the clock faster while waiting.
        holding.interrupt()
        await("connected after waiting", Duration.ofSeconds(1)) { activity.connectState.value.connected }
    }

    @Test
    fun aConfigTheCoreRefusesShowsTheErrorDialogAndIsRecorded() {
        // On the variant panel, connecting reaches the member-less selector node.
        start("carol@example.com", "carol123", variantPanel())
        activity.onConnectToggled()
        await("error dialog", Duration.ofSeconds(1)) { shownDialog { "配置不被内核接受" in it.message() } != null }
        val text = shownDialog { "配置不被内核接受" in it.message() }!!.message()
        assertTrue(text, "反馈群" in text)
        // The refusal is also queued in errorLog for upload.
        assertTrue(activity.errorLog.hasPending())
        assertEquals("未连接", activity.connectState.value.statusText)
    }

    @Test
    fun modeIsSavedAndAskedForOnTheNextConnect() {
        start("carol@example.com", "carol123")
        // The mode is saved before any connection and then used by the next one.
        activity.onModeChanged(ProxyMode.Global)
        assertEquals(ProxyMode.Global, activity.settings.mode)
        connect()
        assertTrue(activity.connectState.value.statusText.endsWith("全局"))
        assertEquals(ProxyMode.Global, activity.modeState.value.current)
    }

    @Test
    fun nodesRefreshSelectAndDelayTestWithTheFastestReported() {
        // Opens loopback listeners on ports 21001 and 21002, skipping any port already taken; they
        // stay open through the delay test and are closed in finally.
        val listening = (21001..21002).mapNotNull { runCatching { ServerSocket(it, 50, InetAddress.getLoopbackAddress()) }.getOrNull() }
        try {
            start("carol@example.com", "carol123")
            // Before connecting, delay testing is refused with a status message.
            activity.testNodeDelays()
            assertEquals("连接后才能测速。", activity.nodeState.value.status)
            activity.refreshNodes()
            // refreshNodes loads asynchronously; the panel offers four nodes.
            await("nodes") { activity.nodeState.value.options.size == 4 }
            activity.onNodeSelected("日本 02")
            assertEquals("日本 02", activity.settings.selectedNode)
            connect()
            assertTrue(activity.connectState.value.statusText, "日本 02" in activity.connectState.value.statusText)

            activity.testNodeDelays()
            // delayJob is cleared when testing finishes, so both conditions together mark the end
            // of the run.
            await("delays") { activity.delayJob == null && "测速完成" in activity.nodeState.value.status }
            val tiers = activity.nodeState.value.options.associate { it.name to it.tier }
            assertTrue(tiers.toString(), tiers["香港 01"] == DelayTier.Good && tiers["日本 02"] == DelayTier.Good)
            assertTrue(activity.nodeState.value.status, "最快节点：日本 02" in activity.nodeState.value.status)

            // a name the running core does not know
            activity.nodeState.value = activity.nodeState.value.copy(options = listOf(NodeOptionUi("火星 99", "—", DelayTier.Muted)))
            activity.testNodeDelays()
            // The core's 404 for the unknown name shows up in the status.
            await("unknown node") { activity.delayJob == null && "404" in activity.nodeState.value.status }
            assertTrue(activity.nodeState.value.status.startsWith("测速全部超时"))
        } finally {
            listening.forEach { it.close() }
        }
    }

    @Test
    fun splitAppsChosenInThePickerAreAppliedToTheTun() {
        // The package is installed into the shadow PackageManager so the app picker lists it.
        val pkg = "org.example.browser"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        start("carol@example.com", "carol123")
        // In blacklist mode, the chosen apps become disallowed apps on the VPN builder.
        activity.onSplitModeSelected(AppSettings.SPLIT_BLACKLIST)
        activity.onOpenAppPicker()
        await("picker") { activity.splitPickerVisible.value }
        assertTrue(activity.cachedAppEntries!!.any { it.packageName == pkg })
        activity.onSplitAppsSaved(setOf(pkg))
        assertEquals(1, activity.splitAppsCountState.value)
        connect()
        // ShadowVpnServiceBuilder.last records the builder used for the TUN; its disallowed list
        // must be exactly the chosen package.
        assertEquals(listOf(pkg), ShadowVpnServiceBuilder.last!!.disallowedApps)
    }

    @Test
    fun trafficThroughTheMixedInboundShowsAndTheHeartbeatReportsIt() {
        start("carol@example.com", "carol123")
        // Reads the first plan's usedBytes from the panel account, the figure the heartbeat test
        // watches grow.
        fun used() = activity.controller.fetchAccount().getJSONArray("plans").getJSONObject(0).getLong("usedBytes")
        val before = used()
        connect()
        // The mixed inbound's port comes from the config copy kept by runStartedServices.
        val inbounds = JSONObject(configText).getJSONArray("inbounds")
        val mixed = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.first { it.getString("type") == "mixed" }
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { echo ->
            thread(isDaemon = true) { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
            Socket("127.0.0.1", mixed.getInt("listen_port")).use { c ->
                c.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
                var head = ""
                // Reads the response head one byte at a time up to the blank line, so no tunnel
                // bytes are consumed.
                while (!head.endsWith("\r\n\r\n")) head += c.getInputStream().read().toChar()
                assertTrue(head, head.startsWith("HTTP/1.1 200"))
                await("session traffic", Duration.ofMillis(2500)) {
                    // Each round pushes 8 KiB and reads it back, so traffic keeps flowing until
                    // the card shows a session figure that does not start with 0.
                    c.getOutputStream().write(ByteArray(8192))
                    c.getInputStream().readNBytes(8192)
                    activity.connectState.value.sessionTraffic.let { it.isNotEmpty() && !it.startsWith("0") }
                }
                // Steps of 61 seconds move the looper clock far ahead each round, until the
                // account's used bytes grow.
                await("heartbeat with the used bytes", Duration.ofSeconds(61)) { used() > before }
            }
        }
    }

    @Test
    fun bootStartsTheLastConfigOnlyWithTheAutoConnectPreference() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(app, boot)
        // Without the auto-connect preference, the boot broadcast starts nothing.
        assertNull(shadowOf(app).nextStartedService)

        app.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit().putBoolean(BootReceiver.KEY_AUTO_CONNECT, true).commit()
        // A minimal saved config for the boot start to use.
        File(app.filesDir, ClashVpnService.CONFIG_FILE_NAME)
            .writeText("""{"inbounds":[{"type":"tun","tag":"tun-in"}],"outbounds":[{"type":"direct","tag":"direct"}]}""")
        BootReceiver().onReceive(app, boot)
        runStartedServices()
        val end = System.currentTimeMillis() + 10_000
        // Waits in real time, not through the looper, for the service start to set isRunning.
        while (!ClashVpnService.isRunning && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(ClashVpnService.isRunning)
    }

    /**
     * A second panel stand-in on the same work folder (same certificate): one connection at a time,
     * short sessions, and a node the core refuses (a selector with no members) in the plans without a node list.
     */
    private fun variantPanel(): String = synchronized(System.getProperties()) {
        // The base URL is kept in a system property so the process starts once per JVM, and
        // locking on the properties object keeps two callers from starting two processes.
        System.getProperty("panel.variant.base") ?: run {
            val root = PanelStandIn.root
            val data = JSONObject(File(root, "stubs/panel/panel-data.json").readText())
            // Only a copy of the panel data is edited; the original file is left as it is.
            data.getJSONObject("server").put("capacity", 1).put("sessionTtlSeconds", 3)
            data.getJSONArray("nodes").put(JSONObject().put("name", "坏节点").put("type", "selector"))
            val file = File(root, "app/target/panel-variant.json").apply { writeText(data.toString()) }
            // Runs PanelServer.java as a single-file source program, with port 0, the edited data
            // and the shared work folder.
            val process = ProcessBuilder("java", File(root, "stubs/panel/PanelServer.java").path, "0", file.path,
                File(root, "app/target/panel-work").path).redirectErrorStream(true).start()
            // The process is destroyed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val out = process.inputStream.bufferedReader()
            // Blocks until the server prints its ready line and takes the base URL from it;
            // first() throws if the output ends before that line appears.
            val base = generateSequence { out.readLine() }.first { it.startsWith("PANEL READY ") }.removePrefix("PANEL READY ").trim()
            // Keeps draining the rest of the output so the process does not block on a full pipe.
            thread(isDaemon = true) { out.forEachLine { println("[variant panel] $it") } }
            base.also { System.setProperty("panel.variant.base", it) }
        }
    }
}
