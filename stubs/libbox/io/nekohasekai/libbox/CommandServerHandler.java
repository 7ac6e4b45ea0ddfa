// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): callbacks the app's CoreCommandHandler implements.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();
    void serviceReload();
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean isEnabled);
    void writeDebugMessage(String message);
    int connectSSHAgent();
    void triggerNativeCrash();
}
