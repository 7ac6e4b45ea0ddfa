// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): platform callbacks the app's CorePlatformInterface implements.
package io.nekohasekai.libbox;

/**
 * Lists the calls the core makes into the host, such as opening the TUN and watching the default
 * interface; implementers supply all behaviour.
 */
public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);
    int openTun(TunOptions options);
    boolean useProcFS();
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    NetworkInterfaceIterator getInterfaces();
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    void clearDNSCache();
    WIFIState readWIFIState();
    LocalDNSTransport localDNSTransport();
    void sendNotification(Notification notification);
    PlatformUser lookupUser(String username);
    String lookupSFTPServer();
    String readSystemSSHHostKey();
    String tailscaleHostname();
    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term, int rows, int cols);
    void cancelNotification(String identifier, int typeID);
    BridgeSession createBridge(BridgeOptions options);
    void registerMyInterface(String name);
    void closeNeighborMonitor(NeighborUpdateListener listener);
    void startNeighborMonitor(NeighborUpdateListener listener);
    boolean usePlatformBridge();
    boolean usePlatformShell();
    void checkPlatformShell();
    boolean usePlatformAutoDetectInterfaceControl();
}
