// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar):
// one running config: TUN through the platform, default-interface monitor, the loopback mixed inbound
// (HTTP CONNECT relayed directly to the destination, bytes counted) and the Clash API (delay, connections).
package io.nekohasekai.libbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs one parsed config in-process. start asks the platform for a TUN descriptor and registers
 * its interface name, starts the default-interface monitor, then opens the loopback mixed listener
 * and the Clash API on one shared daemon thread pool. stop shuts these down and closes every
 * tracked connection. The TUN descriptor is only logged and never read, so unlike sing-box no
 * packets are routed through it.
 */
final class Service {
    private final CommandServer log;
    private final PlatformInterface platform;
    private final Config config;
    private final Map<String, Conn> conns = new LinkedHashMap<>();
    private InterfaceUpdateListener monitor;
    private ServerSocket mixed;
    private HttpServer api;
    private ExecutorService pool;
    private volatile boolean stopped;

    private static final class Conn {
        final String id = UUID.randomUUID().toString();
        final AtomicLong upload = new AtomicLong(), download = new AtomicLong();
        final List<String> chains;
        final Socket client, remote;

        Conn(List<String> chains, Socket client, Socket remote) {
            this.chains = chains;
            this.client = client;
            this.remote = remote;
        }
    }

    Service(CommandServer log, PlatformInterface platform, Config config) {
        this.log = log;
        this.platform = platform;
        this.config = config;
    }

