/*
 * Drives MainActivity under Robolectric against PanelStandIn and checks the account flows. These
 * cover password and code login, browser links, auto-login and logout, the account tab, start-up
 * meta, panel recovery, device registration, and announcement HTML with bootstrap-list parsing.
 * Each test builds the activity with start(), which points the app at PanelStandIn first unless
 * told not to. Tests wait on the activity's state values with until(), which hands waitUntil a
 * 30_000 limit and a timeout message naming what was awaited. login() waits for meta before
 * writing credentials, so a login never runs before start-up has read the panel's meta.
 */
package cn.mimetra.clashclient.account

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.api.Bootstrap
import cn.mimetra.clashclient.core.AnnouncementHtml
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.LocalLog
import cn.mimetra.clashclient.core.RemoteTexts
import cn.mimetra.clashclient.testing.PanelStandIn
import cn.mimetra.clashclient.testing.waitUntil
import cn.mimetra.clashclient.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs A1–A9 through MainActivity against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Both are getters: every access reads the current application and builds a new AppSettings
     * over it, so each check sees what the activity saved.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = AppSettings(app)

    /**
     * Passing point as false skips PanelStandIn.pointApp, so a test can set its own panel override
     * first. setup() takes the activity through its start-up lifecycle before it is returned.
     */
    private fun start(point: Boolean = true): MainActivity {
        if (point) PanelStandIn.pointApp(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Every wait in these tests shares the 30_000 limit. what appears in the failure message.
     */
    private fun until(what: String, cond: () -> Boolean) = waitUntil(30_000, { "timed out: $what" }, cond)

    /** Start-up has read meta once the code tab is known. */
    private fun MainActivity.awaitMeta() = until("meta") { authState.value.codeEnabled }

    /**
     * Credentials are written into authState before doLogin reads them, and the wait returns once
     * busy has cleared.
     */
    private fun MainActivity.login(email: String, password: String) {
        awaitMeta()
        authState.value = authState.value.copy(email = email, password = password)
        doLogin()
        until("login") { !authState.value.busy }
    }

    @Test
    fun passwordLoginRemembersAndWrongPasswordShowsThePanelsMessage() {
        val a = start()
        assertEquals(View.VISIBLE, a.binding.authCardHost.visibility)
        // The expected notice is the panel's own reply to a wrong password, not an app string.
        a.login("carol@example.com", "nope")
        assertEquals("邮箱或密码错误", a.authState.value.notice)
        assertFalse(a.loggedInState.value)
        // Auto-login is switched on before the successful login, so the remembered email and
        // canAutoLogin are checked afterwards.
        a.onAutoLoginChanged(true)
        a.login("carol@example.com", "carol123")
        assertTrue(a.loggedInState.value)
        assertEquals(View.VISIBLE, a.binding.mainPanel.visibility)
        assertEquals("carol@example.com", a.accountInfoState.value.email)
        assertEquals("carol@example.com", settings.rememberedEmail)
        assertTrue(settings.canAutoLogin())
    }

    @Test
    fun emailCodeSendCountdownAndLogin() {
        val a = start()
        a.awaitMeta()
        a.showAuthCodePane(true)
        // With no address entered, sending gives the local email-required notice instead of
        // contacting the panel.
        a.doSendEmailCode()
        assertEquals(app.getString(R.string.error_code_email_required), a.authState.value.notice)
        a.authState.value = a.authState.value.copy(codeEmail = "bob@example.com")
        val seen = ByteArrayOutputStream()
        val out = System.out
        // System.out is teed into seen so the code that PanelStandIn prints can be read. Writes
        // and reads of seen share a lock because the printing need not happen on the test thread.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { out.write(b); synchronized(seen) { seen.write(b) } }
        }, true))
        try {
            a.doSendEmailCode()
            until("code sent") { !a.authState.value.busy && a.authState.value.codeResendRemaining > 0 }
            until("code printed") { synchronized(seen) { seen.toString() }.contains("EMAIL CODE for bob@example.com") }
        } finally {
            // The original stream is restored in finally, even when a wait times out.
            System.setOut(out)
        }
        assertEquals(app.getString(R.string.code_sent_hint), a.authState.value.notice)
        // Logging in before a code is entered gives the code-required notice.
        a.doCodeLogin()
        assertEquals(app.getString(R.string.error_code_required), a.authState.value.notice)
        // The code is the run of digits after the address on the printed line.
        val code = Regex("EMAIL CODE for bob@example.com: (\\d+)").find(seen.toString())!!.groupValues[1]
        a.authState.value = a.authState.value.copy(code = code)
        a.doCodeLogin()
        until("code login") { a.loggedInState.value }
        // bob's only plan has expired
        assertEquals(app.getString(R.string.status_expired), a.planState.value.status)
    }

    @Test
    fun registerAndResetOpenInTheBrowserAndNoResetUrlSaysSo() {
        val a = start()
        a.awaitMeta()
        a.openRegisterPage()
        assertEquals(PanelStandIn.base() + "/register", shadowOf(a).nextStartedActivity.dataString)
        a.openResetPage()
        val reset = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, reset.action)
        assertEquals(PanelStandIn.base() + "/reset", reset.dataString)
        // An empty meta object removes the reset URL. Opening reset then starts no activity and
        // sets the unavailable notice.
        a.applyMeta(JSONObject())
        a.openResetPage()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(app.getString(R.string.error_reset_unavailable), a.authState.value.notice)
    }

    @Test
    fun autoLoginAtStartThenLogoutFromTheTopBar() {
        // Remembered email, saved password and the autoLogin flag together let start-up log in
        // with no input.
        settings.rememberedEmail = "carol@example.com"
        settings.savePassword("carol123")
        settings.autoLogin = true
        val a = start()
        until("auto-login") { a.loggedInState.value }
        // isAccessible lets the test call doLogout through reflection, since it is not public.
        MainActivity::class.java.getDeclaredMethod("doLogout").apply { isAccessible = true }.invoke(a)
        until("logout") { !a.loggedInState.value }
        assertEquals(View.VISIBLE, a.binding.authCardHost.visibility)
        assertFalse(a.controller.isLoggedIn())
        // Logout turns auto-login off but keeps the remembered email for the next login form.
        assertFalse(settings.canAutoLogin())
        assertEquals("carol@example.com", settings.rememberedEmail)
    }

    @Test
    fun mineTabShowsAccountPlansInviteAndStats() {
        val a = start()
        a.login("alice@example.com", "alice123")
        assertEquals("2024-03-01", a.accountInfoState.value.registeredAt)
        assertEquals("免费体验套餐", a.planState.value.headline)
        assertTrue(a.planState.value.status.contains(app.getString(R.string.status_multiple_plans, 2)))
        // With two plans, the first plan's id is the one selected.
        assertEquals("sub-a1", settings.selectedPlanId)
        assertEquals("ALICE24", a.inviteState.value.code)
        assertEquals(app.getString(R.string.invite_invited_count, 2), a.inviteState.value.invitedCount)
        a.onCopyInviteLink()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(PanelStandIn.base() + "/register?invite=ALICE24", clip)
        // Stats get their own wait because the checks above run as soon as login finishes.
        until("stats") { a.statsState.value.total == "3" }
        a.showPlanPicker()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the picker is the second plan, and selecting it updates both the saved id and
        // the headline.
        shadowOf(picker.listView).performItemClick(1)
        assertEquals("sub-a2", settings.selectedPlanId)
        assertEquals("标准月付套餐", a.planState.value.headline)
        // A forced refresh must keep the chosen plan. The wait ends when refreshEnabled is true
        // again.
        a.refreshAccount(true)
        until("refresh") { a.planState.value.refreshEnabled }
        assertEquals("标准月付套餐", a.planState.value.headline)
    }

    @Test
    fun metaAtStartAnnouncementPopupOnceUpdateBarTextsAndForcedUpdate() {
        val a = start()
        // The announcement, popup, update bar and remote texts all come from the same start-up
        // meta that this wait covers.
        until("announcement") { a.announcementBody.value?.contains("这是测试面板的公告") == true }
        assertTrue(a.announcementState.value.visible)
        assertEquals("服务条款更新", a.popupState.value!!.title)
        assertTrue(a.updateBarState.value.visible && a.updateBarState.value.text.contains("2.1.0"))
        a.openDownloadPage()
        assertEquals(PanelStandIn.base() + "/download/cncp-2.1.0.apk", shadowOf(a).nextStartedActivity.dataString)
        assertEquals("开通套餐", RemoteTexts.resolve(app.resources, R.string.purchase_title))
        assertTrue(settings.remoteTextsJson!!.contains("开通套餐"))
        assertEquals("87654321", settings.feedbackGroup)
        assertTrue(LocalLog.isAuthorized(app))
        // once_per_version: the next start of the same version shows no popup
        val again = start()
        again.awaitMeta()
        assertNull(again.popupState.value)
        // A minVersion above the running version turns the update bar into a forced update.
        again.applyMeta(JSONObject().put("update", JSONObject().put("minVersion", "9.0.0").put("latestVersion", "9.0.0")))
        assertTrue(again.updateBarState.value.text.startsWith("必须更新"))
    }

    @Test
    fun unreachablePanelIsReplacedByTheFirstBootstrapCandidateThatAnswers() {
        val base = PanelStandIn.base()
        // The override points at loopback port 1, so the first request fails and recovery is
        // needed.
        settings.panelBaseOverride = "https://127.0.0.1:1"
        // The list starts with a byte-order mark and has an unreachable address, a comment line,
        // and PanelStandIn's host without its scheme. Recovery must skip the first two and accept
        // the host.
        val list = "\uFEFF10.0.0.1:443\n# mirror\n${base.removePrefix("https://")}\n"
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/url") { ex ->
            val body = list.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val a = start(point = false)
            // runBlocking is needed because recoverPanelBase suspends.
            val found = runBlocking { a.recoverPanelBase(listOf("http://127.0.0.1:${server.address.port}/url")) }
            assertEquals(base, found)
            // The base that answered is both saved as the override and used by the controller.
            assertEquals(base, settings.panelBaseOverride)
            assertEquals(base, a.controller.serverUrl)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun startupRegistersTheDeviceAndAnIntegrityMismatchClosesTheApp() {
        val a = start()
        a.awaitMeta()
        // Device registration runs during start-up, so this waits until the controller reads back
        // an active status.
        until("device registered") { a.controller.readDeviceStatus() == "active" }
        // The test expects this apkSha256 value to make the app show its integrity dialog.
        a.applyMeta(JSONObject().put("apkSha256", "0".repeat(64)))
        until("integrity dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.integrity_modified), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle runs the queued main-looper work, so the click's effect of finishing the activity
        // happens before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun announcementHtmlTablesAndEntitiesAndBootstrapLines() {
        // The expected output turns the table into a tt block. Header cells are joined by three
        // non-breaking spaces, a dash rule follows, &nbsp; becomes a space and &quot; a quote,
        // while &lt; and &gt; stay escaped.
        val html = AnnouncementHtml.prepareForAndroid(
            "<p>a &amp; b</p><table><tr><th>套餐</th><th>价格</th></tr><tr><td>A&nbsp;&lt;1&gt;</td><td>&quot;¥20&quot;</td></tr></table>",
        )
        assertEquals(
            "<p>a &amp; b</p><p><tt>套餐\u00A0\u00A0\u00A0价格<br>------------<br>A &lt;1&gt;\u00A0\u00A0\"¥20\"\n</tt></p>",
            html,
        )
        // The expected list shows parsePanelBases dropping the byte-order mark and any line that
        // is a bare IPv4 address, with or without a port. It also adds https to a bare host and
        // strips a trailing slash.
        assertEquals(
            listOf("https://panel.example.com", "https://p.example/base"),
            Bootstrap.parsePanelBases("\uFEFFpanel.example.com\n10.0.0.1\n10.0.0.2:443\nhttps://p.example/base/\n"),
        )
    }
}
