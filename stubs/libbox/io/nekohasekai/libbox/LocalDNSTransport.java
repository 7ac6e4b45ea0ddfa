// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar):
// type named in the app's signatures; the app never calls its members.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
