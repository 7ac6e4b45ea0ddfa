// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): callbacks the app's CoreLogClient implements.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();
    void disconnected(String message);
    void clearLogs();
    void writeLogs(LogIterator message);
    void setDefaultLogLevel(int level);
    void initializeClashMode(StringIterator modeList, String currentMode);
    void updateClashMode(String newMode);
    void writeStatus(StatusMessage status);
    void writeConnectionEvents(ConnectionEvents events);
    void writeOutbounds(OutboundGroupItemIterator outbounds);
    void writeGroups(OutboundGroupIterator groups);
}
