#!/usr/bin/env python3
"""Stand-in for the app's servers (local development and tests only).

The app calls fixed HTTPS hosts (warehouse.example, warehouse-api.example, inventory.example,
depot-app.example, stock-api.example, stats.example, api.example); a JVM hosts file points them
at 127.0.0.1 and this one process answers for all of them, from one in-memory sqlite store.

Routing: the last path segment without ".php" names a module handlers/<name>.py, whatever the
host (/api/settings_api.php -> handlers/settings_api.py). The module defines handle(req) and
returns a dict/list (200 JSON), (status, dict_or_list) (JSON), or (status, bytes, content_type).

Store: seed/*.sql run in sorted order at start; changes made by requests last while it runs.
Environment: STUB_HOST (default 127.0.0.1), STUB_PORT (default 443), STUB_CERT / STUB_KEY (default .run/cert.pem, .run/key.pem).
Python 3 standard library only.
"""
import importlib
import json
import os
import re
import sqlite3
import ssl
import sys
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, "handlers"))  # handlers can "import common"

LOCK = threading.RLock()  # serialises every handler call (re-entrant: handlers may take it too)
_modules = {}


def log(msg):
    sys.stderr.write(msg + "\n")
    sys.stderr.flush()


def build_db():
    db = sqlite3.connect(":memory:", check_same_thread=False)
    db.row_factory = sqlite3.Row
    seed_dir = os.path.join(HERE, "seed")
    for name in sorted(os.listdir(seed_dir)):
        if name.endswith(".sql"):
            with open(os.path.join(seed_dir, name), encoding="utf-8") as f:
                try:
                    db.executescript(f.read())
                except sqlite3.Error as e:
                    sys.exit("seed/%s: %s" % (name, e))
            log("seeded %s" % name)
    db.commit()
    return db


class Upload:
    def __init__(self, filename, content_type, data):
        self.filename, self.content_type, self.data = filename, content_type, data

    def __repr__(self):
        return "Upload(%r, %r, %d bytes)" % (self.filename, self.content_type, len(self.data))


def parse_multipart(raw, ctype):
    """Returns (fields, files) from a multipart/form-data body."""
    fields, files = {}, {}
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        return fields, files
    delim = b"--" + m.group(1).encode("latin-1")
    for part in raw.split(delim)[1:]:
        if part.startswith(b"--"):
            break  # closing delimiter
        part = part[2:] if part.startswith(b"\r\n") else part.lstrip(b"\n")
        head, sep, body = part.partition(b"\r\n\r\n")
        if not sep:
            head, sep, body = part.partition(b"\n\n")
        if body.endswith(b"\r\n"):
            body = body[:-2]
        elif body.endswith(b"\n"):
            body = body[:-1]
        hdrs = {}
        for line in head.decode("utf-8", "replace").splitlines():
            k, _, v = line.partition(":")
            hdrs[k.strip().lower()] = v.strip()
        disp = hdrs.get("content-disposition", "")
        name = re.search(r'(?:^|;)\s*name="([^"]*)"', disp)
        fname = re.search(r'filename="([^"]*)"', disp)
        if not name:
            continue
        if fname is not None:
            files[name.group(1)] = Upload(fname.group(1), hdrs.get("content-type", "application/octet-stream"), body)
        else:
            fields[name.group(1)] = body.decode("utf-8", "replace")
    return fields, files


class Request:
    """What a handler gets: method, path, headers, query, raw, json, form, files, db, lock."""

    def __init__(self, method, path, headers, query, raw, db, lock):
        self.method, self.path, self.headers, self.query, self.raw = method, path, headers, query, raw
        self.db, self.lock = db, lock
        self.json, self.form, self.files = None, {}, {}
        ctype = headers.get("content-type", "")
        low = ctype.lower()
        if low.startswith("multipart/form-data"):
            self.form, self.files = parse_multipart(raw, ctype)
        elif low.startswith("application/x-www-form-urlencoded"):
            self.form = first_values(raw.decode("utf-8", "replace"))
        elif raw.strip():
            try:
                self.json = json.loads(raw.decode("utf-8"))
            except ValueError:
                pass

    def __repr__(self):
        return "Request(%s %s)" % (self.method, self.path)


def first_values(qs):
    return {k: v[0] for k, v in parse_qs(qs, keep_blank_values=True).items()}


def load_handler(name):
    if not re.fullmatch(r"[A-Za-z][A-Za-z0-9_]*", name) or name == "common":
        return None
    if name not in _modules:
        if not os.path.isfile(os.path.join(HERE, "handlers", name + ".py")):
            return None
        _modules[name] = importlib.import_module(name)
    return _modules[name]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    db = None

    def log_message(self, fmt, *args):
        pass  # one line per request is written by answer()

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def dispatch(self):
        url = urlsplit(self.path)
        raw = self.read_body()
        name = url.path.rstrip("/").rsplit("/", 1)[-1]
        if name.endswith(".php"):
            name = name[:-4]
        try:
            mod = load_handler(name)
        except Exception as e:
            traceback.print_exc()
            return self.answer(500, {"success": False, "message": "handler %s: %s" % (name, e)})
        if mod is None:
            return self.answer(404, {"success": False, "message": "Bilinmeyen adres: %s" % url.path})
        headers = {k.lower(): v for k, v in self.headers.items()}
        with LOCK:
            try:
                req = Request(self.command, url.path, headers, first_values(url.query), raw, self.db, LOCK)
                result = mod.handle(req)
                self.db.commit()
            except Exception as e:
                self.db.rollback()
                log("ERROR %s %s: %s" % (self.command, self.path, e))
                traceback.print_exc()
                return self.answer(500, {"success": False, "message": "Sunucu hatası: %s" % e})
        if isinstance(result, tuple) and len(result) == 3:
            status, body, ctype = result
            return self.answer(status, body if isinstance(body, bytes) else str(body).encode("utf-8"), ctype)
        if isinstance(result, tuple):
            return self.answer(result[0], result[1])
        return self.answer(200, result)

    def answer(self, status, body, ctype=None):
        if ctype is None:
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
            ctype = "application/json; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)
        log("%s %s %s %d" % (self.command, self.headers.get("Host", "-"), self.path, status))

    do_GET = do_POST = do_PUT = do_DELETE = dispatch


class TLSServer(ThreadingHTTPServer):
    daemon_threads = True
    ctx = None

    def get_request(self):
        sock, addr = self.socket.accept()
        # handshake happens in the request thread, on first read
        return self.ctx.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr

    def handle_error(self, request, client_address):
        e = sys.exc_info()[1]
        log("connection %s: %s: %s" % (client_address[0], type(e).__name__, e))


def main():
    port = int(os.environ.get("STUB_PORT", "443"))
    run = os.path.join(HERE, ".run")
    cert = os.environ.get("STUB_CERT", os.path.join(run, "cert.pem"))
    key = os.environ.get("STUB_KEY", os.path.join(run, "key.pem"))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    Handler.db = build_db()
    TLSServer.ctx = ctx
    host = os.environ.get("STUB_HOST", "127.0.0.1")
    server = TLSServer((host, port), Handler)
    log("stand-in server on https://%s:%d (pid %d)" % (host, port, os.getpid()))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
