// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): what the core asks the platform's TUN to be.
package io.nekohasekai.libbox;

public class TunOptions {
    private int mtu;

    public int getMTU() { return mtu; }
    public void setMTU(int mtu) { this.mtu = mtu; }
}
