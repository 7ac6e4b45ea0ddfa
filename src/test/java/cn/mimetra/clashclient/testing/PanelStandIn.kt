package cn.mimetra.clashclient.testing

import android.content.Context
import cn.mimetra.clashclient.core.AppSettings
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Starts the panel stand-in (stubs/panel) once per JVM as a child process and points the app at it
 * through its panelBaseOverride setting. Robolectric sandboxes share the JVM, so the running server
 * is remembered in system properties, not in a static field.
 */
object PanelStandIn {
    val root: File = listOf(File("."), File("..")).map { it.canonicalFile }
        .first { File(it, "stubs/panel/PanelServer.java").isFile }

    fun base(): String = synchronized(System.getProperties()) {
        System.getProperty("panel.base") ?: start()
    }

    /** Points the app at the stand-in, as a user who sets the panel address would. */
    fun pointApp(context: Context) {
        AppSettings(context).panelBaseOverride = base()
    }

    private fun start(): String {
        val work = File(root, "app/target/panel-work")
        val process = ProcessBuilder(
            "java", File(root, "stubs/panel/PanelServer.java").path, "0",
            File(root, "stubs/panel/panel-data.json").path, work.path,
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        var base: String? = null
        while (base == null) {
            val line = out.readLine() ?: error("panel stand-in exited before it was ready")
            println("[panel] $line")
            if (line.startsWith("PANEL READY ")) base = line.removePrefix("PANEL READY ").trim()
        }
        Thread { out.forEachLine { println("[panel] $it") } }.apply { isDaemon = true }.start()
        // The JVM's default TLS context may already exist (an earlier test reached for another host),
        // so the stand-in's trust store is installed as the default explicitly.
        val store = KeyStore.getInstance("PKCS12").apply {
            File(work, "truststore.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val tls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(tls)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        System.setProperty("panel.base", base)
        return base
    }
}