    void start() throws Exception {
        Map<String, Object> tun = config.inbound("tun");
        if (tun != null) {
            TunOptions options = new TunOptions();
            options.setMTU((int) Config.num(tun, "mtu", 9000));
            int fd = platform.openTun(options);
            if (fd < 0) throw new Exception("open tun: platform returned invalid file descriptor " + fd);
            String name = Config.str(tun, "interface_name");
            if (name == null || name.isEmpty()) name = "tun0";
            platform.registerMyInterface(name);
            log.log(4, "inbound/tun[" + Config.str(tun, "tag") + "]: started at " + name + ", fd " + fd + ", mtu " + options.getMTU());
        }
        monitor = (name, index, expensive, constrained) ->
            log.log(4, "default interface: " + (name == null || name.isEmpty() ? "none" : name + " (index " + index + ")"));
        platform.startDefaultInterfaceMonitor(monitor);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "libbox-standin");
            t.setDaemon(true);
            return t;
        });
        Map<String, Object> in = config.inbound("mixed");
        if (in != null) {
            String listen = Config.str(in, "listen");
            mixed = new ServerSocket((int) Config.num(in, "listen_port", 0), 50,
                InetAddress.getByName(listen == null || listen.isEmpty() ? "127.0.0.1" : listen));
            pool.execute(this::acceptLoop);
            log.log(4, "inbound/mixed[" + Config.str(in, "tag") + "]: tcp server started at " + mixed.getLocalSocketAddress());
        }
        if (config.controller != null) {
            api = HttpServer.create(config.controller, 0);
            api.createContext("/", this::handle);
            api.setExecutor(pool);
            api.start();
            log.log(4, "clash-api: restful api listening at " + api.getAddress());
        }
    }

    void stop() {
        stopped = true;
        if (api != null) api.stop(0);
        close(mixed);
        List<Conn> open;
        synchronized (conns) {
            open = new ArrayList<>(conns.values());
        }
        for (Conn c : open) {
            close(c.client);
            close(c.remote);
        }
        if (pool != null) pool.shutdownNow();
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        log.log(4, "service stopped");
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- Clash API ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!config.secret.isEmpty() && !("Bearer " + config.secret).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, message("Unauthorized"));
                return;
            }
            String[] p = ex.getRequestURI().getRawPath().split("/", -1);
            boolean get = "GET".equals(ex.getRequestMethod());
            // Only the delay and connections routes exist here; any other Clash API path answers
            // 404.
            if (get && p.length == 4 && p[1].equals("proxies") && p[3].equals("delay")) delay(ex, percentDecode(p[2]));
            else if (get && p.length == 2 && p[1].equals("connections")) reply(ex, 200, connections());
            else reply(ex, 404, message("Resource not found"));
        }
    }

    private void delay(HttpExchange ex, String name) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        int timeout;
        try {
            timeout = Integer.parseInt(query.getOrDefault("timeout", ""));
        } catch (NumberFormatException e) {
            timeout = 0;
        }
        if (timeout <= 0) {
            reply(ex, 400, message("Body invalid"));
            return;
        }
        if (!config.outbounds.containsKey(name)) {
            reply(ex, 404, message("Resource not found"));
            return;
        }
        String leaf = config.chain(name).get(0);
        Map<String, Object> ob = config.outbounds.get(leaf);
        String host = ob == null ? null : Config.str(ob, "server");
        int port = ob == null ? 0 : (int) Config.num(ob, "server_port", 0);
        String what = "outbound[" + leaf + "] " + host + ":" + port;
        if (host == null || host.isEmpty()) {
            log.log(3, "delay test " + name + ": outbound[" + leaf + "] has no server");
            reply(ex, 503, message("outbound " + leaf + " has no server"));
            return;
        }
        // Delay here is the time taken to open a plain TCP connection to the first outbound's
        // server, rounded up to whole milliseconds. The Clash API instead sends an HTTP request to
        // a test URL, and the url query parameter is ignored here.
        long t0 = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeout);
            long ms = Math.max(1, (System.nanoTime() - t0 + 999_999) / 1_000_000);
            log.log(4, "delay test " + name + " via " + what + ": " + ms + "ms");
            reply(ex, 200, "{\"delay\":" + ms + "}");
        } catch (SocketTimeoutException e) {
            log.log(3, "delay test " + name + " via " + what + ": timeout after " + timeout + "ms");
            reply(ex, 504, message("Timeout"));
        } catch (IOException | IllegalArgumentException e) {
            log.log(3, "delay test " + name + " via " + what + ": " + e.getMessage());
            reply(ex, 503, message(String.valueOf(e.getMessage())));
        }
    }

    private String connections() {
        StringBuilder b = new StringBuilder("{\"connections\":[");
        synchronized (conns) {
            String sep = "";
            for (Conn c : conns.values()) {
                b.append(sep).append("{\"id\":").append(Json.quote(c.id))
                    .append(",\"upload\":").append(c.upload.get())
                    .append(",\"download\":").append(c.download.get()).append(",\"chains\":[");
                for (int i = 0; i < c.chains.size(); i++) b.append(i > 0 ? "," : "").append(Json.quote(c.chains.get(i)));
                b.append("]}");
                sep = ",";
            }
        }
        return b.append("]}").toString();
    }

    private static String message(String text) {
        return "{\"message\":" + Json.quote(text) + "}";
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static String percentDecode(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length) {
                try {
                    out.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.US_ASCII), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                    // not an escape: keep the '%'
                }
            }
            out.write(in[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    // ---- mixed inbound (HTTP CONNECT) ----

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket client = mixed.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        Socket remote = new Socket();
        Conn conn = null;
        String target = "?";
        try (client; remote) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] line = readHead(in).split("\r\n", 2)[0].split(" ");
            // Only HTTP CONNECT is handled. sing-box's mixed inbound also accepts SOCKS4/5 and
            // plain HTTP proxy requests, which here get a 405 reply.
            if (line.length < 3 || !line[0].equals("CONNECT")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                log.log(3, "inbound/mixed: only HTTP CONNECT is supported, got " + line[0]);
                return;
            }
            target = line[1];
            int colon = target.lastIndexOf(':');
            String host = colon > 0 ? target.substring(0, colon).replace("[", "").replace("]", "") : target;
            try {
                // Dials the target directly, whatever outbounds the config names; the chain
                // recorded below only labels the connection.
                remote.connect(new InetSocketAddress(host, Integer.parseInt(target.substring(colon + 1))), 10_000);
            } catch (IOException | RuntimeException e) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                log.log(2, "inbound/mixed: connection to " + target + " failed: " + e.getMessage());
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            List<String> chains = config.chain(config.finalTag);
            conn = new Conn(chains.isEmpty() ? List.of("direct") : chains, client, remote);
            synchronized (conns) {
                conns.put(conn.id, conn);
            }
            log.log(4, "inbound/mixed: connection to " + target + " via " + String.join(" <- ", conn.chains));
            Conn c = conn;
            Thread up = new Thread(() -> pump(client, remote, c.upload), "libbox-standin-up");
            up.setDaemon(true);
            up.start();
            pump(remote, client, conn.download);
            up.join();
        } catch (IOException | InterruptedException ignored) {
            // client went away
        } finally {
            if (conn != null) {
                synchronized (conns) {
                    conns.remove(conn.id);
                }
                log.log(4, "inbound/mixed: connection to " + target + " closed, upload " + conn.upload.get() + " bytes, download " + conn.download.get() + " bytes");
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        while (!b.toString().endsWith("\r\n\r\n") && b.length() < 8192) {
            int c = in.read();
            if (c < 0) break;
            b.append((char) c);
        }
        return b.toString();
    }

    private static void pump(Socket from, Socket to, AtomicLong count) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
                count.addAndGet(n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }
}
