/*
 * Stand-in for Chaquopy's com.chaquo.python.Python (CPython embedded in the Android app).
 * Here Python.start runs the machine's python3 as one child process with the app's Python folder on
 * its path, and the two sides speak JSON lines over the child's stdin/stdout (the Python side is
 * chaquopy_runner.py, a resource next to this class). Requests carry "op" and "id"; replies carry
 * the same "id" and "result" or "error". Java -> Python: {"op":"call","module","name","args"}
 * (name null means import only). Python -> Java: {"op":"jcall","h","m","args"}, a public method
 * called by reflection on an object Java handed over. Strings, numbers, booleans and null go by
 * value; other objects as {"$h": handle}. Callbacks run on a thread pool, so they may block.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {
    /** Where the app's Python code lives. */
    public abstract static class Platform {
        public abstract String getPath();
    }

    private static Python instance;

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        try {
            instance = new Python(platform.getPath());
        } catch (Exception e) {
            throw new IllegalStateException("cannot start python3: " + e.getMessage(), e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    private final Writer out;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "chaquopy-callback");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean dead;

    private Python(String path) throws Exception {
        File runner = File.createTempFile("chaquopy_runner", ".py");
        runner.deleteOnExit();
        try (InputStream in = Python.class.getResourceAsStream("chaquopy_runner.py")) {
            Files.copy(in, runner.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ProcessBuilder pb = new ProcessBuilder("python3", runner.getPath(), path)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("PYTHONDONTWRITEBYTECODE", "1");
        Process process = pb.start();
        out = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> read(in), "chaquopy-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public PyObject getModule(String name) {
        return call(name, null, new Object[0]);
    }

    PyObject call(String module, String name, Object[] args) {
        long id = ids.incrementAndGet();
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        pending.put(id, reply);
        try {
            JSONArray list = new JSONArray();
            for (Object a : args) list.put(encode(a));
            if (dead) throw new IllegalStateException("python3 has exited");
            send(new JSONObject().put("op", "call").put("id", id).put("module", module)
                    .put("name", name == null ? JSONObject.NULL : name).put("args", list));
            JSONObject r = reply.get();
            // A Python exception comes back as a RuntimeException holding the exception's text,
            // whereas real Chaquopy throws PyException.
            if (r.has("error")) throw new RuntimeException(r.getString("error"));
            // Only the str() of a returned value is kept, so unlike real Chaquopy the result's
            // attributes cannot be called or read.
            return new PyObject(this, name == null ? module : null, r.getString("result"));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("python3 has exited", e);
        } finally {
            pending.remove(id);
        }
    }

    private void read(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject msg = new JSONObject(line);
                if (msg.has("op")) {
                    // Calls from Python into Java run here on pool threads, whereas in real
                    // Chaquopy they run on the calling Python thread.
                    pool.execute(() -> callback(msg));
                } else {
                    CompletableFuture<JSONObject> f = pending.remove(msg.getLong("id"));
                    if (f != null) f.complete(msg);
                }
            }
        } catch (Exception ignored) {
            // a broken stream ends the child like EOF does
        }
        dead = true;
        pending.values().forEach(f -> f.completeExceptionally(new IllegalStateException("python3 has exited")));
    }

    /** Python calls a public method of an object it was handed. */
    private void callback(JSONObject msg) {
        try {
            JSONObject reply = new JSONObject().put("id", msg.getLong("id"));
            try {
                Object target = handles.get(msg.getLong("h"));
                String name = msg.getString("m");
                JSONArray list = msg.getJSONArray("args");
                Method method = null;
                for (Method m : target.getClass().getMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == list.length()) method = m;
                }
                if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
                Object[] args = new Object[list.length()];
                for (int i = 0; i < args.length; i++) args[i] = decode(list.get(i), method.getParameterTypes()[i]);
                method.trySetAccessible();
                reply.put("result", encode(method.invoke(target, args)));
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                reply.put("error", cause.getClass().getName() + ": " + cause.getMessage());
            }
            send(reply);
        } catch (Exception ignored) {
            // the child is gone; nobody waits for this reply
        }
    }

    private Object encode(Object o) throws JSONException {
        if (o == null) return JSONObject.NULL;
        if (o instanceof String || o instanceof Number || o instanceof Boolean) return o;
        long h = ids.incrementAndGet();
        handles.put(h, o);
        return new JSONObject().put("$h", h);
    }

    private Object decode(Object v, Class<?> type) throws JSONException {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject && ((JSONObject) v).has("$h")) return handles.get(((JSONObject) v).getLong("$h"));
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        return v;
    }

    private void send(JSONObject msg) throws java.io.IOException {
        synchronized (out) {
            out.write(msg.toString());
            out.write('\n');
            out.flush();
        }
    }
}
