// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): interface iterator the app implements.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
