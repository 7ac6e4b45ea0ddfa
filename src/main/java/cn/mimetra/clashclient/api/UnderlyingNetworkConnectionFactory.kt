/*
 * Serves as a connection factory that tries each ranked non-VPN network in turn. It resolves the
 * host on that network before opening a connection bound to it, and returns the first connection
 * that opens. Only after every network has failed does it open an unbound connection, and only
 * when the active network is not a VPN; otherwise it throws the last error.
 */
package cn.mimetra.clashclient.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.logging.Logger

/**
 * 面板请求优先走非 VPN 的底层网络。
 *
 * 所有底层网络都失败时才回退到未绑定的默认路由；默认路由是 VPN 时不回退。
 */
class UnderlyingNetworkConnectionFactory(private val context: Context) : (URL) -> HttpURLConnection {
    override fun invoke(url: URL): HttpURLConnection {
        var lastError: Exception? = null
        // 依次尝试所有非 VPN 底层网络（validated 优先），解析或打开连接出错就试下一个。
        for (network in UnderlyingNetwork.candidates(context)) {
            try {
                // 先在该网络上解析主机名，解析失败则换下一个网络。
                network.getAllByName(url.host)
                return network.openConnection(url) as HttpURLConnection
            } catch (e: UnknownHostException) {
                lastError = e // 试下一个
            } catch (e: IOException) {
                lastError = e // 试下一个
            } catch (e: IllegalArgumentException) {
                lastError = e
            }
        }
        // 全部失败才回退未绑定的默认路由；若默认路由是 VPN 则跳过。
        if (lastError != null) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
            val defaultCaps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            // Unknown capabilities, such as no active network, do not count as VPN, so the unbound
            // fallback is still taken.
            if (defaultCaps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true) {
                return url.openConnection() as HttpURLConnection
            }
            Logger.getLogger("UnderlyingNetwork")
                .warning("默认路由是 VPN，跳过回退；所有底层网络均失败：$lastError")
        }
        throw lastError ?: IllegalStateException("没有可用的底层网络")
    }
}
