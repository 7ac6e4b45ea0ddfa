// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): the core's listener for default-interface changes reported by the platform.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
