#!/usr/bin/env python3
"""Local stand-in for the Vallera Hub cloud: Cognito Identity (sign-in), the board's HTTP API
behind API Gateway (SigV4, service "execute-api") and S3 (SigV4, service "s3"), all on one
plain-HTTP port. Standard library only; state lives in memory (object bytes in a temp dir).

    python3 stubs/cloud.py [--port 8790] [--code CODE --role ROLE [--uses N]]
    e.g. python3 stubs/cloud.py --code VALLERA-ROOT --role root

Point the app at it with assets/seed/cloud.json:
    {"region":"ap-southeast-1","bucket":"vallera-hub","identityPoolId":"ap-southeast-1:pool",
     "apiURL":"http://127.0.0.1:8790","endpoint":"http://127.0.0.1:8790"}

Cognito: POST / with X-Amz-Target AWSCognitoIdentityService.GetId / .GetCredentialsForIdentity.
API:     POST /<name> with a JSON object of strings, SigV4-signed ("execute-api").
S3:      PUT /users/<identity>/<key> (owner only), GET /public/<key> (any identity), both
         SigV4-signed ("s3"); GET /users/... only through the expiring links that /captures hands
         out (?expires=<epoch>&token=<hmac>). Errors are JSON {"error": "<mensaje>"}.
One line per request is logged to stderr: method, path, status, caller.
"""
import argparse, hashlib, hmac, json, os, re, secrets, shutil, signal, sys, tempfile, threading, time
import traceback, unicodedata, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote

ROLES = ["user", "warrior", "admin", "root"]
KEY_LIFE = 3600          # seconds a set of Cognito keys stays valid
LINK_LIFE = 3600         # seconds a capture link stays valid
SKEW = 900               # accepted clock difference for x-amz-date
AUTH_RE = re.compile(r"AWS4-HMAC-SHA256\s+Credential=([^/\s]+)/(\d{8})/([^/\s]+)/([^/\s]+)/aws4_request,"
                     r"\s*SignedHeaders=([a-z0-9;-]+),\s*Signature=([0-9a-f]{64})$")

class Fail(Exception):
    """An error reply: {"error": msg}, or Cognito's {"__type", "message"} when kind is set."""
    def __init__(self, status, msg, kind=None):
        super().__init__(msg); self.status, self.msg, self.kind = status, msg, kind

def level(role): return ROLES.index(role) if role in ROLES else 0
def sha(data): return hashlib.sha256(data).hexdigest()
def iso(t=None, spec="seconds"):
    return datetime.fromtimestamp(t or time.time(), timezone.utc).isoformat(timespec=spec).replace("+00:00", "Z")
def encode_key(key): return "/" + "/".join(quote(s, safe="-_.~") for s in key.split("/"))

def json_object(raw):
    try:
        body = json.loads(raw or b"{}")
    except ValueError:
        return None
    return body if isinstance(body, dict) else None

def robot_key(s):
    """Same as the app's robotKey: NFD, no marks, lowercase, runs of non [a-z0-9] -> one space."""
    s = "".join(c for c in unicodedata.normalize("NFD", s) if not unicodedata.category(c).startswith("M"))
    return re.sub(r"[^a-z0-9]+", " ", s.lower()).strip()

def sigv4(secret, method, uri, query, headers, signed, payload, amz_date, scope):
    """SigV4 signature; headers maps each signed (lowercase) name to its raw value."""
    cq = "&".join(sorted(query.split("&"))) if query else ""
    ch = "".join(f"{n}:{' '.join(headers[n].split())}\n" for n in signed.split(";"))
    creq = "\n".join([method, uri, cq, ch, signed, payload])
    sts = "\n".join(["AWS4-HMAC-SHA256", amz_date, scope, sha(creq.encode())])
    k = ("AWS4" + secret).encode()
    for part in scope.split("/"):
        k = hmac.new(k, part.encode(), hashlib.sha256).digest()
    return hmac.new(k, sts.encode(), hashlib.sha256).hexdigest()

