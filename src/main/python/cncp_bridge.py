"""Python side of the plugin engine (PythonPluginTransport.kt calls it through Chaquopy).

A plugin's entry script (e.g. main.py) runs as __main__ in its own thread: it reads the host's
JSON lines (PluginProtocol.kt) from sys.stdin and answers with one JSON object a line on sys.stdout
(print(json.dumps(reply), flush=True)). These streams belong to that plugin and the threads it starts.
When the script ends the host is told why: "" when it ended normally, else the error or exit code.
"""
import json
import os
import platform
import runpy
import sys
import threading
import traceback


class _PluginIn:
    def __init__(self, host):
        self.host = host

    def readline(self, size=-1):
        line = self.host.readLine()
        return "" if line is None else str(line) + "\n"

    def __iter__(self):
        return self

    def __next__(self):
        line = self.readline()
        if not line:
            raise StopIteration
        return line


class _PluginOut:
    """Each thread's text becomes lines of its own, so print() from several threads never mixes."""

    def __init__(self, host):
        self.host = host
        self.bufs = {}
        self.lock = threading.Lock()

    def write(self, text):
        with self.lock:
            key = threading.get_ident()
            *lines, self.bufs[key] = (self.bufs.get(key, "") + text).split("\n")
            for line in lines:
                self.host.writeLine(line)
        return len(text)

    def flush(self):
        pass

    def finish(self):
        with self.lock:
            for rest in self.bufs.values():
                if rest:
                    self.host.writeLine(rest)
            self.bufs.clear()


class _Route:
    """sys.stdin / sys.stdout: the current plugin's stream, else the one that was there before."""

    def __init__(self, index, fallback):
        self.index = index
        self.fallback = fallback

    def _target(self):
        io = getattr(threading.current_thread(), "_cncp_io", None)
        return io[self.index] if io else self.fallback

    def __getattr__(self, name):
        return getattr(self._target(), name)

    def __iter__(self):
        return iter(self._target())


sys.stdin = _Route(0, sys.stdin)
sys.stdout = _Route(1, sys.stdout)

_thread_init = threading.Thread.__init__


def _inherit_io(self, *args, **kwargs):
    _thread_init(self, *args, **kwargs)
    self._cncp_io = getattr(threading.current_thread(), "_cncp_io", None)


threading.Thread.__init__ = _inherit_io


def python_info():
    return json.dumps({"implementation": platform.python_implementation(), "python": platform.python_version()})


def start_plugin(host, plugin_dir, entry):
    threading.Thread(target=_run, args=(host, plugin_dir, entry), name="plugin:" + entry, daemon=True).start()


def _run(host, plugin_dir, entry):
    out = _PluginOut(host)
    threading.current_thread()._cncp_io = (_PluginIn(host), out)
    reason = ""
    try:
        if plugin_dir not in sys.path:
            sys.path.insert(0, plugin_dir)
        runpy.run_path(os.path.join(plugin_dir, entry), run_name="__main__")
    except SystemExit as e:
        if e.code not in (None, 0):
            reason = e.code if isinstance(e.code, str) else "插件退出，退出码 %s" % e.code
    except BaseException:
        reason = traceback.format_exc()
    try:
        out.finish()
    finally:
        host.closedByPlugin(reason)
