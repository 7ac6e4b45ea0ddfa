// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar):
// global entry points: setup, version, config check, command clients (connected in-process to the running CommandServer).
package io.nekohasekai.libbox;

public final class Libbox {
    static volatile SetupOptions setupOptions;
    static volatile CommandServer commandServer;

    private Libbox() {
    }

    public static void setup(SetupOptions options) throws Exception {
        if (options == null) throw new Exception("setup: missing options");
        setupOptions = options;
    }

    public static String version() {
        return "stand-in";
    }

    public static void checkConfig(String configContent) throws Exception {
        Config.parse(configContent);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}
