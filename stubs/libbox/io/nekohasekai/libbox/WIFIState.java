// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar):
// type named in the app's signatures; the app never reads its members.
package io.nekohasekai.libbox;

public class WIFIState {
}
