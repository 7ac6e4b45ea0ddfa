// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): a physical interface reported by the platform.
package io.nekohasekai.libbox;

public class NetworkInterface {
    private String name;
    private int index, mtu, type, flags;
    private boolean metered;
    private StringIterator addresses, dnsServer, gateway;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public void setMTU(int mtu) { this.mtu = mtu; }
    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
    public void setDNSServer(StringIterator dnsServer) { this.dnsServer = dnsServer; }
    public void setGateway(StringIterator gateway) { this.gateway = gateway; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public void setMetered(boolean metered) { this.metered = metered; }
    public void setFlags(int flags) { this.flags = flags; }
}
