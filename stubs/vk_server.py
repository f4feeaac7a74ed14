#!/usr/bin/env python3
"""Stand-in for the VK API server and its sign-in page (VK's servers can't be had here).

A small working replacement, Python 3 standard library only, serving from vk_data.json beside it:
  /method/<name>   the API methods that the app calls, computed from the data; add, delete and
                   edit change the state; execute runs the VKScript that the app sends
  /authorize       the sign-in stand-in: redirects to redirect_uri#access_token=...&user_id=...
                   for the data's account, with the messages right when the scope asks for it
  /audio/O_I.mp3   the bytes of a track (made here, 16000 per second of duration)
  /photo/RRGGBB.png  a plain solid-colour PNG
Errors are answered as VK does: {"error": {"error_code": ..., "error_msg": ...}}.
Start: python3 stubs/vk_server.py --port N   (0 picks a free port; the address is printed)
"""
import argparse
import json
import os
import re
import secrets
import struct
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse, urlencode

BYTES_PER_SECOND = 16000


class VKError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


class Api:
    def __init__(self, data, base):
        self.d, self.base, self.lock = data, base, threading.RLock()
        self.tokens = {t: set(s.split(",")) for t, s in data["tokens"].items()}
        self.next_audio_id = max(a["id"] for a in data["audios"]) + 1

    # ---- helpers -------------------------------------------------------------------------------
    def photo(self, colour):
        return "%s/photo/%s.png" % (self.base, colour)

    def user(self, uid):
        u = next((u for u in self.d["users"] if u["id"] == uid), None)
        if u is None:
            return None
        out = {"id": u["id"], "first_name": u["first_name"], "last_name": u["last_name"],
               "screen_name": u["screen_name"], "photo_50": self.photo(u["photo"]),
               "photo_100": self.photo(u["photo"]), "status": u.get("status", ""), "online": u.get("online", 0)}
        if "city" in u:
            out["city"] = {"id": 1, "title": u["city"]}
        return out

    def group(self, gid, account):
        g = next((g for g in self.d["groups"] if g["id"] == gid), None)
        if g is None:
            return None
        return {"id": g["id"], "name": g["name"], "screen_name": g["screen_name"], "type": g["type"],
                "photo_50": self.photo(g["photo"]), "photo_100": self.photo(g["photo"]),
                "members_count": g["members_count"], "is_admin": 1 if account in g["admins"] else 0}

    def audio(self, a):
        out = {k: a[k] for k in ("id", "owner_id", "artist", "title", "duration") if k in a}
        for k in ("genre_id", "lyrics_id"):
            if k in a:
                out[k] = a[k]
        out["url"] = "%s/audio/%d_%d.mp3" % (self.base, a["owner_id"], a["id"])
        return out

    def find_audio(self, owner, aid):
        return next((a for a in self.d["audios"] if a["owner_id"] == owner and a["id"] == aid), None)

    def expand(self, obj):
        """Turns the data's "O_I" audio references into audio objects, at any depth."""
        if isinstance(obj, list):
            return [self.expand(x) for x in obj]
        if isinstance(obj, dict):
            if obj.get("type") == "audio" and isinstance(obj.get("audio"), str):
                owner, aid = map(int, obj["audio"].split("_"))
                a = self.find_audio(owner, aid)
                return {"type": "audio", "audio": self.audio(a) if a else {"id": aid, "owner_id": owner,
                                                                            "artist": "", "title": "", "duration": 0}}
            return {k: self.expand(v) for k, v in obj.items()}
        return obj

    def visible_audios(self, owner, account):
        if owner != account and self.hidden_owner({"owner_id": owner}):
            raise VKError(201, "Access denied: this user's audio is hidden by privacy settings")
        return [a for a in self.d["audios"] if a["owner_id"] == owner]

    def hidden_owner(self, a):
        return any(u["id"] == a["owner_id"] and u.get("hidden_audio") for u in self.d["users"])

    def resolve_ids(self, value):
        ids = []
        for part in str(value).split(","):
            part = part.strip()
            if re.fullmatch(r"-?\d+", part):
                ids.append(int(part))
            elif part:
                u = next((u for u in self.d["users"] if u["screen_name"] == part), None)
                if u:
                    ids.append(u["id"])
                elif re.fullmatch(r"id\d+", part):
                    ids.append(int(part[2:]))
        return ids

    def page(self, items, p, default_count):
        offset, count = int(p.get("offset", 0)), int(p.get("count", default_count))
        return {"count": len(items), "items": items[offset:offset + count]}

    def posts(self, owner=None):
        posts = [w for w in self.d["walls"] if owner is None or w["owner_id"] == owner]
        return [self.expand(p) for p in sorted(posts, key=lambda p: -p["date"])]

    def conversation(self, p):
        if "chat_id" in p:
            return [m for m in self.d["messages"] if m.get("chat_id") == int(p["chat_id"])]
        return [m for m in self.d["messages"] if "chat_id" not in m and m["user_id"] == int(p["user_id"])]

    def message(self, m):
        out = self.expand(m)
        if "chat_id" in m:
            out["title"] = next(c["title"] for c in self.d["chats"] if c["id"] == m["chat_id"])
        return out

    # ---- methods -------------------------------------------------------------------------------
    def call(self, method, p, account, scope):
        if method.startswith("messages.") and "messages" not in scope:
            raise VKError(15, "Access denied: no access to call this method")
        fn = getattr(self, "m_" + method.replace(".", "_"), None)
        if fn is None:
            raise VKError(3, "Unknown method passed")
        with self.lock:
            return fn(p, account, scope)

    def m_audio_get(self, p, account, scope):
        owner = int(p.get("owner_id", account))
        return self.page([self.audio(a) for a in self.visible_audios(owner, account)], p, 100)

    def m_audio_getPopular(self, p, account, scope):
        tracks = [a for a in self.d["audios"] if not self.hidden_owner(a)
                  and ("genre_id" not in p or a.get("genre_id") == int(p["genre_id"]))]
        tracks.sort(key=lambda a: -a.get("plays", 0))
        return [self.audio(a) for a in tracks][int(p.get("offset", 0)):][:int(p.get("count", 100))]

    def m_audio_getRecommendations(self, p, account, scope):
        own = {(a["artist"], a["title"]) for a in self.d["audios"] if a["owner_id"] == account}
        friends = set(self.d["friends"])
        tracks = [a for a in self.d["audios"] if a["owner_id"] in friends and not self.hidden_owner(a)
                  and (a["artist"], a["title"]) not in own]
        return self.page([self.audio(a) for a in tracks], p, 100)

    def m_audio_search(self, p, account, scope):
        q = p.get("q", "").lower()
        tracks = [a for a in self.d["audios"] if q and not self.hidden_owner(a)
                  and q in (a["artist"] + " - " + a["title"]).lower()]
        return self.page([self.audio(a) for a in tracks], p, 30)

    def m_audio_getById(self, p, account, scope):
        out = []
        for ref in p.get("audios", "").split(","):
            m = re.fullmatch(r"\s*(-?\d+)_(\d+)\s*", ref)
            a = m and self.find_audio(int(m.group(1)), int(m.group(2)))
            if a:
                out.append(self.audio(a))
        return out

    def m_audio_add(self, p, account, scope):
        a = self.find_audio(int(p["owner_id"]), int(p["audio_id"]))
        if a is None:
            raise VKError(15, "Access denied: audio not found")
        copy = dict(a, owner_id=account, id=self.next_audio_id)
        self.next_audio_id += 1
        self.d["audios"].insert(0, copy)
        return copy["id"]

    def own_audio(self, p, account):
        a = self.find_audio(int(p.get("owner_id", account)), int(p["audio_id"]))
        if a is None or a["owner_id"] != account:
            raise VKError(15, "Access denied: it is not your audio")
        return a

    def m_audio_delete(self, p, account, scope):
        self.d["audios"].remove(self.own_audio(p, account))
        return 1

    def m_audio_edit(self, p, account, scope):
        a = self.own_audio(p, account)
        for k in ("artist", "title"):
            if k in p:
                a[k] = p[k]
        return a.get("lyrics_id", 0)

    def m_audio_getLyrics(self, p, account, scope):
        text = self.d["lyrics"].get(str(p.get("lyrics_id")))
        if text is None:
            raise VKError(100, "One of the parameters specified was missing or invalid: lyrics_id")
        return {"lyrics_id": int(p["lyrics_id"]), "text": text}

    def m_friends_get(self, p, account, scope):
        return self.page([self.user(u) for u in self.d["friends"]], p, 5000)

    def m_friends_getOnline(self, p, account, scope):
        return [u["id"] for u in self.d["users"] if u["id"] in self.d["friends"] and u.get("online")]

    def m_groups_get(self, p, account, scope):
        groups = [self.group(g, account) for g in self.d["member_of"]]
        if p.get("filter") == "admin":
            groups = [g for g in groups if g["is_admin"]]
        if p.get("extended") != "1":
            groups = [g["id"] for g in groups]
        return self.page(groups, p, 1000)

    def m_groups_getById(self, p, account, scope):
        return [g for g in (self.group(abs(i), account) for i in self.resolve_ids(p.get("group_ids", ""))) if g]

    def m_users_get(self, p, account, scope):
        ids = self.resolve_ids(p["user_ids"]) if p.get("user_ids", "") != "" else [account]
        return [u for u in (self.user(i) for i in ids) if u]

    def m_utils_resolveScreenName(self, p, account, scope):
        name = p.get("screen_name", "")
        for u in self.d["users"]:
            if name in (u["screen_name"], "id%d" % u["id"]):
                return {"type": "user", "object_id": u["id"]}
        for g in self.d["groups"]:
            if name in (g["screen_name"], "club%d" % g["id"], "public%d" % g["id"]):
                return {"type": g["type"], "object_id": g["id"]}
        return []

    def m_wall_get(self, p, account, scope):
        return self.page(self.posts(int(p.get("owner_id", account))), p, 20)

    def m_wall_getById(self, p, account, scope):
        wanted = [tuple(map(int, ref.split("_"))) for ref in p.get("posts", "").split(",") if "_" in ref]
        return [x for w in wanted for x in self.posts(w[0]) if x["id"] == w[1]]

    def m_newsfeed_get(self, p, account, scope):
        sources = set(self.d["friends"]) | {-g for g in self.d["member_of"]}
        items = [dict(x, source_id=x["owner_id"], post_id=x["id"]) for x in self.posts() if x["owner_id"] in sources]
        return {"items": items[:int(p.get("count", 50))]}

    def m_fave_getPosts(self, p, account, scope):
        return self.page(self.m_wall_getById({"posts": ",".join(self.d["fave_posts"])}, account, scope), p, 50)

    def m_fave_getUsers(self, p, account, scope):
        return self.page([self.user(u) for u in self.d["fave_users"]], p, 50)

    def m_fave_getLinks(self, p, account, scope):
        links = [{"id": str(i), "url": l["url"], "title": l["title"], "description": l["description"],
                  "photo_50": self.photo(l["photo"])} for i, l in enumerate(self.d["fave_links"])]
        return self.page(links, p, 50)

    def m_photos_getAll(self, p, account, scope):
        photos = [{"id": ph["id"], "owner_id": account, "photo_604": self.photo(ph["photo"]),
                   "likes": {"user_likes": 0, "count": ph["likes"]}} for ph in self.d["photos"]]
        if p.get("extended") != "1":
            for ph in photos:
                del ph["likes"]
        return self.page(photos, p, 20)

    def m_messages_getDialogs(self, p, account, scope):
        last = {}
        for m in sorted(self.d["messages"], key=lambda m: m["date"]):
            last[("chat", m["chat_id"]) if "chat_id" in m else ("user", m["user_id"])] = m
        items = [{"message": self.message(m)} for m in sorted(last.values(), key=lambda m: -m["date"])]
        return self.page(items, p, 20)

    def m_messages_getHistory(self, p, account, scope):
        items = sorted(self.conversation(p), key=lambda m: -m["date"])
        return self.page([self.message(m) for m in items], p, 20)

    def m_execute(self, p, account, scope):
        return VKScript(p.get("code", ""), lambda m, a: self.call(m, a, account, scope)).run()


