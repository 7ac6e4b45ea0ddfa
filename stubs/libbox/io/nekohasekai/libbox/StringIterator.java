// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): string iterator the app implements.
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();
    boolean hasNext();
    String next();
}
