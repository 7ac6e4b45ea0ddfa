/*
 * Bridges the sing-box core to Android networking. Sockets opened by the core are protected
 * through the VPN callback, and TUN creation is delegated to the caller. On Android 10 and later,
 * connection owners are resolved through ConnectivityManager. A default-network callback feeds the
 * core's interface listener. getInterfaces snapshots every non-VPN network whose interface name
 * also appears in java.net.NetworkInterface. Names the core registers as its own are remembered so
 * the default interface is never reported as one of them. chooseWorkingPath picks a writable
 * directory for the core.
 */
package cn.mimetra.clashclient.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.system.OsConstants
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.Int32Iterator
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.InetSocketAddress

/**
 * 选工作目录：内部目录可创建且可写就用内部；仅内部不可用才退外部。
 * 两个都不可用时仍尝试创建内部目录并返回它。
 */
fun chooseWorkingPath(external: File?, internalDir: File): File {
    // Example: if the internal dir fails the probe but external passes, external is returned. If
    // both fail, internal is returned after one more mkdirs attempt, so the result may still be
    // unwritable.
    if (internalDir.isUsableDir()) return internalDir
    if (external != null && external.isUsableDir()) return external
    runCatching { internalDir.mkdirs() }
    return internalDir
}

/**
 * A directory counts only if it exists or can be created, reports writable, and a probe file can
 * really be written and deleted. Any exception during the probe makes it unusable.
 */
private fun File.isUsableDir(): Boolean {
    if (!isDirectory && !runCatching { mkdirs() }.getOrDefault(false)) return false
    if (!canWrite()) return false
    val probe = File(this, ".cncp-write-probe")
    return runCatching {
        probe.writeText("probe")
        probe.delete()
        true
    }.getOrDefault(false)
}

/**
 * sing-box 原生核心用的 [PlatformInterface]——**直接实现 libbox.aar**：
 *
 *  1. ★ [autoDetectInterfaceControl]：对 libbox 交来的 fd 调 [vpnProtect]，否则 sing-box
 *     自己发的流量会被路由回 TUN。
 *  2. [startDefaultInterfaceMonitor] / [closeDefaultInterfaceMonitor] / [getInterfaces]：
 *     向 sing-box 上报底层物理网卡。
 *
 * [usePlatformAutoDetectInterfaceControl] 始终返回 true。不实现的回调一律返回保守默认
 * （false / null / -1 / 空串）。
 */
