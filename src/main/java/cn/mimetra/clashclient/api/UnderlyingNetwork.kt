/*
 * Lists the device's non-VPN networks, ordered with validated networks first and then by
 * transport: Wi-Fi, Ethernet, cellular, other. network returns the head of that list.
 * candidateRank, transportRank and pickBestIndex are plain functions that take the ranking inputs
 * directly rather than networks.
 */
package cn.mimetra.clashclient.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * VPN 环境下访问面板的网络选择。
 *
 * Network.openConnection / Network.getAllByName 走指定的底层网络，不经 VPN 路由。
 *
 * 候选排序：排除 VPN 网络；已验证（VALIDATED）的优先，
 * 再按传输类型 WiFi > 以太网 > 蜂窝 > 其他。
 */
object UnderlyingNetwork {

    /**
     * 按优先级返回所有非 VPN 底层网络（validated 优先、再按 transport rank）。
     */
    fun candidates(context: Context): List<Network> {
        data class Candidate(val network: Network, val validated: Boolean, val rank: Int)

        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return emptyList()
        // Networks whose capabilities cannot be read are dropped along with VPN networks.
        val list = (connectivity.allNetworks ?: emptyArray()).mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            Candidate(
                network = network,
                validated = validated,
                rank = transportRank(
                    hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    hasEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                    hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                ),
            )
        }
        // Sorting on !validated puts false, the validated networks, first. A validated cellular
        // network precedes an unvalidated Wi-Fi network, and sortedWith is stable, so ties keep
        // the system's order.
        return list
            .sortedWith(compareBy<Candidate> { !it.validated }.thenBy { it.rank })
            .map { it.network }
    }

    /** 返回 candidates 的首个，无则 null。 */
    fun network(context: Context): Network? = candidates(context).firstOrNull()

    internal fun candidateRank(validated: Boolean, transportRank: Int): Pair<Int, Int> {
        // E.g. a validated cellular network gives (0, 2), and an unvalidated Wi-Fi network gives
        // (1, 0).
        return (if (validated) 0 else 1) to transportRank
    }

    internal fun transportRank(hasWifi: Boolean, hasEthernet: Boolean, hasCellular: Boolean): Int {
        return when {
            // A network carrying several transports takes the rank of the first match in this
            // order, so Wi-Fi plus cellular ranks 0.
            hasWifi -> 0
            hasEthernet -> 1
            hasCellular -> 2
            else -> 3
        }
    }

    /** 返回 ranks 中最小值的下标（并列取最前）；空返回 null。 */
    internal fun pickBestIndex(ranks: List<Int>): Int? {
        if (ranks.isEmpty()) return null
        var best = 0
        // The strict < keeps the earliest of equal values, e.g. [2, 0, 0] gives 1.
        for (i in 1 until ranks.size) if (ranks[i] < ranks[best]) best = i
        return best
    }
}