class State:
    def __init__(self, code, role, uses):
        self.lock = threading.RLock()
        self.dir = tempfile.mkdtemp(prefix="vallera-cloud-")
        self.ids, self.keys, self.objects = {}, {}, {}      # identity -> record, AK -> creds, key -> blob
        self.grants, self.reports, self.rosters = {}, [], {}
        self.bets, self.winners, self.payouts, self.reported = {}, {}, {}, set()
        self.link_secret, self.last = secrets.token_bytes(32), 0.0
        if code:
            self.grants[code.upper()] = dict(code=code.upper(), role=role, name="Código de arranque", note="",
                                             issuerName="arranque", issuer="", uses=uses, redeemed=[],
                                             revoked=False, exp=time.time() + 365 * 86400)

    def stamp(self):
        """A strictly increasing ISO time, used wherever a value must change with each edit."""
        with self.lock:
            self.last = max(time.time(), self.last + 1e-6)
            return iso(self.last, "microseconds")

    # ── objects ──
    def store(self, key, path, size, ctype):
        with self.lock:
            self.delete(key)
            self.objects[key] = dict(path=path, size=size, type=ctype, modified=self.stamp())

    def put_bytes(self, key, data, ctype):
        fd, path = tempfile.mkstemp(dir=self.dir)
        with os.fdopen(fd, "wb") as f:
            f.write(data)
        self.store(key, path, len(data), ctype)

    def copy(self, src, dst):
        o = self.objects[src]
        fd, path = tempfile.mkstemp(dir=self.dir); os.close(fd)
        shutil.copyfile(o["path"], path)
        self.store(dst, path, o["size"], o["type"])

    def delete(self, key):
        o = self.objects.pop(key, None)
        if o:
            os.remove(o["path"])

    # ── identities and keys ──
    def new_identity(self, region):
        i = f"{region}:{uuid.uuid4()}"
        name = "Usuario " + i.split(":")[1][:4]
        self.ids[i] = dict(role="user", points=1000, since=iso(), updated=self.stamp(), robot_src=None,
                           profile=dict(name=name, email="", robot="", details="", comments=""))
        return i

    def issue_keys(self, i):
        now = time.time()
        self.keys = {k: v for k, v in self.keys.items() if v["exp"] > now}
        ak = "ASIA" + "".join(secrets.choice("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567") for _ in range(16))
        c = dict(identity=i, secret=secrets.token_urlsafe(30), token=secrets.token_urlsafe(96), exp=int(now) + KEY_LIFE)
        self.keys[ak] = c
        return {"AccessKeyId": ak, "SecretKey": c["secret"], "SessionToken": c["token"], "Expiration": c["exp"]}

    def forget(self, i):
        """Drop an identity: record, keys, files, published photo, and its stakes in open pools."""
        del self.ids[i]
        self.keys = {k: v for k, v in self.keys.items() if v["identity"] != i}
        for key in [k for k in self.objects if k.startswith(f"users/{i}/") or k == f"public/warriors/{i}.jpg"]:
            self.delete(key)
        for ev, rows in self.bets.items():
            if ev not in self.winners:
                rows[:] = [b for b in rows if b["id"] != i]
        self.reported = {x for x in self.reported if x[1] != i}

    def verify(self, h, service, body_hash):
        """Checks the SigV4 signature of request h; returns the signing identity or raises 403."""
        m = AUTH_RE.match(h.headers.get("Authorization", "").strip())
        if not m: raise Fail(403, "Petición sin firma válida.")
        ak, day, region, svc, signed, sig = m.groups()
        with self.lock:
            c = self.keys.get(ak)
        if not c or c["identity"] not in self.ids: raise Fail(403, "Credenciales desconocidas.")
        if c["exp"] < time.time(): raise Fail(403, "Credenciales caducadas.")
        if not hmac.compare_digest(h.headers.get("x-amz-security-token", ""), c["token"]):
            raise Fail(403, "Token de sesión no válido.")
        if svc != service or region != c["identity"].split(":")[0]:
            raise Fail(403, f"Firma para otro servicio o región ({svc}, {region}).")
        amz = h.headers.get("x-amz-date", "")
        try:
            t = datetime.strptime(amz, "%Y%m%dT%H%M%SZ").replace(tzinfo=timezone.utc).timestamp()
        except ValueError:
            raise Fail(403, "Falta x-amz-date.")
        if amz[:8] != day or abs(t - time.time()) > SKEW:
            raise Fail(403, "La hora de la firma no cuadra con la del servidor.")
        names = signed.split(";")
        if "host" not in names or "x-amz-date" not in names:
            raise Fail(403, "La firma debe cubrir host y x-amz-date.")
        payload = h.headers.get("x-amz-content-sha256", "")
        if payload == "UNSIGNED-PAYLOAD":
            if service != "s3": raise Fail(403, "UNSIGNED-PAYLOAD sólo vale para S3.")
        elif not re.fullmatch(r"[0-9a-f]{64}", payload) or (body_hash is not None and payload != body_hash):
            raise Fail(403, "El cuerpo no cuadra con x-amz-content-sha256.")
        headers = {}
        for n in names:
            vals = h.headers.get_all(n)
            if vals is None: raise Fail(403, f"Falta la cabecera firmada {n}.")
            headers[n] = ",".join(" ".join(v.split()) for v in vals)
        path, _, query = h.path.partition("?")
        want = sigv4(c["secret"], h.command, path, query, headers, signed, payload, amz,
                     f"{day}/{region}/{svc}/aws4_request")
        if not hmac.compare_digest(want, sig): raise Fail(403, "Firma no válida.")
        return c["identity"]

    # ── capture links ──
    def link_token(self, key, exp):
        return hmac.new(self.link_secret, f"GET\n{key}\n{exp}".encode(), hashlib.sha256).hexdigest()

    def link(self, host, key):
        exp = int(time.time()) + LINK_LIFE
        return f"http://{host}{encode_key(key)}?expires={exp}&token={self.link_token(key, exp)}"

    def captures(self, host=None):
        groups = {}
        for key, o in self.objects.items():
            p = key.split("/")
            if len(p) == 7 and p[0] == "users" and p[2] == "captures" and p[1] in self.ids:
                groups.setdefault(tuple(p[1:6]), {})[p[6]] = (key, o)
        out = []
        for (owner, _, ev, day, bout), files in groups.items():
            if "video.mp4" not in files: continue
            meta = {}
            if "meta.json" in files:
                try:
                    with open(files["meta.json"][1]["path"], "rb") as f:
                        meta = json.load(f)
                except ValueError:
                    pass
            c = dict(id=bout, owner=owner, ownerName=self.ids[owner]["profile"]["name"], event=ev, date=day,
                     prefix=f"captures/{ev}/{day}/{bout}", videoBytes=files["video.mp4"][1]["size"],
                     bytes=sum(o["size"] for _, o in files.values()), depth=None,
                     meta=meta if isinstance(meta, dict) else {},
                     modified=max(o["modified"] for _, o in files.values())[:19] + "Z")
            if host:
                c["video"] = self.link(host, files["video.mp4"][0])
                if "poster.jpg" in files:
                    c["poster"] = self.link(host, files["poster.jpg"][0])
            out.append(c)
        return sorted(out, key=lambda c: c["modified"], reverse=True)

    # ── bets ──
    def bets_view(self, ev, me):
        rows = self.bets.get(ev, [])
        names, rank, mine = {}, {}, {}
        for b in rows:
            names.setdefault(b["key"], b["robot"])
            rank[b["key"]] = rank.get(b["key"], 0) + b["points"]
            if b["id"] == me:
                mine[b["key"]] = mine.get(b["key"], 0) + b["points"]
        rows_of = lambda d: [{"robot": names[k], "points": v} for k, v in sorted(d.items(), key=lambda kv: -kv[1])]
        out = {"event": ev, "pool": sum(rank.values()), "bettors": len({b["id"] for b in rows}),
               "ranking": rows_of(rank), "mine": rows_of(mine), "winner": self.winners.get(ev),
               "balance": self.ids[me]["points"]}
        if ev in self.winners and (ev, me) not in self.reported:
            out["payout"] = self.payouts[ev].get(me, 0)
            self.reported.add((ev, me))
        return out

    def settle(self, ev, robot):
        old = self.winners.get(ev)
        if old is not None and robot_key(old) == robot_key(robot):
            self.winners[ev] = robot
        else:
            for i, amount in self.payouts.get(ev, {}).items():   # take back the previous payouts
                if i in self.ids:
                    self.ids[i]["points"] -= amount
            rows = self.bets.get(ev, [])
            pool, stakes = sum(b["points"] for b in rows), {}
            for b in rows:
                if b["key"] == robot_key(robot):
                    stakes[b["id"]] = stakes.get(b["id"], 0) + b["points"]
            total = sum(stakes.values())
            pay = {i: pool * s // total for i, s in stakes.items()}
            for i, amount in pay.items():
                if i in self.ids:
                    self.ids[i]["points"] += amount
            self.winners[ev], self.payouts[ev] = robot, pay
            self.reported = {x for x in self.reported if x[0] != ev}
        pay = self.payouts[ev]
        return {"ok": True, "event": ev, "winner": robot, "pool": sum(b["points"] for b in self.bets.get(ev, [])),
                "paid": sum(pay.values()), "winners": len(pay)}

# ── API: each route takes (state, caller identity, body of strings, handler) and returns a JSON object ──
ROUTES = {}

def route(path, org=False):
    def add(fn):
        ROUTES[path] = (fn, org)
        return fn
    return add

def me_json(S, i):
    r = S.ids[i]
    return {"identity": i, "role": r["role"], "name": r["profile"]["name"], "profile": dict(r["profile"])}

def need(body, *names):
    for n in names:
        if not body.get(n, "").strip(): raise Fail(400, f"Falta «{n}».")
    return [body[n].strip() for n in names]

def target(S, i):
    if i not in S.ids: raise Fail(404, "Identidad desconocida.")
    return S.ids[i]

def slug_of(body):
    ev, = need(body, "event")
    if "/" in ev: raise Fail(400, "Evento no válido.")
    return ev

def own_photo(S, me, key):
    if not key.startswith(f"users/{me}/") or key not in S.objects:
        raise Fail(400, "No encuentro esa foto; súbela otra vez.")
    return key

@route("/me")
def api_me(S, me, body, h):
    return me_json(S, me)

@route("/profile")
def api_profile(S, me, body, h):
    r = S.ids[me]; p = r["profile"]
    if body.get("name", "").strip():
        p["name"] = body["name"].strip()
    for k in ("email", "robot", "details", "comments"):
        if k in body:
            p[k] = body[k].strip()
    src, pub = S.objects.get(f"users/{me}/robot.jpg"), f"public/warriors/{me}.jpg"
    if src and (src["modified"] != r["robot_src"] or pub not in S.objects):   # a new upload, or none published
        S.copy(f"users/{me}/robot.jpg", pub)
        r["robot_src"] = src["modified"]
    r["updated"] = S.stamp()
    return me_json(S, me)

@route("/profile-of", org=True)
def api_profile_of(S, me, body, h):
    i, name = need(body, "identity", "name")
    r = target(S, i)
    r["profile"].update(name=name, details=body.get("details", "").strip(), comments=body.get("comments", "").strip())
    if body.get("robot", "").strip():
        r["profile"]["robot"] = body["robot"].strip()
    if body.get("photoKey"):
        S.copy(own_photo(S, me, body["photoKey"]), f"public/warriors/{i}.jpg")
    r["updated"] = S.stamp()
    return me_json(S, i)

@route("/warriors")
def api_warriors(S, me, body, h):
    out = []
    for i, r in sorted(S.ids.items(), key=lambda kv: kv[1]["since"]):
        p = r["profile"]
        if r["role"] == "warrior" or (level(r["role"]) >= 2 and p["robot"]):
            w = dict(id=i, name=p["name"], robot=p["robot"], details=p["details"], comments=p["comments"], updated=r["updated"])
            if f"public/warriors/{i}.jpg" in S.objects:
                w["photo"] = f"public/warriors/{i}.jpg"
            out.append(w)
    return {"warriors": out}

@route("/roster", org=True)
def api_roster(S, me, body, h):
    ev, robot = slug_of(body), need(body, "robot")[0]
    k = robot_key(robot)
    if not k: raise Fail(400, "Nombre de robot no válido.")
    robots = S.rosters.setdefault(ev, {})
    e = dict(robot=robot, pilot=body.get("pilot", "").strip(), details=body.get("details", "").strip(),
             comments=body.get("comments", "").strip(), updated=S.stamp())
    if body.get("photoKey"):
        e["photo"] = f"public/roster/{ev}/{k}.jpg"
        S.copy(own_photo(S, me, body["photoKey"]), e["photo"])
    elif "photo" in robots.get(k, {}):
        e["photo"] = robots[k]["photo"]
    robots[k] = e
    S.put_bytes(f"public/roster/{ev}.json", json.dumps({"robots": robots}, ensure_ascii=False).encode(), "application/json")
    return {"ok": True, "event": ev, "robotKey": k, "entry": e}

@route("/results")
def api_results(S, me, body, h):
    return {"results": {ev: {"winner": w} for ev, w in S.winners.items()}}

@route("/result", org=True)
def api_result(S, me, body, h):
    ev, robot = slug_of(body), need(body, "robot")[0]
    if not robot_key(robot): raise Fail(400, "Nombre de robot no válido.")
    return S.settle(ev, robot)

@route("/bets")
def api_bets(S, me, body, h):
    return S.bets_view(slug_of(body), me)

@route("/bet")
def api_bet(S, me, body, h):
    ev, robot = slug_of(body), need(body, "robot")[0]
    pts = body.get("points", "").strip()
    if not re.fullmatch(r"\d{1,9}", pts) or int(pts) <= 0:
        raise Fail(400, "Los puntos tienen que ser un número entero positivo.")
    r, k = S.ids[me], robot_key(robot)
    if not k: raise Fail(400, "Nombre de robot no válido.")
    if ev in S.winners: raise Fail(400, "Las apuestas de este evento ya están cerradas.")
    if level(r["role"]) >= 1 and r["profile"]["robot"] and robot_key(r["profile"]["robot"]) == k:
        raise Fail(400, "No puedes apostar por tu propio robot.")
    if int(pts) > r["points"]: raise Fail(400, "No te llegan los puntos.")
    r["points"] -= int(pts)
    S.bets.setdefault(ev, []).append(dict(id=me, robot=robot, key=k, points=int(pts), at=iso()))
    return S.bets_view(ev, me)

@route("/captures", org=True)
def api_captures(S, me, body, h):
    return {"captures": S.captures(h.headers.get("Host") or f"127.0.0.1:{h.server.server_port}")}

@route("/users", org=True)
def api_users(S, me, body, h):
    return {"users": [dict(identity=i, role=r["role"], name=r["profile"]["name"], robot=r["profile"]["robot"], since=r["since"])
                      for i, r in sorted(S.ids.items(), key=lambda kv: kv[1]["since"])]}

def grant_json(g):
    out = {k: g[k] for k in ("code", "role", "name", "note", "issuerName", "uses")}
    return dict(out, expires=iso(g["exp"]), redeemed=list(g["redeemed"]), url="vallera://upgrade/" + g["code"])

@route("/grants", org=True)
def api_grants(S, me, body, h):
    return {"grants": [grant_json(g) for g in S.grants.values() if not g["revoked"]]}

@route("/grant", org=True)
def api_grant(S, me, body, h):
    role = body.get("role", "").strip().lower()
    if role not in ROLES[1:]: raise Fail(400, "Rol no válido.")
    if level(role) > level(S.ids[me]["role"]): raise Fail(403, "No puedes dar un rol mayor que el tuyo.")
    alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    code = None
    while not code or code in S.grants:
        code = role[0].upper() + "".join("-" if n in (0, 5) else secrets.choice(alphabet) for n in range(10))
    g = dict(code=code, role=role, name=body.get("name", "").strip(), note=body.get("note", "").strip(),
             issuerName=S.ids[me]["profile"]["name"], issuer=me, uses=1, redeemed=[], revoked=False,
             exp=time.time() + 30 * 86400)
    S.grants[code] = g
    return grant_json(g)

@route("/revoke", org=True)
def api_revoke(S, me, body, h):
    g = S.grants.get(need(body, "code")[0].upper())
    if not g: raise Fail(404, "Código no válido.")
    if level(g["role"]) > level(S.ids[me]["role"]):
        raise Fail(403, "No puedes revocar un código de rango mayor que el tuyo.")
    g["revoked"] = True
    return {"ok": True, "code": g["code"]}

@route("/redeem")
def api_redeem(S, me, body, h):
    g = S.grants.get(body.get("code", "").strip().upper())
    if not g: raise Fail(404, "Código no válido.")
    if g["revoked"]: raise Fail(410, "Código revocado.")
    if me not in g["redeemed"]:
        if len(g["redeemed"]) >= g["uses"] or g["exp"] < time.time(): raise Fail(410, "Código agotado.")
        g["redeemed"].append(me)
        r = S.ids[me]
        if level(g["role"]) > level(r["role"]):
            r["role"], r["updated"] = g["role"], S.stamp()
    return me_json(S, me)

@route("/unpublish", org=True)
def api_unpublish(S, me, body, h):
    i = need(body, "identity")[0]
    r = target(S, i)
    if r["role"] == "warrior":
        r["role"] = "user"
        S.delete(f"public/warriors/{i}.jpg")
    elif level(r["role"]) >= 2:
        r["profile"]["robot"] = ""
    r["updated"] = S.stamp()
    return {"ok": True, "identity": i, "role": r["role"]}

@route("/forget", org=True)
def api_forget(S, me, body, h):
    i = need(body, "identity")[0]
    if level(target(S, i)["role"]) > level(S.ids[me]["role"]):
        raise Fail(403, "No puedes olvidar a alguien de rango mayor que el tuyo.")
    S.forget(i)
    return {"ok": True, "identity": i}

@route("/delete-me")
def api_delete_me(S, me, body, h):
    S.forget(me)
    return {"ok": True, "identity": me}

@route("/report")
def api_report(S, me, body, h):
    w = need(body, "warrior")[0]
    S.reports.append(dict(reporter=me, warrior=w, reason=body.get("reason", "").strip(), at=iso()))
    return {"ok": True, "reports": sum(1 for x in S.reports if x["warrior"] == w)}

@route("/stats", org=True)
def api_stats(S, me, body, h):
    roles = [r["role"] for r in S.ids.values()]
    return {"users": len(roles), "warriors": roles.count("warrior"), "admins": sum(level(r) >= 2 for r in roles),
            "events": len(S.bets), "bets": sum(len(rows) for rows in S.bets.values()),
            "pooled": sum(b["points"] for rows in S.bets.values() for b in rows), "results": len(S.winners),
            "captures": len(S.captures()), "grants": sum(not g["revoked"] for g in S.grants.values()),
            "reports": len(S.reports)}

# ── HTTP ──
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    S: State = None

    def do_POST(self): self.run(self.post)
    def do_PUT(self): self.run(self.put)
    def do_GET(self): self.run(self.get)

    def run(self, fn):
        self.who, self.consumed = "-", False
        try:
            fn()
        except Fail as e:
            if not self.consumed:
                for _ in self.chunks():
                    pass
            if e.kind:
                self.send_json(e.status, {"__type": e.kind, "message": e.msg}, "application/x-amz-json-1.1")
            else:
                self.send_json(e.status, {"error": e.msg})
        except Exception:
            traceback.print_exc()
            self.close_connection = True
            self.send_json(500, {"error": "Error interno del servidor de pruebas."})

    def chunks(self):
        """Yields the request body piece by piece (Content-Length or chunked)."""
        self.consumed = True
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return
                yield self.rfile.read(size)
                self.rfile.readline()
        left = int(self.headers.get("Content-Length") or 0)
        while left > 0:
            b = self.rfile.read(min(left, 1 << 16))
            if not b:
                self.close_connection = True
                raise Fail(400, "Cuerpo incompleto.")
            left -= len(b)
            yield b

    def send_json(self, status, obj, ctype="application/json"):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def key(self):
        return "/".join(unquote(s) for s in self.path.partition("?")[0].lstrip("/").split("/"))

    def post(self):
        raw, path = b"".join(self.chunks()), self.path.partition("?")[0]
        if path == "/" and self.headers.get("X-Amz-Target"): return self.cognito(raw)
        if path not in ROUTES: raise Fail(404, "Esa ruta no existe.")
        who = self.S.verify(self, "execute-api", sha(raw))
        self.who = who.split(":")[-1][:8]
        body = json_object(raw)
        if body is None: raise Fail(400, "El cuerpo tiene que ser un objeto JSON.")
        body = {k: v if isinstance(v, str) else json.dumps(v) for k, v in body.items() if v is not None}
        fn, org = ROUTES[path]
        with self.S.lock:
            if who not in self.S.ids: raise Fail(403, "Credenciales desconocidas.")
            if org and level(self.S.ids[who]["role"]) < 2: raise Fail(403, "Sólo la organización.")
            out = fn(self.S, who, body, self)
        self.send_json(200, out)

    def cognito(self, raw):
        op = self.headers["X-Amz-Target"].rsplit(".", 1)[-1]
        body = json_object(raw)
        if body is None: raise Fail(400, "JSON no válido.", "SerializationException")
        with self.S.lock:
            if op == "GetId":
                region, _, rest = str(body.get("IdentityPoolId", "")).partition(":")
                if not region or not rest: raise Fail(400, "IdentityPoolId no válido.", "InvalidParameterException")
                out = {"IdentityId": self.S.new_identity(region)}
            elif op == "GetCredentialsForIdentity":
                i = str(body.get("IdentityId", ""))
                if i not in self.S.ids: raise Fail(400, "Identidad desconocida.", "ResourceNotFoundException")
                out = {"IdentityId": i, "Credentials": self.S.issue_keys(i)}
            else: raise Fail(400, f"Operación desconocida: {op}.", "UnknownOperationException")
            self.who = out["IdentityId"].split(":")[-1][:8]
        self.send_json(200, out, "application/x-amz-json-1.1")

    def put(self):
        key = self.key()
        p = key.split("/")
        if p[0] != "users" or len(p) < 3 or "" in p: raise Fail(403, "Sólo puedes subir a users/<tu identidad>/.")
        who = self.S.verify(self, "s3", None)
        self.who = who.split(":")[-1][:8]
        if p[1] != who: raise Fail(403, "Sólo puedes subir a tu propia carpeta.")
        declared, h, size = self.headers.get("x-amz-content-sha256"), hashlib.sha256(), 0
        fd, path = tempfile.mkstemp(dir=self.S.dir)
        with os.fdopen(fd, "wb") as f:
            for b in self.chunks():
                f.write(b); h.update(b); size += len(b)
        if declared != "UNSIGNED-PAYLOAD" and declared != h.hexdigest():
            os.remove(path)
            raise Fail(403, "El cuerpo no cuadra con x-amz-content-sha256.")
        self.S.store(key, path, size, self.headers.get("Content-Type", "application/octet-stream"))
        self.send_json(200, {"key": key, "size": size})

    def get(self):
        key, query = self.key(), parse_qs(self.path.partition("?")[2])
        for _ in self.chunks():
            pass
        if key.startswith("users/"):
            exp, token = query.get("expires", ["0"])[0], query.get("token", [""])[0]
            if not exp.isdigit() or not hmac.compare_digest(self.S.link_token(key, int(exp)), token):
                raise Fail(403, "Enlace no válido.")
            if int(exp) < time.time(): raise Fail(403, "Enlace caducado.")
        elif key.startswith("public/"):
            self.who = self.S.verify(self, "s3", sha(b"")).split(":")[-1][:8]
        else: raise Fail(404, "No existe.")
        with self.S.lock:
            o = self.S.objects.get(key)
            f = open(o["path"], "rb") if o else None   # an open file survives a later delete
        if not o: raise Fail(404, "No existe.")
        with f:
            self.send_response(200)
            self.send_header("Content-Type", o["type"])
            self.send_header("Content-Length", str(o["size"]))
            self.send_header("Last-Modified", o["modified"])
            self.end_headers()
            shutil.copyfileobj(f, self.wfile, 1 << 16)

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f"{self.command} {self.path.partition('?')[0]} {code} {self.who}\n")

    def log_message(self, fmt, *args):
        sys.stderr.write("! " + (fmt % args) + "\n")

def main():
    ap = argparse.ArgumentParser(description="Stand-in for the Vallera Hub cloud (Cognito + API + S3).")
    ap.add_argument("--port", type=int, default=8790)
    ap.add_argument("--code", help="an upgrade code that exists from the start")
    ap.add_argument("--role", choices=ROLES[1:], help="role given by --code")
    ap.add_argument("--uses", type=int, default=1000, help="uses of --code (default 1000)")
    a = ap.parse_args()
    if a.code and not a.role:
        ap.error("--code needs --role")
    Handler.S = State(a.code, a.role, a.uses)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))   # so the temp dir is removed on kill too
    sys.stderr.write(f"vallera cloud stand-in on http://127.0.0.1:{a.port}"
                     + (f" (code {a.code.upper()} → {a.role}, {a.uses} uses)" if a.code else "") + "\n")
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(Handler.S.dir, ignore_errors=True)


if __name__ == "__main__":
    main()
