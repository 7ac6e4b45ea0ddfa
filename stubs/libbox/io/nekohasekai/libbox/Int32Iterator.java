// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): int iterator the app implements.
package io.nekohasekai.libbox;

public interface Int32Iterator {
    int len();
    boolean hasNext();
    int next();
}
