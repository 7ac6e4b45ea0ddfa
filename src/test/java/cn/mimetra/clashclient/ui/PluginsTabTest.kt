/*
 * Exercises plugin install, source indexes, per-plugin settings and plugin actions through
 * MainActivity, observing PluginEngine through its snapshot and sessions. An in-process HttpServer
 * on a loopback port serves whatever bytes sit in the served map, keyed by the request path
 * without its leading slash, and answers 404 for anything else. zip() builds plugin archives in
 * memory, each with a plugin.json and the MAIN_PY script, which answers requests as one JSON
 * object per line over stdin and stdout. pickFile hands a file to the activity by answering its
 * picker launch with a file Uri. Every wait goes through until(), whose timeout message carries
 * the current pluginNotice.
 */
package cn.mimetra.clashclient.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.plugin.PluginAccessLevel
import cn.mimetra.clashclient.core.plugin.PluginSystemPermission
import cn.mimetra.clashclient.core.plugin.engine.PluginEngine
import cn.mimetra.clashclient.core.plugin.engine.PluginRuntimeState
import cn.mimetra.clashclient.core.plugin.sha256Hex
import cn.mimetra.clashclient.testing.PanelStandIn
import cn.mimetra.clashclient.testing.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Plugins tab through MainActivity: plugin zips and a source index served from loopback. */
@RunWith(RobolectricTestRunner::class)
class PluginsTabTest {
    /**
     * Response bodies keyed by path, filled by each test before the activity fetches them; a
     * request for "/" looks up the empty key.
     */
    private val served = HashMap<String, ByteArray>()
    /**
     * Port 0 lets the system choose a free port, read later from server.address.port; a backlog of
     * 0 selects the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = served[ex.requestURI.path.removePrefix("/")]
            // A length of -1 sends no body, which is how the 404 goes out; a 200 declares the
            // exact byte count.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // Closing the response stream completes the exchange, even when nothing was written.
            ex.responseBody.use { out -> body?.let(out::write) }
        }
    }
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // The server is started before the activity, so it is already listening when a test hands
        // over its URL.
        server.start()
        PanelStandIn.pointApp(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun installFromFileListsThePluginRunningAndABadZipShowsItsMessage() {
        pickFile(zip("demo.file"))
        // The engine reaching Ready and the tab listing the plugin are checked as separate waits.
        until("running") { PluginEngine.snapshot.value.plugins["demo.file"]?.state == PluginRuntimeState.Ready }
        until("listed") { plugins().any { it.id == "demo.file" } }
        val m = plugins().single().manifest!!
        assertEquals(listOf("Demo demo.file", "1.0.0", "tester"), listOf(m.name, m.version, m.author))
        // A zip without plugin.json must be refused with a notice, leaving the list at one plugin.
        pickFile(zip("demo.none", manifest = false))
        until("bad zip message") { activity.pluginNotice.value == "压缩包里没有 plugin.json" }
        assertEquals(1, plugins().size)
    }

    @Test
    fun sourceIndexLoadsEntriesAndInstallsWithTheSha256Checked() {
        val good = zip("demo.source")
        served["demo.zip"] = good
        served["other.zip"] = zip("demo.other")
        // The second entry carries the first zip's hash instead of its own, so installing it must
        // fail the checksum; the third lacks required fields and only raises the skipped count to
        // 1.
        served["index.json"] = index(entry("demo.source", "demo.zip", sha256Hex(good)), entry("demo.other", "other.zip", sha256Hex(good)), "{\"id\":\"x\"}")
        served["none.json"] = index("{\"id\":\"x\"}")
        val url = "http://127.0.0.1:${server.address.port}/index.json"
        activity.updatePluginSource { copy(url = url) }
        activity.loadPluginSource()
        until("index") { activity.pluginsState.value.source.loaded }
        val source = activity.pluginsState.value.source
        // Entry ids and the skipped count are compared as one list, so their order matters too.
        assertEquals(listOf("demo.source", "demo.other", "1"), source.entries.map { it.id } + source.skipped.toString())
        // Loading the source also persists its URL in AppSettings.
        assertEquals(url, AppSettings(activity).pluginSourceUrl)
        activity.installPluginEntry(source.entries[0])
        until("installed") { plugins().any { it.id == "demo.source" } }
        activity.installPluginEntry(source.entries[1])
        until("sha256 mismatch") { "校验值对不上" in activity.pluginNotice.value }
        // loaded is reset so that later waits cannot pass on the state left by the previous load.
        activity.updatePluginSource { copy(url = url.replace("index", "none"), loaded = false) }
        activity.loadPluginSource()
        // An index whose only entry is unusable yields an error that names the count.
        until("no usable entry") { activity.pluginsState.value.source.error == "索引里的 1 条插件都缺必需字段" }
        // The checksum failure left only the first plugin installed.
        assertEquals(listOf("demo.source"), plugins().map { it.id })
        // A source given as a bare scheme and host resolves a relative download path on that host.
        val bare = zip("demo.bare")
        // The bare URL requests "/", served under the empty key; the entry's relative url must
        // resolve against the host root to plugins/bare.zip.
        served[""] = index(entry("demo.bare", "plugins/bare.zip", sha256Hex(bare)))
        served["plugins/bare.zip"] = bare
        activity.updatePluginSource { copy(url = "http://127.0.0.1:${server.address.port}", loaded = false) }
        activity.loadPluginSource()
        until("bare index") { activity.pluginsState.value.source.loaded }
        activity.installPluginEntry(activity.pluginsState.value.source.entries.single())
        until("installed from a bare host") { plugins().any { it.id == "demo.bare" } }
    }

    @Test
    fun perPluginSwitchesAndGrantsAreSavedThenTheEngineReloads() {
        // The manifest declares two capabilities, two hooks, a network permission and the
        // notifications system permission, giving each switch below something to turn off.
        pickFile(zip("demo.ctrl", ",\"capabilities\":[\"hooks\",\"notification\"],\"hooks\":[\"connect.before\",\"disconnect\"]," +
            "\"permissions\":[\"network\"],\"systemPermissions\":[\"notifications\"]"))
        until("running") { PluginEngine.snapshot.value.plugins["demo.ctrl"]?.state == PluginRuntimeState.Ready }
        until("listed") { plugins().isNotEmpty() }
        val p = plugins().single()
        val store = activity.pluginStore
        // Each change goes through changePlugin and is made against p, the entry read before any
        // change.
        activity.changePlugin { store.setFeatureEnabled(p.id, "notification", false) }
        // Turning off disconnect leaves connect.before as the only enabled hook.
        activity.changePlugin { store.setHookEnabled(p.id, "disconnect", false, p.manifest!!) }
        activity.changePlugin { store.savePermissions(p.id, p.grant.withLevel(PluginAccessLevel.Restricted, setOf("network")), setOf("network")) }
        activity.changePlugin { store.setEnabled(p.id, false) }
        // Disabling is the last change, so once it shows, the earlier changes are expected in the
        // refreshed entry q.
        until("disabled") { !plugins().single().enabled }
        val q = plugins().single()
        assertFalse(q.features.isFeatureEnabled("notification"))
        assertEquals(listOf("connect.before"), q.features.enabledHooks(q.manifest!!))
        assertEquals(PluginAccessLevel.Restricted, q.grant.level)
        // A disabled plugin must have no session once the engine is Ready again.
        until("engine reloaded without it") { PluginEngine.snapshot.value.state == PluginEngine.EngineState.Ready && !PluginEngine.sessions.containsKey("demo.ctrl") }
        activity.requestPluginSystemPermission(PluginSystemPermission.Notifications)
        // The Notifications system permission is requested as POST_NOTIFICATIONS alone.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.removePlugin(q)
        until("removed") { plugins().isEmpty() }
    }

    @Test
    fun actionsRunThroughTheEngineAndShowTheOutcomeMessage() {
        pickFile(zip("demo.act", ",\"capabilities\":[\"actions\"],\"actions\":[{\"id\":\"greet\",\"title\":\"问好\",\"kind\":\"prompt\"}]"))
        until("running") { PluginEngine.snapshot.value.plugins["demo.act"]?.state == PluginRuntimeState.Ready }
        until("listed") { plugins().isNotEmpty() }
        val p = plugins().single()
        // The input reaches the script as params.input, and the notice shows the action title
        // followed by the script's message.
        activity.runPluginAction(p, p.manifest!!.actions.single(), "Ann")
        until("outcome") { activity.pluginNotice.value == "问好：你好 Ann" }
        // The input "bad" makes the script answer ok as false; the notice still carries its
        // message.
        activity.runPluginAction(p, p.manifest!!.actions.single(), "bad")
        until("failed outcome") { activity.pluginNotice.value == "问好：不认识 bad" }
    }

    private fun plugins() = activity.pluginsState.value.plugins

    private fun pickFile(bytes: ByteArray) {
        // A temporary file is used because the picker result must be a file Uri the activity can
        // open; it is removed when the JVM exits.
        val file = File.createTempFile("plugin", ".zip").apply { writeBytes(bytes); deleteOnExit() }
        activity.pickPluginFile()
        // The picker launch is answered with RESULT_OK and the file's Uri, as the system picker
        // would answer it.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The current notice is added to the timeout message, and 30 seconds leaves room for the
     * engine to start the script.
     */
    private fun until(what: String, check: () -> Boolean) =
        waitUntil(30_000, { "timed out waiting for $what; notice: ${activity.pluginNotice.value}" }, check)

