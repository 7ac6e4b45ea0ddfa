/*
 * Runs ClashVpnService under Robolectric with a generated core config and follows it from a start
 * intent to a connected broadcast and a TUN set up with the config's MTU. It then asks the Clash
 * API for delays of a known and an unknown outbound, and follows a stop intent to a disconnected
 * broadcast. A second test stops the service while the core is still starting, and a third checks
 * that a reloaded device identity keeps its id and public key.
 */
package cn.mimetra.clashclient.vpn

import android.content.Intent
import android.os.Looper
import cn.mimetra.clashclient.core.ClashApiEndpoint
import cn.mimetra.clashclient.core.NodeDelay
import cn.mimetra.clashclient.core.NodeDelayProbe
import cn.mimetra.clashclient.crypto.DeviceIdentity
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.device.ShadowVpnServiceBuilder

/** The app's core and device code running on the stand-ins (stubs/libbox, stubs/device). */
@RunWith(RobolectricTestRunner::class)
class CoreStandInTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The assertions read these values back: the TUN MTU of 1400 is checked after connecting, the
     * controller secret s3 is given to the probe, and node-a is a socks outbound aimed at the
     * test's own listening port.
     */
    private fun config(apiPort: Int, nodePort: Int) = """
        {"inbounds":[{"type":"tun","tag":"tun-in","mtu":1400}],
         "outbounds":[{"type":"socks","tag":"node-a","server":"127.0.0.1","server_port":$nodePort},
                      {"type":"selector","tag":"proxy","outbounds":["node-a"]},{"type":"direct","tag":"direct"}],
         "route":{"final":"proxy"},
         "experimental":{"clash_api":{"external_controller":"127.0.0.1:$apiPort","secret":"s3"}}}
    """.trimIndent()

    private fun awaitState(state: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper delivers whatever was posted to it, so broadcasts sent from
            // other threads become visible; every broadcast sent so far is searched, not only the
            // latest.
            shadowOf(Looper.getMainLooper()).idle()
            val seen = shadowOf(app).broadcastIntents.map { it.getStringExtra(ClashVpnService.EXTRA_STATE) }
            if (state in seen) return
            Thread.sleep(50)
        }
        error("no $state broadcast; seen ${shadowOf(app).broadcastIntents.map { it.extras }}")
    }

    /**
     * Start id 1 delivers ACTION_START with the config; stop reuses the same controller with start
     * id 2.
     */
    private fun start(apiPort: Int, nodePort: Int) = Robolectric.buildService(ClashVpnService::class.java,
        Intent(app, ClashVpnService::class.java).setAction(ClashVpnService.ACTION_START)
            .putExtra(ClashVpnService.EXTRA_CONFIG, config(apiPort, nodePort))).create().startCommand(0, 1)

    private fun stop(service: ServiceController<ClashVpnService>) =
        service.withIntent(Intent(app, ClashVpnService::class.java).setAction(ClashVpnService.ACTION_STOP)).startCommand(0, 2)

    @Test
    fun serviceRunsTheConfigOpensTheTunAnswersDelaysAndStops() {
        // Listening on loopback with a backlog of 50 lets connections to node-a be opened even
        // though accept is never called.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { node ->
            val apiPort = ServerSocket(0).use { it.localPort }
            val service = start(apiPort, node.localPort)
            awaitState(ClashVpnService.STATE_CONNECTED)
            assertEquals(1400, ShadowVpnServiceBuilder.last!!.mtu)

            val probe = NodeDelayProbe(ClashApiEndpoint(apiPort, "s3"))
            assertEquals(NodeDelay.State.OK, probe.measure("node-a", "https://example.com", 2000).state)
            // nobody is not an outbound in the config, so this probe fails and the 404 reply
            // becomes its first failure.
            assertEquals(NodeDelay.State.FAILED, probe.measure("nobody", "https://example.com", 2000).state)
            assertTrue(probe.getFirstFailure()!!.contains("404"))

            stop(service)
            awaitState(ClashVpnService.STATE_DISCONNECTED)
        }
    }

    @Test
    fun aStopWhileTheCoreIsStartingClosesItOnceStarted() {
        val apiPort = ServerSocket(0).use { it.localPort }
        // The API port doubles as node port because no delay is measured here; the stop follows
        // the start at once.
        stop(start(apiPort, apiPort))
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for the connect thread to end, since the core may still be
        // starting when the stop arrives.
        while (Thread.getAllStackTraces().keys.any { it.name == "vpn-connect" } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(ClashVpnService.isRunning)
        // A refused connection shows that the core's Clash API was closed once the core had
        // started.
        assertTrue("the Clash API still answers", runCatching { Socket("127.0.0.1", apiPort).close() }.isFailure)
    }

    @Test
    fun deviceIdentitySurvivesAReload() {
        val first = DeviceIdentity(app).apply { loadOrCreate() }
        val again = DeviceIdentity(app).apply { loadOrCreate() }
        // ifEmpty turns an empty id into null, so an empty id fails this check.
        assertNotNull(first.deviceId.ifEmpty { null })
        assertEquals(first.deviceId, again.deviceId)
        assertTrue(first.publicKey.contentEquals(again.publicKey))
    }
}
