// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): batch of log entries handed to CommandClientHandler.writeLogs.
package io.nekohasekai.libbox;

public interface LogIterator {
    boolean hasNext();
    LogEntry next();
}
