#!/usr/bin/env python3
"""Stand-in for the "Recorder" box (depth camera + HTTP API on its own WiFi) used by ai.vallera.hub.
Start: python3 stubs/recorder.py [--port 8791]   -> serves http://127.0.0.1:8791/ (point the app's recorder URL there).
Standard library only. State (captures, replays, settings, HDMI) lives in memory; files go to a temp dir removed on exit.
"""
import argparse, atexit, collections, datetime, itertools, json, os, shutil, signal, sys, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SAMPLE = os.path.join(HERE, "sample.mp4")
DISK = 32 * 1024**3  # simulated card size; freeBytes = DISK - stored bytes
FRAMES = {k: [open(os.path.join(HERE, "frames", f"{k}-{i}.jpg"), "rb").read() for i in (1, 2, 3)]
          for k in ("color", "depth")}
# key -> (type, minimum); bool keys have no minimum
SETTING_TYPES = {"auto_exposure": (bool, None), "laser_power": (float, 0), "max_depth_m": (float, 0.1),
                 "stream_decimation": (int, 1), "record_decimation": (int, 1), "record_point_fps": (int, 0),
                 "stream_fps": (int, 1), "hdmi": (bool, None)}


class Fail(Exception):
    def __init__(self, code, msg):
        super().__init__(msg); self.code = code


class State:
    def __init__(self):
        self.lock = threading.Lock()
        self.dir = tempfile.mkdtemp(prefix="recorder-stub-")
        atexit.register(shutil.rmtree, self.dir, True)
        self.counter = itertools.count(1)
        self.recording = None  # dict with title/event/robotA/robotB plus private _t0, _at
        self.captures = []     # newest first
        self.replays = {}      # id -> metadata dict incl. bytes
        self.hdmi_mode, self.hdmi_replay = "live", None
        self.settings = {"auto_exposure": True, "laser_power": 150.0, "max_depth_m": 6.0, "stream_decimation": 2,
                         "record_decimation": 1, "record_point_fps": 5, "stream_fps": 15, "hdmi": True}
        self.served = {k: collections.deque(maxlen=240) for k in FRAMES}  # timestamps of frames sent

    def used(self):
        return sum(c["videoBytes"] + c["depthBytes"] for c in self.captures) + sum(r["bytes"] for r in self.replays.values())

    def fps(self):
        now, rates = time.monotonic(), []
        for dq in self.served.values():
            recent = [t for t in list(dq) if now - t <= 2.0]
            if len(recent) > 1:
                rates.append((len(recent) - 1) / max(recent[-1] - recent[0], 1e-3))
        return round(max(rates), 1) if rates else float(self.settings["stream_fps"])

    def rec_view(self):
        r = self.recording
        if r is None:
            return None
        return {k: r[k] for k in ("title", "event", "robotA", "robotB")} | {"seconds": round(time.monotonic() - r["_t0"], 1)}

    def status(self):
        with self.lock:
            return {"name": "Recorder (stub)",
                    "camera": {"connected": True, "model": "Stub depth camera", "usb": "3.2",
                               "profile": {"width": 848, "height": 480, "fps": 30}, "fps": self.fps(), "error": None},
                    "recording": self.rec_view(),
                    "hdmi": {"connected": self.settings["hdmi"], "mode": self.hdmi_mode, "replay": self.hdmi_replay},
                    "storage": {"freeBytes": DISK - self.used(), "captures": len(self.captures)},
                    "network": {"ssid": "VALLERA", "ip": "127.0.0.1"}}

    def new_id(self):
        return datetime.datetime.now().strftime("%Y%m%d-%H%M%S") + f"-{next(self.counter)}"

    def start(self, body):
        fields = {k: body.get(k, "") for k in ("title", "event", "robotA", "robotB")}
        if not all(isinstance(v, str) for v in fields.values()):
            raise Fail(400, "Los campos deben ser texto.")
        fields = {k: v.strip() for k, v in fields.items()}
        if not fields["title"]:
            raise Fail(400, "Falta el título de la grabación.")
        with self.lock:
            if self.recording is not None:
                raise Fail(409, "Ya se está grabando.")
            self.recording = fields | {"_t0": time.monotonic(), "_at": datetime.datetime.now().isoformat(timespec="seconds")}
            return self.rec_view()

    def stop(self):
        with self.lock:
            r = self.recording
            if r is None:
                raise Fail(409, "No hay ninguna grabación en marcha.")
            self.recording = None
            cid = self.new_id()
            path = os.path.join(self.dir, cid + ".mp4")
            shutil.copyfile(SAMPLE, path)
            dur = round(max(time.monotonic() - r["_t0"], 2.0), 1)
            depth = sum(map(len, FRAMES["depth"])) * int(dur) * self.settings["record_point_fps"] // 3
            cap = {"id": cid, **{k: r[k] for k in ("title", "event", "robotA", "robotB")}, "recordedAt": r["_at"],
                   "durationSeconds": dur, "videoBytes": os.path.getsize(path), "depthBytes": depth}
            self.captures.insert(0, cap)
            return cap

    def find(self, cid):
        for c in self.captures:
            if c["id"] == cid:
                return c
        raise Fail(404, "No existe esa captura.")

    def delete(self, cid):
        with self.lock:
            c = self.find(cid)
            self.captures.remove(c)
            try: os.remove(os.path.join(self.dir, cid + ".mp4"))
            except OSError: pass
            return {"id": cid}

    def put_settings(self, body):
        with self.lock:
            for k, v in body.items():
                if k not in SETTING_TYPES:
                    raise Fail(400, f"Ajuste desconocido: {k}.")
                t, lo = SETTING_TYPES[k]
                ok = isinstance(v, bool) if t is bool else (isinstance(v, (int, float) if t is float else int)
                                                            and not isinstance(v, bool))
                if not ok:
                    raise Fail(400, f"Valor no válido para {k}.")
                if lo is not None and v < lo:
                    raise Fail(400, f"{k} debe ser al menos {lo}.")
            self.settings.update({k: (float(v) if SETTING_TYPES[k][0] is float else v) for k, v in body.items()})
            return dict(self.settings)

    def add_replay(self, q, data):
        if not data:
            raise Fail(400, "El vídeo está vacío.")
        if data[4:8] != b"ftyp":
            raise Fail(400, "El archivo no parece un MP4.")
        meta = {k: q.get(k, [""])[0] for k in ("id", "title", "event", "robotA", "robotB", "date", "duration")}
        with self.lock:
            rid = meta["id"] or self.new_id()
            safe = "".join(ch if ch.isalnum() or ch in "-_." else "_" for ch in rid)
            with open(os.path.join(self.dir, "replay-" + safe + ".mp4"), "wb") as f:
                f.write(data)
            self.replays[rid] = meta | {"id": rid, "bytes": len(data)}
            return {"id": rid}

    def hdmi(self, mode, rid=None):
        with self.lock:
            if mode == "replay" and rid not in self.replays:
                raise Fail(404, "No existe ese replay en el Recorder.")
            self.hdmi_mode, self.hdmi_replay = mode, rid
            return {"mode": mode, "replay": rid}


