"""Python side of the Chaquopy stand-in (see Python.java): JSON lines on the real stdin/stdout.

argv[1] is the app's Python folder. Stray output goes to stderr, and stdin reads /dev/null, so
neither disturbs the protocol. Each call from Java runs in its own thread, so it may call back
into Java (and wait) while other calls go on; EOF from Java ends the process.
"""
import importlib
import io
import itertools
import json
import os
import sys
import threading
import traceback

_in = io.TextIOWrapper(os.fdopen(os.dup(0), "rb"), encoding="utf-8")
_out = io.TextIOWrapper(os.fdopen(os.dup(1), "wb"), encoding="utf-8")
os.dup2(2, 1)
os.dup2(os.open(os.devnull, os.O_RDONLY), 0)
sys.path.insert(0, sys.argv[1])

_lock = threading.Lock()
_ids = itertools.count(1)
_pending = {}


class JavaObject:
    """A Java object handed to Python; any attribute is a method called in Java."""

    def __init__(self, handle):
        self._h = handle

    def __getattr__(self, name):
        if name.startswith("__"):
            raise AttributeError(name)
        return lambda *args: _jcall(self._h, name, args)


def _send(msg):
    with _lock:
        _out.write(json.dumps(msg) + "\n")
        _out.flush()


def _enc(v):
    if v is None or isinstance(v, (str, int, float, bool)):
        return v
    if isinstance(v, JavaObject):
        return {"$h": v._h}
    return str(v)


def _dec(v):
    return JavaObject(v["$h"]) if isinstance(v, dict) and "$h" in v else v


def _jcall(handle, name, args):
    i = next(_ids)
    slot = _pending[i] = [threading.Event(), None]
    _send({"op": "jcall", "id": i, "h": handle, "m": name, "args": [_enc(a) for a in args]})
    slot[0].wait()
    reply = _pending.pop(i)[1]
    if "error" in reply:
        raise RuntimeError(reply["error"])
    return _dec(reply.get("result"))


def _serve(msg):
    try:
        result = importlib.import_module(msg["module"])
        if msg["name"] is not None:
            result = getattr(result, msg["name"])(*[_dec(a) for a in msg["args"]])
        _send({"id": msg["id"], "result": str(result)})
    except BaseException as e:
        traceback.print_exc()
        _send({"id": msg["id"], "error": "%s: %s" % (type(e).__name__, e)})


for line in _in:
    msg = json.loads(line)
    if "op" in msg:
        threading.Thread(target=_serve, args=(msg,), daemon=True).start()
    else:
        slot = _pending[msg["id"]]
        slot[1] = msg
        slot[0].set()
os._exit(0)