class VKScript:
    """Evaluates the VKScript that execute receives: var, return, if/else, object and array
    literals, API.x.y({...}), .field, [i], @.field, + and - on numbers, + on strings and arrays,
    == and !=."""
    TOKEN = re.compile(r'\s*(?:(?P<num>\d+(?:\.\d+)?)|(?P<str>"(?:\\.|[^"\\])*")|(?P<name>[A-Za-z_]\w*)'
                       r'|(?P<op>==|!=|@\.|[-+{}()\[\].,:;=!]))')

    class Return(Exception):
        def __init__(self, value):
            self.value = value

    def __init__(self, code, call):
        self.toks, pos, code = [], 0, code.strip()
        while pos < len(code):
            m = self.TOKEN.match(code, pos)
            if not m or m.end() == pos:
                raise VKError(12, "Unable to compile code: unexpected symbol at %d" % pos)
            pos = m.end()
            kind = m.lastgroup
            text = m.group(kind)
            self.toks.append((kind, json.loads(text) if kind == "str" else float(text) if "." in text and kind == "num"
                              else int(text) if kind == "num" else text))
        self.i, self.call, self.vars = 0, call, {}

    # parsing produces closures; statements are run after the whole block is parsed
    def peek(self, value=None):
        if self.i >= len(self.toks):
            return None if value is None else False
        tok = self.toks[self.i]
        return tok if value is None else (tok[0] in ("op", "name") and tok[1] == value)

    def expect(self, value):
        if not self.peek(value):
            raise VKError(12, "Unable to compile code: '%s' expected" % value)
        self.i += 1

    def run(self):
        body = self.block(top=True)
        try:
            body()
        except VKScript.Return as r:
            return r.value
        return None

    def block(self, top=False):
        stmts = []
        while self.i < len(self.toks) and not (not top and self.peek("}")):
            if self.peek(";"):
                self.i += 1
                continue
            stmts.append(self.statement())

        def run():
            for s in stmts:
                s()
        return run

    def braced(self):
        self.expect("{")
        body = self.block()
        self.expect("}")
        return body

    def statement(self):
        if self.peek("var"):
            self.i += 1
            name = self.toks[self.i][1]
            self.i += 1
            self.expect("=")
            e = self.expr()
            return lambda: self.vars.__setitem__(name, e())
        if self.peek("return"):
            self.i += 1
            e = self.expr()

            def ret():
                raise VKScript.Return(e())
            return ret
        if self.peek("if"):
            self.i += 1
            self.expect("(")
            cond = self.expr()
            self.expect(")")
            then, other = self.braced(), (lambda: None)
            if self.peek("else"):
                self.i += 1
                other = self.statement() if self.peek("if") else self.braced()
            return lambda: then() if truthy(cond()) else other()
        if self.toks[self.i][0] == "name" and self.i + 1 < len(self.toks) and self.toks[self.i + 1] == ("op", "="):
            name = self.toks[self.i][1]
            self.i += 2
            e = self.expr()
            return lambda: self.vars.__setitem__(name, e())
        e = self.expr()
        return lambda: e() and None

    def expr(self):
        left = self.additive()
        while self.peek("==") or self.peek("!="):
            op = self.toks[self.i][1]
            self.i += 1
            right = self.additive()
            left = (lambda l, r: lambda: l() == r())(left, right) if op == "==" else \
                (lambda l, r: lambda: l() != r())(left, right)
        return left

    def additive(self):
        left = self.unary()
        while self.peek("+") or self.peek("-"):
            op = self.toks[self.i][1]
            self.i += 1
            right = self.unary()
            left = (lambda l, r, o: lambda: add(l(), r()) if o == "+" else l() - r())(left, right, op)
        return left

    def unary(self):
        if self.peek("-"):
            self.i += 1
            e = self.unary()
            return lambda: -e()
        if self.peek("!"):
            self.i += 1
            e = self.unary()
            return lambda: not truthy(e())
        return self.postfix()

    def postfix(self):
        e = self.primary()
        while True:
            if self.peek("."):
                self.i += 1
                f = self.toks[self.i][1]
                self.i += 1
                e = (lambda e, f: lambda: field(e(), f))(e, f)
            elif self.peek("@."):
                self.i += 1
                f = self.toks[self.i][1]
                self.i += 1
                e = (lambda e, f: lambda: [field(x, f) for x in (e() or [])])(e, f)
            elif self.peek("["):
                self.i += 1
                k = self.expr()
                self.expect("]")
                e = (lambda e, k: lambda: index(e(), k()))(e, k)
            else:
                return e

    def primary(self):
        kind, value = self.toks[self.i]
        self.i += 1
        if kind in ("num", "str"):
            return lambda: value
        if value == "(":
            e = self.expr()
            self.expect(")")
            return e
        if value == "{":
            pairs = []
            while not self.peek("}"):
                key = self.toks[self.i][1]
                self.i += 1
                self.expect(":")
                pairs.append((key, self.expr()))
                if self.peek(","):
                    self.i += 1
            self.i += 1
            return lambda: {k: e() for k, e in pairs}
        if value == "[":
            items = []
            while not self.peek("]"):
                items.append(self.expr())
                if self.peek(","):
                    self.i += 1
            self.i += 1
            return lambda: [e() for e in items]
        if kind == "name":
            if value in ("true", "false", "null"):
                return lambda: {"true": True, "false": False, "null": None}[value]
            if value == "API":
                parts = []
                while self.peek("."):
                    self.i += 1
                    parts.append(self.toks[self.i][1])
                    self.i += 1
                self.expect("(")
                args = (lambda: {}) if self.peek(")") else self.expr()
                self.expect(")")
                method = ".".join(parts)
                return lambda: self.call(method, {k: param(v) for k, v in (args() or {}).items()})
            return lambda: self.vars.get(value)
        raise VKError(12, "Unable to compile code: unexpected '%s'" % value)