S = State()


class Handler(BaseHTTPRequestHandler):
    server_version = "RecorderStub/1"

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f"{time.strftime('%H:%M:%S')} {self.command} {self.path} {code}\n")

    def log_message(self, fmt, *args):
        pass  # only the one line per request above

    def reply(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else (json.dumps(body, ensure_ascii=False).encode()
                                                     if ctype == "application/json" else str(body).encode())
        self.send_response(code)
        self.send_header("Content-Type", ctype + ("; charset=utf-8" if not ctype.startswith("video") else ""))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                out += self.rfile.read(n); self.rfile.readline()
                if n == 0:
                    return out
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json_body(self):
        raw = self.body()
        try:
            obj = json.loads(raw or b"{}")
        except ValueError:
            raise Fail(400, "El cuerpo no es JSON válido.")
        if not isinstance(obj, dict):
            raise Fail(400, "Se esperaba un objeto JSON.")
        return obj

    def dispatch(self):
        u = urlsplit(self.path)
        p = [unquote(s) for s in u.path.strip("/").split("/") if s]
        m = self.command
        try:
            if m == "GET" and p == ["status"]:
                return self.reply(200, S.status())
            if m == "GET" and p == ["captures"]:
                with S.lock: return self.reply(200, list(S.captures))
            if m == "POST" and p == ["recordings", "start"]:
                return self.reply(200, S.start(self.json_body()))
            if m == "POST" and p == ["recordings", "stop"]:
                self.json_body(); return self.reply(200, S.stop())
            if m == "DELETE" and len(p) == 2 and p[0] == "captures":
                return self.reply(200, S.delete(p[1]))
            if m == "GET" and len(p) == 3 and p[0] == "captures" and p[2] == "video.mp4":
                return self.video(p[1])
            if p == ["settings"] and m in ("GET", "POST"):
                if m == "GET":
                    with S.lock: return self.reply(200, dict(S.settings))
                return self.reply(200, S.put_settings(self.json_body()))
            if m == "POST" and p == ["replays"]:
                return self.reply(200, S.add_replay(parse_qs(u.query), self.body()))
            if m == "POST" and p == ["hdmi", "replay"]:
                rid = self.json_body().get("id")
                if not isinstance(rid, str) or not rid:
                    raise Fail(400, "Falta el id del replay.")
                return self.reply(200, S.hdmi("replay", rid))
            if m == "POST" and p == ["hdmi", "live"]:
                self.json_body(); return self.reply(200, S.hdmi("live"))
            if m == "GET" and len(p) == 2 and p[0] == "stream":
                if p[1] not in FRAMES:
                    raise Fail(404, "No existe ese stream.")
                return self.stream(p[1])
            raise Fail(404, "Ruta desconocida.")
        except Fail as e:
            self.reply(e.code, str(e), "text/plain")
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError):
            pass

    do_GET = do_POST = do_DELETE = dispatch

    def video(self, cid):
        with S.lock:
            S.find(cid)
            f = open(os.path.join(S.dir, cid + ".mp4"), "rb")
        with f:
            self.send_response(200)
            self.send_header("Content-Type", "video/mp4")
            self.send_header("Content-Length", str(os.fstat(f.fileno()).st_size))
            self.end_headers()
            shutil.copyfileobj(f, self.wfile, 64 * 1024)

    def stream(self, kind):
        self.send_response(200)
        self.send_header("Content-Type", "multipart/x-mixed-replace; boundary=frame")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        frames = FRAMES[kind]
        for i in itertools.count():
            jpg = frames[i % len(frames)]
            self.wfile.write(b"--frame\r\nContent-Type: image/jpeg\r\nContent-Length: %d\r\n\r\n" % len(jpg) + jpg + b"\r\n")
            self.wfile.flush()
            S.served[kind].append(time.monotonic())
            time.sleep(1.0 / S.settings["stream_fps"])


def main():
    ap = argparse.ArgumentParser(description="Recorder stand-in")
    ap.add_argument("--port", type=int, default=8791)
    port = ap.parse_args().port
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # so atexit cleans the temp dir
    sys.stderr.write(f"Recorder stub on http://127.0.0.1:{port}/ (files in {S.dir})\n")
    try:
        srv.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
