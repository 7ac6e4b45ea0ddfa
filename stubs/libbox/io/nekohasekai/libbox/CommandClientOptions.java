// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): which commands a CommandClient subscribes to (0 = logs).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class CommandClientOptions {
    final List<Integer> commands = new ArrayList<>();
    private long statusInterval;

    public void addCommand(int command) { commands.add(command); }
    public long getStatusInterval() { return statusInterval; }
    public void setStatusInterval(long statusInterval) { this.statusInterval = statusInterval; }
}
