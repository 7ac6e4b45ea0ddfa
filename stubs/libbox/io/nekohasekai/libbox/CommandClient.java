// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar):
// a client of the running CommandServer; command 0 delivers log entries to the handler's writeLogs.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public class CommandClient {
    final CommandClientHandler handler;
    final CommandClientOptions options;
    private CommandServer server;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        CommandServer s = Libbox.commandServer;
        if (s == null) throw new Exception("dial command server: no command server is running");
        server = s;
        s.attach(this);
    }

    public void disconnect() throws Exception {
        CommandServer s = server;
        server = null;
        if (s != null) s.detach(this);
    }

    void sendLogs(List<LogEntry> entries) {
        if (!options.commands.contains(0) || entries.isEmpty()) return;
        Iterator<LogEntry> it = entries.iterator();
        try {
            handler.writeLogs(new LogIterator() {
                public boolean hasNext() { return it.hasNext(); }
                public LogEntry next() { return it.next(); }
            });
        } catch (RuntimeException ignored) {
            // a failing handler must not break the core
        }
    }
}