@Suppress("EmptyFunctionBlock")
class CorePlatformInterface(
    private val context: Context,
    private val vpnProtect: (Int) -> Boolean,
    private val vpnOpenTun: (TunOptions) -> Int,
    private val diagnosticLog: Boolean = false,
) : PlatformInterface {

    /** 当前注册的默认网络回调——停止监听时要注销。 */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * 记录我们自己注册过的接口名（如 TUN），让 [notifyDefaultInterface] 遇到它们时按
     * 「无默认接口」（空名 + index=-1）上报，避免回环。
     */
    private val myInterfaces = mutableSetOf<String>()

    /**
     * libbox calls this for sockets it opens, and vpnProtect decides the outcome. Exceptions are
     * logged here and not rethrown to libbox.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        // 每条 socket 都会调到这里，高频路径——成功时不写日志避免刷屏。
        // 失败始终打 warn；成功打 info 只在诊断日志开关打开时。
        try {
            val ok = vpnProtect(fd)
            if (!ok) {
                android.util.Log.w(TAG, "protect(fd=$fd) 返回 false —— 该 socket 可能回环")
            } else if (diagnosticLog) {
                android.util.Log.i(TAG, "protect(fd=$fd) OK")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "protect(fd=$fd) 失败", e)
        }
    }

    /**
     * Any exception from the caller's TUN opener is logged and turned into -1, so it never reaches
     * libbox.
     */
    override fun openTun(options: TunOptions): Int = try {
        vpnOpenTun(options)
    } catch (e: Exception) {
        android.util.Log.e(TAG, "openTun 失败", e)
        -1
    }

    /**
     * True only below Android 10. That is the same cutoff below which findConnectionOwner always
     * reports an unknown owner.
     */
    override fun useProcFS(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * getConnectionOwnerUid exists only from Android 10, so older releases always get the
     * unknown-owner result.
     */
    override fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return unknownOwner()
        }
        return try {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return unknownOwner()
            val uid = cm.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(sourceAddress, sourcePort),
                InetSocketAddress(destinationAddress, destinationPort),
            )
            // 查不到归属时上报「不知道」：uid=-1 + 空包名。
            if (uid == -1) return unknownOwner()
            // The first package sharing the uid becomes the user name. The package list is
            // attached only when non-empty, so a uid with no packages yields the uid plus an empty
            // name.
            val pm = context.packageManager
            val packages = pm.getPackagesForUid(uid)
            ConnectionOwner().apply {
                setUserId(uid)
                setUserName(packages?.firstOrNull().orEmpty())
                if (!packages.isNullOrEmpty()) {
                    setAndroidPackageNames(StringListIterator(packages.toList()))
                }
            }
        } catch (e: Exception) {
            // 失败不阻塞连接，回退成「未知所有者」。
            android.util.Log.w(TAG, "findConnectionOwner 查不到归属（${e.javaClass.simpleName}: ${e.message}），按未知处理")
            unknownOwner()
        }
    }

    /** 「归属未知」结果：uid=-1 + 空包名。 */
    private fun unknownOwner(): ConnectionOwner =
        ConnectionOwner().apply {
            setUserId(-1)
            setUserName("")
        }

    /**
     * Registration errors are logged and swallowed, so libbox's call returns normally even when
     * monitoring did not start.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        try {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: run {
                android.util.Log.w(TAG, "startDefaultInterfaceMonitor: 拿不到 ConnectivityManager")
                return
            }
            // 重复调用保护：上一个还在就先取消，防止 callback 累积。
            stopDefaultInterfaceMonitor()

            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    notifyDefaultInterface(listener, network)
                }

                override fun onLost(network: Network) {
                    // 网络丢失后改报当前活动网络（可能为空）。
                    val fallback = cm.activeNetwork
                    notifyDefaultInterface(listener, fallback)
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    notifyDefaultInterface(listener, network)
                }
            }
            // The callback is stored before registering so stop can find it later. The explicit
            // report afterwards gives the listener a value even if no callback fires.
            networkCallback = cb
            cm.registerDefaultNetworkCallback(cb)
            // 立即上报一次当前默认网络。
            notifyDefaultInterface(listener, cm.activeNetwork)
            if (diagnosticLog) android.util.Log.i(TAG, "startDefaultInterfaceMonitor: 已注册")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "startDefaultInterfaceMonitor 失败", e)
        }
    }

    /**
     * The listener argument is unused. Only one callback is tracked, so closing always stops
     * whichever monitor is current.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        stopDefaultInterfaceMonitor()
    }

    /**
     * The field is cleared first, so repeated calls are no-ops. An unregister failure is only
     * logged.
     */
    private fun stopDefaultInterfaceMonitor() {
        val callback = networkCallback ?: return
        networkCallback = null
        runCatching {
            context.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(callback)
        }.onFailure {
            android.util.Log.w(TAG, "注销网络回调失败：${it.message}")
        }
    }

    /**
     * Checks run in order: no network, no interface name, one of our own interfaces, then a real
     * interface. The first three all report an empty name, index -1 and both flags false.
     */
    private fun notifyDefaultInterface(listener: InterfaceUpdateListener, network: Network?) {
        try {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
            if (network == null) {
                // 默认网络没了——传全空。
                listener.updateDefaultInterface("", -1, false, false)
                if (diagnosticLog) android.util.Log.i(TAG, "默认接口：无")
                return
            }
            val lp: LinkProperties? = cm.getLinkProperties(network)
            val caps: NetworkCapabilities? = cm.getNetworkCapabilities(network)
            val name = lp?.interfaceName.orEmpty()
            if (name.isEmpty()) {
                listener.updateDefaultInterface("", -1, false, false)
                return
            }
            // 防环路：如果默认网络恰好是我们自己注册过的 TUN，
            // 告诉 sing-box「没默认接口」（空 + index=-1）——否则 sing-box 会以为
            // 物理网络就是这张 TUN，对自己发出的请求也要走 TUN，形成回环。
            val isMine = name in myInterfaces
            if (isMine) {
                listener.updateDefaultInterface("", -1, false, false)
                if (diagnosticLog) android.util.Log.i(TAG, "默认接口：$name 是我们自己的 TUN，按「无默认接口」上报（避免回环）")
                return
            }
            // 拿接口索引（Android 不直接给，需要从 NetworkInterface 查一次）。
            val index = runCatching { java.net.NetworkInterface.getByName(name)?.index ?: -1 }
                .getOrDefault(-1)
            // expensive = 不具备 NOT_METERED；constrained = 不具备 NOT_RESTRICTED。
            val isExpensive = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            val isConstrained = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            listener.updateDefaultInterface(name, index, isExpensive, isConstrained)
            if (diagnosticLog) {
                android.util.Log.i(TAG, "默认接口：$name(idx=$index, expensive=$isExpensive, constrained=$isConstrained)")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "上报默认接口失败", e)
        }
    }

    /**
     * Builds a fresh list on every call. Any exception returns the empty iterator rather than a
     * partial list.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        return try {
            if (diagnosticLog) android.util.Log.i(TAG, "getInterfaces 被调用")
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: run {
                android.util.Log.w(TAG, "getInterfaces: 拿不到 ConnectivityManager")
                return EmptyNetworkInterfaceIterator
            }
            // 先取一份 java.net.NetworkInterface 列表缓存；取不到（抛异常 / 返回 null）时按空列表处理。
            val allJavaIfaces = runCatching {
                java.net.NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            }.getOrDefault(emptyList())
            if (diagnosticLog) {
                android.util.Log.i(
                    TAG,
                    "系统网络 ${cm.allNetworks.size} 个，java 接口 ${allJavaIfaces.joinToString { it.name }}",
                )
            }
            val results = mutableListOf<NetworkInterface>()
            // Networks lacking link properties, capabilities or an interface name are skipped. So
            // are VPN-transport networks, which include any TUN established through VpnService.
            for (network in cm.allNetworks) {
                val lp = cm.getLinkProperties(network) ?: continue
                val caps = cm.getNetworkCapabilities(network) ?: continue
                // 跳过 VPN 传输的网络。
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    if (diagnosticLog) android.util.Log.i(TAG, "  跳过 VPN 接口 ${lp.interfaceName}")
                    continue
                }
                val name = lp.interfaceName ?: continue
                // 在缓存里按名字找 java.net.NetworkInterface——系统已经有的才上报，没有就跳过。
                val javaIface = allJavaIfaces.firstOrNull { it.name == name }
                if (javaIface == null) {
                    if (diagnosticLog) android.util.Log.w(TAG, "  $name 在 java.net.NetworkInterface 里找不到，跳过")
                    continue
                }
                val info = NetworkInterface().apply {
                    setName(name)
                    setIndex(javaIface.index)
                    // The MTU falls back to 0 if reading it throws.
                    setMTU(runCatching { javaIface.mtu }.getOrDefault(0))
                    // 地址取 "ip/prefix" 形式。
                    val rawAddrs = lp.linkAddresses.map { rawAddress(it) }
                    setAddresses(StringListIterator(rawAddrs))
                    // DNS servers without a host address string are dropped.
                    setDNSServer(StringListIterator(lp.dnsServers.mapNotNull { it.hostAddress }))
                    // 默认路由网关（destination.prefixLength == 0 的 route）；没有时给空 iterator。
                    setGateway(StringListIterator(
                        lp.routes
                            .filter { r -> r.destination.prefixLength == 0 }
                            .mapNotNull { it.gateway }
                            .filter { !it.isAnyLocalAddress }
                            .mapNotNull { it.hostAddress },
                    ))
                    // 接口类型编号：WiFi=0、蜂窝=1、以太网=2、其他=3。
                    val type = when {
                        // The first matching transport wins, so a network reporting both Wi-Fi and
                        // cellular is typed 0.
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        else -> 3
                    }
                    setType(type)
                    // 计费 = 不具备 NOT_METERED。
                    setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                }
                // Flags 用 Android OsConstants 的 IFF_* 值；有 INTERNET 能力即视为 UP + RUNNING。
                var flags = 0
                // UP and RUNNING follow the INTERNET capability, not the link state. Loopback and
                // point-to-point come from java.net.NetworkInterface. Example: a Wi-Fi network
                // with INTERNET that supports multicast gets IFF_UP, IFF_RUNNING and
                // IFF_MULTICAST.
                val isUp = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (isUp) flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                if (javaIface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                if (javaIface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                // supportsMulticast() 可能抛异常——判不出来就当不支持组播。
                val supportsMulti = runCatching { javaIface.supportsMulticast() }.getOrDefault(false)
                if (supportsMulti) flags = flags or OsConstants.IFF_MULTICAST
                info.setFlags(flags)
                results.add(info)
            }
            if (diagnosticLog) {
                android.util.Log.i(
                    TAG,
                    "getInterfaces 返回 ${results.size} 个接口：${results.joinToString { "${it.name}(idx=${it.index},type=${it.type})" }}",
                )
            }
            // The iterator wraps the list with its own cursor, so it can be walked only once.
            InterfaceListIterator(results)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "getInterfaces 失败", e)
            EmptyNetworkInterfaceIterator
        }
    }

    /** 把 LinkAddress 转成 "192.168.1.10/24" 或 "fe80::1/64" 形式的字符串。 */
    private fun rawAddress(la: LinkAddress): String =
        "${la.address.hostAddress}/${la.prefixLength}"

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() {
        // 没有 DNS 缓存，空实现。
    }

    override fun readWIFIState(): WIFIState? = null

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun sendNotification(notification: Notification) {}

    /**
     * Every lookup returns the given name with uid and gid -1, empty home and shell, and no
     * groups. No system lookup is made.
     */
    override fun lookupUser(username: String): PlatformUser = PlatformUser().apply {
        setUsername(username)
        setUid(-1)
        setGid(-1)
        setHomeDir("")
        setShell("")
        setGroups(IntArrayIterator(IntArray(0)))
    }

    override fun lookupSFTPServer(): String = ""

    override fun readSystemSSHHostKey(): String = ""

    override fun tailscaleHostname(): String = ""

    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int,
    ): ShellSession? = null

    override fun cancelNotification(identifier: String, typeID: Int) {}

    override fun createBridge(options: BridgeOptions): BridgeSession? = null

    /**
     * Names are only ever added, never removed. A name registered once therefore stays masked by
     * notifyDefaultInterface for this object's lifetime.
     */
    override fun registerMyInterface(name: String) {
        myInterfaces.add(name)
        if (diagnosticLog) android.util.Log.i(TAG, "registerMyInterface: $name")
    }

    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun usePlatformBridge(): Boolean = false

    override fun usePlatformShell(): Boolean = false

    override fun checkPlatformShell() {
        // 没实现 shell——只打印一行免得静默吞掉奇怪请求。
        android.util.Log.d(TAG, "shell 不支持")
    }

    /** 由 [autoDetectInterfaceControl] 负责 protect。 */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * 空迭代器：[getInterfaces] 出错 / 拿不到 ConnectivityManager 时给 libbox 兜底。
     */
    private object EmptyNetworkInterfaceIterator : NetworkInterfaceIterator {
        /**
         * hasNext is always false, so a caller that honours it never reaches next. next returns a
         * blank object rather than throwing.
         */
        override fun next(): NetworkInterface = NetworkInterface()
        override fun hasNext(): Boolean = false
    }

    // ==== libbox.aar 迭代器接口的最小 Kotlin 包装 ====

    class InterfaceListIterator(private val items: List<NetworkInterface>) : NetworkInterfaceIterator {
        /**
         * The cursor only moves forward; calling next past the end throws
         * IndexOutOfBoundsException.
         */
        private var i = 0
        override fun hasNext(): Boolean = i < items.size
        override fun next(): NetworkInterface = items[i++]
    }

    class StringListIterator(private val items: List<String>) : StringIterator {
        private var i = 0
        /**
         * len reports the total size no matter how many items were already read.
         */
        override fun len(): Int = items.size
        override fun hasNext(): Boolean = i < items.size
        override fun next(): String = items[i++]
    }

    class IntArrayIterator(private val arr: IntArray) : Int32Iterator {
        private var i = 0
        override fun len(): Int = arr.size
        override fun hasNext(): Boolean = i < arr.size
        override fun next(): Int = arr[i++]
    }

    companion object {
        private const val TAG = "CorePlatform"
    }
}
