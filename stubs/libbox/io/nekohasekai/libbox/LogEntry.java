// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): one core log line (level 0 PANIC .. 6 TRACE).
package io.nekohasekai.libbox;

public class LogEntry {
    private final int level;
    private final String message;

    LogEntry(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public int getLevel() { return level; }
    public String getMessage() { return message; }
}