    /**
     * extra is spliced into the manifest JSON right after author, so it must begin with a comma;
     * manifest=false leaves only main.py in the archive.
     */
    private fun zip(id: String, extra: String = "", manifest: Boolean = true): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z ->
            if (manifest) {
                z.putNextEntry(ZipEntry("plugin.json"))
                z.write("{\"id\":\"$id\",\"name\":\"Demo $id\",\"version\":\"1.0.0\",\"entry\":\"main.py\",\"author\":\"tester\"$extra}".toByteArray())
            }
            z.putNextEntry(ZipEntry("main.py"))
            z.write(MAIN_PY.toByteArray())
        }
        // The bytes are read only after use has closed the ZipOutputStream, which writes the
        // archive's central directory.
        return bytes.toByteArray()
    }

    /**
     * An index entry: url may be relative, and sha256 is the value the downloaded bytes are
     * checked against.
     */
    private fun entry(id: String, path: String, sha: String) =
        "{\"id\":\"$id\",\"name\":\"Demo $id\",\"version\":\"1.0.0\",\"url\":\"$path\",\"sha256\":\"$sha\"}"

    /**
     * Wraps entries that are already JSON text in a plugins array.
     */
    private fun index(vararg entries: String) = "{\"plugins\":[${entries.joinToString(",")}]}".toByteArray()

    /**
     * Each reply echoes the request id; any method other than hello or invoke gets an empty
     * result.
     */
    private companion object {
        /** Answers the handshake; the action greets its input, and refuses "bad". */
        val MAIN_PY = """
            import json, sys
            for line in sys.stdin:
                m = json.loads(line)
                p = m.get("params") or {}
                r = {"apiVersion": "1.0"} if m["method"] == "hello" else {}
                if m["method"] == "invoke":
                    bad = p["input"] == "bad"
                    r = {"ok": not bad, "message": ("不认识 " if bad else "你好 ") + p["input"]}
                print(json.dumps({"id": m["id"], "result": r}), flush=True)
        """.trimIndent()
    }
}
