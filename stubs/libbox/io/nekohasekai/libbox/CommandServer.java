// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar):
// runs a config (Service) for the app and feeds its log to attached CommandClients.
package io.nekohasekai.libbox;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final List<CommandClient> clients = new ArrayList<>();
    private final ArrayDeque<LogEntry> backlog = new ArrayDeque<>();
    private Service service;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        Libbox.commandServer = this;
        log(4, "command server started");
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        Config config;
        try {
            config = Config.parse(configContent);
        } catch (Exception e) {
            log(2, "config check failed: " + e.getMessage());
            throw e;
        }
        log(4, "config checked: " + config.inbounds.size() + " inbounds, " + config.outbounds.size() + " outbounds");
        if (service != null) closeService();
        Service s = new Service(this, platform, config);
        try {
            s.start();
        } catch (Exception e) {
            log(2, "start service: " + e.getMessage());
            s.stop();
            throw e;
        }
        service = s;
        log(4, "sing-box started");
    }

    public synchronized void closeService() throws Exception {
        Service s = service;
        service = null;
        if (s != null) s.stop();
    }

    public void close() throws Exception {
        closeService();
        List<CommandClient> attached;
        synchronized (this) {
            attached = new ArrayList<>(clients);
            clients.clear();
            if (Libbox.commandServer == this) Libbox.commandServer = null;
        }
        for (CommandClient c : attached) c.handler.disconnected("command server closed");
    }

    synchronized void attach(CommandClient client) {
        clients.add(client);
        client.handler.connected();
        client.sendLogs(new ArrayList<>(backlog));
    }

    synchronized void detach(CommandClient client) {
        clients.remove(client);
    }

    synchronized void log(int level, String message) {
        LogEntry entry = new LogEntry(level, message);
        SetupOptions setup = Libbox.setupOptions;
        long max = setup != null && setup.getLogMaxLines() > 0 ? setup.getLogMaxLines() : 300;
        backlog.addLast(entry);
        while (backlog.size() > max) backlog.removeFirst();
        for (CommandClient c : new ArrayList<>(clients)) c.sendLogs(List.of(entry));
    }
}
