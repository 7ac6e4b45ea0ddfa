/*
 * Drives the plugin engine end to end. Each test builds a plugin zip from a manifest fragment and
 * Python code, installs it through PluginStore and launches MainActivity so that the engine starts
 * the plugin. It then polls PluginEngine.snapshot until an expected plugin state or log line
 * appears. The Python program is PRELUDE, then the test's code, then LOOP. LOOP reads JSON lines
 * from stdin, answers each request through an on_<method> function and calls ready() once it has
 * answered hello, so the test's code can override send, log or ready. One test calls HostServices
 * directly and does not use the engine.
 */
package cn.mimetra.clashclient.core.plugin

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import cn.mimetra.clashclient.BuildConfig
import cn.mimetra.clashclient.core.NodeDelay
import cn.mimetra.clashclient.core.plugin.bridge.SingBoxConfig
import cn.mimetra.clashclient.core.plugin.engine.HostReply
import cn.mimetra.clashclient.core.plugin.engine.HostServices
import cn.mimetra.clashclient.core.plugin.engine.PluginEngine
import cn.mimetra.clashclient.core.plugin.engine.PluginRuntimeState
import cn.mimetra.clashclient.testing.PanelStandIn
import cn.mimetra.clashclient.testing.waitUntil
import cn.mimetra.clashclient.ui.MainActivity
import cn.mimetra.clashclient.vpn.ClashVpnService
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plugins (small Python scripts) installed from a zip, run by the engine as MainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class PluginEngineJobsTest {
    /**
     * A getter, not a stored value, so each access returns the Application that Robolectric set up
     * for the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The engine is a process-wide object that outlives each test's Application: start each test from a stopped one. */
    @Before
    @After
    fun stop() = PluginEngine.shutdown()

    @Test
    fun enabledPluginAnswersTheHandshakeAndIsReady() {
        // An empty manifest fragment adds no capabilities; the on_hello from PRELUDE answers the
        // handshake.
        install("demo.ready", "")
        launch()
        waitFor { state("demo.ready") == PluginRuntimeState.Ready }
        assertEquals(PluginEngine.EngineState.Ready, PluginEngine.snapshot.value.state)
        // The detail text is passed as the failure message, so a failing run shows what the engine
        // actually reported.
        assertTrue(PluginEngine.snapshot.value.detail, PluginEngine.snapshot.value.detail.startsWith("CPython"))
        assertTrue(logged("demo.ready: 已就绪"))
    }

    @Test
    fun hooksArriveOnConnectAndFromTheServiceBroadcast() {
        // The handler logs the event name and the host's connected flag as Python prints a boolean
        // (True or False), which is the form the log checks below match.
        install(
            "demo.hooks", """"capabilities":["hooks"],"hooks":["connect.before","connect.after","disconnect"]""",
            """def on_hook(p): log("hook %s connected=%s" % (p["event"], p["host"]["connected"]))""",
        )
        val activity = launch()
        waitFor { state("demo.hooks") == PluginRuntimeState.Ready }
        // connect.before is raised from the activity before any state broadcast, so its payload
        // still reports connected=False.
        activity.onPluginConnectBefore()
        for (state in listOf(ClashVpnService.STATE_CONNECTED, ClashVpnService.STATE_DISCONNECTED)) {
            // Each broadcast is limited to the app's package, and the main looper is idled after
            // it so that the receiver has run before the next state is sent: CONNECTED leads to
            // connect.after and DISCONNECTED leads to disconnect.
            app.sendBroadcast(Intent(ClashVpnService.ACTION_STATE_CHANGED).setPackage(app.packageName).putExtra(ClashVpnService.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitFor { logged("hook connect.before connected=False") && logged("hook connect.after connected=True") && logged("hook disconnect") }
    }

    @Test
    fun dueTaskRuns() {
        install(
            "demo.tasks", """"capabilities":["tasks"],"tasks":[{"id":"sync","everySeconds":30}]""",
            """def on_task(p): log("task " + p["id"])""",
        )
        launch()
        waitFor { state("demo.tasks") == PluginRuntimeState.Ready }
        // A tick 31 s after now is past the 30 s everySeconds period declared for the sync task,
        // so the task is due.
        PluginEngine.tickTasks(System.currentTimeMillis() + 31_000)
        waitFor { logged("demo.tasks: task sync") }
    }

    @Test
    fun noticeBecomesANotificationThatOpensTheApp() {
        install(
            "demo.notice", """"capabilities":["notification"]""",
            """def ready(): send({"id": 900, "method": "notify", "params": {"title": "Plugin says", "body": "hello"}})""",
        )
        launch()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { manager.allNotifications.isNotEmpty() }
        // single() also requires that exactly one notification was posted.
        val n = manager.allNotifications.single()
        assertEquals("plugin_notice", n.channelId)
        assertEquals("Plugin says", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        waitFor { logged("""demo.notice: reply {"id":900,"result":{}}""") }
    }

    @Test
    fun pluginNodesRulesAndTransformGoIntoTheConfig() {
        // The plugin contributes one shadowsocks node and one rule. Its transform parses the
        // config text as JSON and sets the log level to debug.
        install(
            "demo.contrib", """"capabilities":["nodesource","ruleprovider","configtransformer"]""",
            """
            def on_getNodes(p): return {"nodes": [{"name": "P1", "type": "ss", "server": "127.0.0.1", "port": 8388, "cipher": "aes-128-gcm", "password": "pw1"}]}
            def on_getRules(p): return {"rules": ["DOMAIN-SUFFIX,example.org,DIRECT"]}
            def on_transform(p):
                c = json.loads(p["yaml"])
                c["log"] = {"level": "debug"}
                return {"yaml": json.dumps(c)}
            """,
        )
        val activity = launch()
        waitFor { state("demo.contrib") == PluginRuntimeState.Ready }
        // The contributions are gathered from the plugin inside runBlocking, and the merged config
        // text is parsed back for the checks.
        val out = JSONObject(runBlocking { activity.applyPluginContributions(CONFIG) })
        val outbounds = out.getJSONArray("outbounds")
        // Outbound 0 is the plugin node converted and tagged P1, outbound 1 is the selector with
        // P1 now first in its list, and outbound 2 is the original n1 with its password still in
        // place.
        assertEquals("P1", outbounds.getJSONObject(0).getString("tag"))
        assertEquals("P1", outbounds.getJSONObject(1).getJSONArray("outbounds").getString(0))
        assertEquals("pw", outbounds.getJSONObject(2).getString("password"))
        // The rule line DOMAIN-SUFFIX,example.org,DIRECT becomes a domain_suffix list with a
        // lowercase "direct" outbound.
        val rule = out.getJSONObject("route").getJSONArray("rules").getJSONObject(0)
        assertEquals("example.org", rule.getJSONArray("domain_suffix").getString(0))
        assertEquals("direct", rule.getString("outbound"))
        assertEquals("debug", out.getJSONObject("log").getString("level"))
        // Two given nodes with one tag: the first is kept, once.
        val twice = listOf(JSONObject("""{"tag":"P2","server":"a"}"""), JSONObject("""{"tag":"P2","server":"b"}"""))
        val tags = JSONObject(SingBoxConfig.addOutbounds(CONFIG, twice)!!.content).getJSONArray("outbounds")
        assertEquals(listOf("a", "10.0.0.1"), (0 until tags.length()).map { tags.getJSONObject(it).optString("server") }.filter { it.isNotEmpty() })
    }

    @Test
    fun replyWithAnExplicitNullErrorIsASuccess() {
        // send is redefined so that every message carrying a result also carries "error": null.
        // The plugin still reaching Ready shows that such a handshake reply counts as a success.
        install("demo.nullerror", "", """def send(o): print(json.dumps(dict(o, error=None) if "result" in o else o), flush=True)""")
        launch()
        waitFor { state("demo.nullerror") == PluginRuntimeState.Ready }
    }

    @Test
    fun speedTesterDelaysAreMerged() {
        // Three results: a delay for "a", an error for "b", and a delay for "x", a node the app
        // does not list.
        install(
            "demo.speed", """"capabilities":["speedtester"]""",
            """def on_test(p): return {"results": [{"node": "a", "delayMs": 42}, {"node": "b", "error": "timeout"}, {"node": "x", "delayMs": 1}]}""",
        )
        val activity = launch()
        waitFor { state("demo.speed") == PluginRuntimeState.Ready }
        // Starting delays: "a" has failed and "b" measured 50 ms.
        val merged = runBlocking { activity.applyPluginDelays(mutableMapOf("a" to NodeDelay.failed, "b" to NodeDelay.ok(50))) }
        // "a" takes the plugin's 42 ms. "b" keeps its own 50 ms because the plugin reported an
        // error for it. "x" is not added because it was not in the map.
        assertEquals(mapOf("a" to NodeDelay.ok(42), "b" to NodeDelay.ok(50)), merged)
    }

    @Test
    fun pluginThatExitsDuringTheHandshakeFails() {
        // sys.exit(3) runs while the module loads, before LOOP reads the hello request, so the
        // process ends in the middle of the handshake.
        install("demo.exits", "", "sys.exit(3)")
        launch()
        waitFor { state("demo.exits") == PluginRuntimeState.Failed }
        // The asserted text includes the code 3 that was passed to sys.exit.
        assertTrue(PluginEngine.snapshot.value.plugins["demo.exits"]!!.lastError!!.contains("退出码 3"))
        // One failed plugin does not take the engine out of Ready.
        assertEquals(PluginEngine.EngineState.Ready, PluginEngine.snapshot.value.state)
    }

    @Test
    fun httpToABlockedAddressIsRefused() {
        install("demo.http", "", """def ready(): send({"call": 1, "method": "http", "params": {"url": "http://10.1.2.3/"}})""")
        launch()
        waitFor { logged("""demo.http: reply {"call":1,"error":{"message":"不允许访问内网地址：10.1.2.3"}}""") }
    }

    @Test
    fun transformThatDropsAPlaceholderIsRefused() {
        install(
            "demo.badtransform", """"capabilities":["configtransformer"]""",
            """def on_transform(p): return {"yaml": re.sub("0x[0-9a-f]{12}", "1.2.3.4", p["yaml"])}""",
        )
        val activity = launch()
        waitFor { state("demo.badtransform") == PluginRuntimeState.Ready }
        // The transform's output is discarded, so the config comes back exactly as it was passed
        // in.
        assertEquals(CONFIG, runBlocking { activity.applyPluginContributions(CONFIG) })
        assertTrue(logged("demo.badtransform: 配置里的占位符被改动了"))
    }

    @Test
    fun httpConnectsOnlyToTheAddressThatPassedTheCheck() {
        // The host's name resolves to this machine, but the check saw a public address: nothing
        // may reach the local server.
        ServerSocket(0).use { local ->
            var reached = false
            // A daemon thread accepts one connection and sets reached if anything connects.
            // runCatching absorbs the failure from accept when use closes the socket.
            thread(isDaemon = true) {
                runCatching { local.accept().use { reached = true; it.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nlocal".toByteArray()) } }
            }
            val services = HostServices(resolver = { listOf(InetAddress.getByName("192.0.2.1")) })
            // The URL names this machine's own host and the port of the local server.
            val url = "http://${InetAddress.getLocalHost().hostName}:${local.localPort}/"
            val reply = runBlocking { services.handle("http", JSONObject().put("url", url).toString()) }
            assertTrue(reply.toString(), reply is HostReply.Error)
            assertFalse(reached)
        }
    }

    /** A zip with plugin.json and main.py (a JSON-lines loop calling on_<method>), installed as the plugins tab does. */
    private fun install(id: String, manifest: String, code: String = "") {
        // The manifest fragment is added after "entry" with a leading comma, and only when the
        // fragment is non-empty.
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("plugin.json"))
            it.write("""{"id":"$id","name":"$id","version":"1.0.0","entry":"main.py"${if (manifest.isEmpty()) "" else ",$manifest"}}""".toByteArray())
            it.putNextEntry(ZipEntry("main.py"))
            // trimIndent lets multi-line test code start at column 0. Because the test's code
            // comes after PRELUDE, any names it defines replace those from PRELUDE before LOOP
            // runs.
            it.write((PRELUDE + "\n" + code.trimIndent() + "\n" + LOOP).toByteArray())
        }
        // The install is checked against the app's own version name; if it fails, the result's
        // text becomes the failure message.
        val result = PluginStore(app).install(zip.toByteArray().inputStream(), BuildConfig.VERSION_NAME)
        assertTrue(result.toString(), result is InstallResult.Ok)
    }

    private fun launch(): MainActivity {
        // The panel address is set before the activity is built, so start-up uses it.
        PanelStandIn.pointApp(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Null while the engine does not yet list the plugin.
     */
    private fun state(id: String) = PluginEngine.snapshot.value.plugins[id]?.state

    /**
     * A substring match against every log line.
     */
    private fun logged(text: String) = PluginEngine.snapshot.value.logs.any { text in it }

    /**
     * Fails after 20 s, and the failure message includes the whole engine log.
     */
    private fun waitFor(done: () -> Boolean) = waitUntil(20_000, { "timed out; engine log: ${PluginEngine.snapshot.value.logs}" }, done)

    private companion object {
        // send writes one JSON object per line and flushes it so the host reads it at once. log
        // sends a message with no id, and ready does nothing unless the test's code replaces it.
        val PRELUDE = """
            import json, re, sys
            def send(o): print(json.dumps(o), flush=True)
            def log(m): send({"method": "log", "params": {"message": m}})
            def on_hello(p): return {"apiVersion": "1.0"}
            def ready(): pass
        """.trimIndent()
        // A message without "method" answers one of the plugin's own requests and is logged. A
        // method with no on_ handler receives an error. A handler that returns None gives {} as
        // its result.
        val LOOP = """
            for line in sys.stdin:
                msg = json.loads(line)
                if "method" not in msg:
                    log("reply " + line.strip())
                    continue
                f = globals().get("on_" + msg["method"])
                send({"id": msg["id"], "result": f(msg.get("params", {})) or {}} if f else {"id": msg["id"], "error": {"message": "no " + msg["method"]}})
                if msg["method"] == "hello":
                    ready()
        """.trimIndent()
        val CONFIG = """{"outbounds":[{"type":"selector","tag":"proxy","outbounds":["n1"]},""" +
            """{"type":"shadowsocks","tag":"n1","server":"10.0.0.1","server_port":8388,"method":"aes-128-gcm","password":"pw"},""" +
            """{"type":"direct","tag":"direct"}],"route":{"rules":[],"final":"proxy"}}"""
    }
}