def truthy(v):
    return v not in (None, False, 0, "", [], {})


def field(obj, name):
    return obj.get(name) if isinstance(obj, dict) else None


def index(obj, i):
    if isinstance(obj, list) and isinstance(i, int) and 0 <= i < len(obj):
        return obj[i]
    return field(obj, i) if isinstance(i, str) else None


def add(a, b):
    if isinstance(a, list) or isinstance(b, list):
        return (a if isinstance(a, list) else [a]) + (b if isinstance(b, list) else [b])
    if isinstance(a, str) or isinstance(b, str):
        return text(a) + text(b)
    return (a or 0) + (b or 0)


def text(v):
    return "" if v is None else str(v) if not isinstance(v, bool) else ("true" if v else "false")


def param(v):
    return ",".join(text(x) for x in v) if isinstance(v, list) else text(v)


def solid_png(colour, size=100):
    rgb = bytes.fromhex(colour)
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def make_handler(api):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            pass

        def send(self, code, body, kind, headers=()):
            self.send_response(code)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            for k, v in headers:
                self.send_header(k, v)
            self.end_headers()
            self.wfile.write(body)

        def do_POST(self):
            length = int(self.headers.get("Content-Length", 0))
            self.route(parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True))

        def do_GET(self):
            self.route({})

        def route(self, form):
            url = urlparse(self.path)
            params = {k: v[-1] for k, v in dict(parse_qs(url.query, keep_blank_values=True), **form).items()}
            m = re.fullmatch(r"/audio/(-?\d+)_(\d+)\.mp3", url.path)
            if m:
                a = api.find_audio(int(m.group(1)), int(m.group(2)))
                if a is None:
                    return self.send(404, b"not found", "text/plain")
                chunk = ("%s_%s %s - %s\n" % (a["owner_id"], a["id"], a["artist"], a["title"])).encode("utf-8")
                size = a["duration"] * BYTES_PER_SECOND
                return self.send(200, (chunk * (size // len(chunk) + 1))[:size], "audio/mpeg")
            m = re.fullmatch(r"/photo/([0-9a-fA-F]{6})\.png", url.path)
            if m:
                return self.send(200, solid_png(m.group(1)), "image/png")
            if url.path == "/authorize":
                scope = set(params.get("scope", "").split(","))
                token = secrets.token_hex(16)
                api.tokens[token] = scope
                fragment = urlencode({"access_token": token, "expires_in": 0, "user_id": api.d["account"]})
                return self.send(302, b"", "text/plain", [("Location", params.get("redirect_uri", "") + "#" + fragment)])
            if url.path.startswith("/method/"):
                token = params.pop("access_token", "")
                params.pop("v", None)
                try:
                    if token not in api.tokens:
                        raise VKError(5, "User authorization failed: invalid access_token.")
                    answer = {"response": api.call(url.path[len("/method/"):], params, api.d["account"], api.tokens[token])}
                except VKError as e:
                    answer = {"error": {"error_code": e.code, "error_msg": e.msg,
                                        "request_params": [{"key": k, "value": v} for k, v in params.items()]}}
                return self.send(200, json.dumps(answer, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")
            self.send(404, b"not found", "text/plain")
    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "vk_data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        data = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), None)
    base = "http://127.0.0.1:%d" % server.server_address[1]
    server.RequestHandlerClass = make_handler(Api(data, base))
    print("VK stand-in listening on %s/ (api %s/method/, sign-in %s/authorize)" % (base, base, base), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
