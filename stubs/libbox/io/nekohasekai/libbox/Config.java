// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar):
// the parts of a sing-box config the stand-in checks and runs (outbounds, groups, route, inbounds, clash_api).
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Config {
    final Map<String, Map<String, Object>> outbounds = new LinkedHashMap<>();
    final List<Map<String, Object>> inbounds = new ArrayList<>();
    String finalTag;
    InetSocketAddress controller;
    String secret = "";

    static Config parse(String json) throws Exception {
        Object root;
        try {
            root = Json.parse(json == null ? "" : json);
        } catch (IllegalArgumentException e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        if (!(root instanceof Map)) throw new Exception("decode config: config must be a JSON object");
        Map<String, Object> r = map(root, "config");
        Config c = new Config();
        List<Object> in = list(r.get("inbounds"), "inbounds");
        for (int i = 0; i < in.size(); i++) c.inbounds.add(map(in.get(i), "inbounds[" + i + "]"));
        List<Object> out = list(r.get("outbounds"), "outbounds");
        for (int i = 0; i < out.size(); i++) {
            Map<String, Object> ob = map(out.get(i), "outbounds[" + i + "]");
            String tag = str(ob, "tag");
            if (tag == null || tag.isEmpty()) tag = String.valueOf(i);
            if (c.outbounds.put(tag, ob) != null) throw new Exception("duplicate outbound tag: " + tag);
        }
        for (Map.Entry<String, Map<String, Object>> e : c.outbounds.entrySet()) {
            String type = str(e.getValue(), "type");
            if (!"selector".equals(type) && !"urltest".equals(type)) continue;
            String where = "outbound/" + type + "[" + e.getKey() + "]";
            List<Object> members = list(e.getValue().get("outbounds"), where + ".outbounds");
            if (members.isEmpty()) throw new Exception(where + ": missing tags");
            for (Object m : members) {
                if (!(m instanceof String) || !c.outbounds.containsKey(m)) throw new Exception(where + ": outbound not found: " + m);
            }
            String def = str(e.getValue(), "default");
            if (def != null && !def.isEmpty() && !members.contains(def)) throw new Exception(where + ": default outbound not found: " + def);
        }
        Map<String, Object> route = r.get("route") == null ? Map.of() : map(r.get("route"), "route");
        String fin = str(route, "final");
        if (fin != null && !fin.isEmpty() && !c.outbounds.containsKey(fin)) throw new Exception("route: final outbound not found: " + fin);
        List<Object> rules = list(route.get("rules"), "route.rules");
        for (int i = 0; i < rules.size(); i++) {
            String o = str(map(rules.get(i), "route.rules[" + i + "]"), "outbound");
            if (o != null && !c.outbounds.containsKey(o)) throw new Exception("route.rules[" + i + "]: outbound not found: " + o);
        }
        c.finalTag = fin != null && !fin.isEmpty() ? fin : c.outbounds.keySet().stream().findFirst().orElse(null);
        Object exp = r.get("experimental");
        Object api = exp == null ? null : map(exp, "experimental").get("clash_api");
        if (api != null) {
            Map<String, Object> a = map(api, "experimental.clash_api");
            String ctl = str(a, "external_controller");
            if (ctl != null && !ctl.isEmpty()) c.controller = address(ctl);
            String sec = str(a, "secret");
            if (sec != null) c.secret = sec;
        }
        return c;
    }

    private static InetSocketAddress address(String v) throws Exception {
        Exception bad = new Exception("experimental.clash_api.external_controller: invalid listen address: " + Json.quote(v));
        int colon = v.lastIndexOf(':');
        if (colon < 0) throw bad;
        String host = v.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        int port;
        try {
            port = Integer.parseInt(v.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw bad;
        }
        if (port < 0 || port > 65535 || !host.matches("[0-9A-Za-z.:%_-]*")) throw bad;
        return host.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
    }

    Map<String, Object> inbound(String type) {
        for (Map<String, Object> in : inbounds) if (type.equals(in.get("type"))) return in;
        return null;
    }

    /** Clash-style chain for a tag: the leaf outbound first, then the groups that led to it. */
    List<String> chain(String tag) {
        List<String> chain = new ArrayList<>();
        while (tag != null && !chain.contains(tag)) {
            chain.add(0, tag);
            Map<String, Object> ob = outbounds.get(tag);
            String type = ob == null ? null : str(ob, "type");
            if (!"selector".equals(type) && !"urltest".equals(type)) break;
            String def = "selector".equals(type) ? str(ob, "default") : null;
            tag = def != null && !def.isEmpty() ? def : (String) ((List<?>) ob.get("outbounds")).get(0);
        }
        return chain;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v, String where) throws Exception {
        if (!(v instanceof Map)) throw new Exception(where + ": expected a JSON object");
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object v, String where) throws Exception {
        if (v == null) return List.of();
        if (!(v instanceof List)) throw new Exception(where + ": expected a JSON array");
        return (List<Object>) v;
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : null;
    }

    static long num(Map<String, Object> m, String key, long fallback) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : fallback;
    }
}
