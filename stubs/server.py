#!/usr/bin/env python3
"""A stand-in for the app's REST server, for running the app and its jobs on this machine.

Python 3 standard library only; all rows are kept in memory, loaded from a seed file at start.
    python3 stubs/server.py SEED.json [--port N]      (listens on 127.0.0.1 only, default port 8765)
Seed: {"users": [{"id", "username", "password", "email", "client": {"id"}}],
       "collections": {"observations": [rows...], ...}, "app_update": {...}}
"""
import argparse, copy, email.parser, email.policy, json, re, secrets, signal, sys, threading, traceback
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlencode, urlsplit

USERS, DB, TOKENS, MEDIA, SEED = [], {}, {}, {}, {}
BASE = "http://127.0.0.1:8765"
LOCK = threading.Lock()

class HTTPError(Exception):
    def __init__(self, status, body, headers=None):
        super().__init__(status)
        self.status, self.body, self.headers = status, body, headers or {}

# ---- dates: the app parses exactly "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (UTC)
def fmt(dt):
    dt = dt.astimezone(timezone.utc)
    return dt.strftime("%Y-%m-%dT%H:%M:%S") + ".%03dZ" % (dt.microsecond // 1000)

def now():
    return fmt(datetime.now(timezone.utc))

def parse_date(s):
    try:
        dt = datetime.fromisoformat(str(s).replace("Z", "+00:00"))
    except ValueError:
        raise HTTPError(400, {"detail": "bad date: %s" % s})
    return dt if dt.tzinfo else dt.replace(tzinfo=timezone.utc)

def norm_dates(v):
    """Rewrite every *_at string (recursively) in the exact format the app parses."""
    if isinstance(v, dict):
        return {k: fmt(parse_date(x)) if k.endswith("_at") and isinstance(x, str) else norm_dates(x)
                for k, x in v.items()}
    return [norm_dates(x) for x in v] if isinstance(v, list) else v

# ---- rows
def rows(c):
    return DB.setdefault(c, [])

def ident(v):
    if isinstance(v, dict):
        v = v.get("id")
    return str(v).lower() if isinstance(v, bool) else str(v)

def find(c, id_):
    return next((r for r in rows(c) if id_ is not None and ident(r.get("id")) == ident(id_)), None)

def get_or_404(c, id_):
    if (r := find(c, id_)) is None:
        raise HTTPError(404, {"detail": "Not found."})
    return r

def new_id(c):
    return max([r["id"] for r in rows(c) if isinstance(r.get("id"), int)], default=0) + 1

def pick(c, ids):
    """Stored rows (copies) for a list of server ids; an unknown id gives a bare {"id"}."""
    if not isinstance(ids, list):
        raise HTTPError(400, {"detail": "expected a list of ids"})
    return [copy.deepcopy(find(c, i)) or {"id": i} for i in ids]

def need(b, *keys):
    missing = [k for k in keys if b.get(k) is None]
    if missing:
        raise HTTPError(400, {k: ["This field is required."] for k in missing})

def keys(b, names):
    return {k: b[k] for k in names.split() if k in b}

def client_id(u):
    c = u.get("client")
    return c.get("id") if isinstance(c, dict) else c

# ---- shaping a request body into a stored row (already in the response model's shape)
def sh_generic(b, u, old):
    return {k: v for k, v in b.items() if k not in ("id", "updated_at")}

def sh_signature(b, u, old):  # signatures and sketches: POSTSignature -> Signature/Sketch
    need(b, "name", "image_id", "is_deleted", "user_id")
    r = keys(b, "name is_deleted metadata")
    r.update(external_image_id=b["image_id"], user=b["user_id"])
    img = find("images", b["image_id"])
    if img:
        r["image"] = copy.deepcopy(img)
    return r

def sh_observation(b, u, old):
    need(b, "category_id", "client_id", "app_id", "questions", "signature_ids")
    r = keys(b, "client_object_key lat lng location_radius location_age questions synchronised created_at metadata")
    r.update(project={"id": b.get("project_id")}, category={"id": b["category_id"]}, client=b["client_id"],
             app=b["app_id"], user=u["id"], signatures=pick("signatures", b["signature_ids"]))
    if old is None:
        r.setdefault("created_at", now())
        r["observation_notes"] = []
    return r

def sh_report(b, u, old):
    need(b, "user_id", "app_id")
    r = keys(b, "client_object_key lat lng location_radius location_age synchronised created_at metadata")
    r.update(external_project_id=b.get("project_id"), external_form_id=b.get("form_id"),
             user=b["user_id"], app=b["app_id"])
    if old is None:
        r.setdefault("created_at", now())
        r["visible"] = True
    return r

def sh_answer(b, u, old):
    need(b, "internal_assignes", "corrective_action_ids", "note_ids", "image_ids")
    r = keys(b, "answer severity set_id party_observed reference assigned_to internal_assignes "
                "client_object_key lat lng location_radius location_age metadata")
    r.update(external_question_id=b.get("question_id"), external_observation_id=b.get("observation_id"),
             notes=pick("notes", b["note_ids"]), corrective_actions=pick("corrective_actions", b["corrective_action_ids"]),
             photos=pick("images", b["image_ids"]))
    obs = find("observations", b.get("observation_id"))
    if obs and "app" in obs:
        r["app"] = obs["app"]
    if old is None:
        r.update(user=u["id"], external_assignes=[])
    return r

def sh_report_field(b, u, old):
    need(b, "report_id", "image_ids", "signature_ids", "sketch_ids")
    r = keys(b, "text date time set_id metadata chosen_answer")
    r.update(external_report_id=b["report_id"], external_field_id=b.get("field_id"),
             signatures=pick("signatures", b["signature_ids"]), sketches=pick("sketches", b["sketch_ids"]),
             photos=pick("images", b["image_ids"]))
    if b.get("map_snapshot_id") is not None:
        r["map_snapshot"] = pick("images", [b["map_snapshot_id"]])[0]
    rep = find("reports", b["report_id"]) or {}
    r.update(keys(rep, "app user"))
    if old is None:
        r.setdefault("user", u["id"])
        r["multi_answers"] = []
    return r

def sh_source(b, u, old):  # lessons and toolbox talks: the `source` object's fields
    if not isinstance(b.get("source"), dict):
        raise HTTPError(400, {"source": ["This field is required."]})
    r = {k: v for k, v in b["source"].items() if k not in ("id", "updated_at")}
    r.update(metadata=b["metadata"], app=b["app_id"], user=u["id"])
    return r

def sh_lesson(b, u, old):
    need(b, "app_id", "source", "images", "metadata")
    r = sh_source(b, u, old)
    r.update(images=b["images"], is_active=r.get("is_active", True), is_deleted=r.get("is_deleted", False))
    return r

def sh_toolbox_talk(b, u, old):
    need(b, "app_id", "source", "image_ids", "note_ids", "signature_ids", "client_id", "metadata")
    r = sh_source(b, u, old)
    r.update(notes=pick("toolbox_notes", b["note_ids"]), photos=pick("images", b["image_ids"]),
             signatures=pick("signatures", b["signature_ids"]), client=b["client_id"])
    return r

def sh_ex_assignee(b, u, old):  # POSTExternalAssignee2Answer -> ExAssignee2Answer
    cid = b.get("external_contact_id")
    return {"answer_id": b.get("answer_id"), "user_id": b.get("user_id"),
            "external_contact": (copy.deepcopy(find("external_contacts", cid)) or {"id": cid}) if cid is not None else None}

def sh_image(b, u, old):  # PUT images/{id}: the url stays the server's
    return keys(b, "lat lng is_visible is_deleted location_radius location_age")

def sh_device(b, u, old):
    need(b, "registration_id", "active", "app_id")
    r = keys(b, "registration_id name device_id active")
    r["app"] = b["app_id"]
    return r

SHAPE = {"signatures": sh_signature, "sketches": sh_signature, "observations": sh_observation,
         "reports": sh_report, "answers": sh_answer, "report_fields": sh_report_field, "lessons": sh_lesson,
         "toolbox_talks": sh_toolbox_talk, "external_assignees": sh_ex_assignee, "images": sh_image,
         "devices": sh_device}
# children that also show up in their parent's nested list: child -> (parent, key of parent id, list field)
ATTACH = {"observation_notes": ("observations", "external_observation_id", "observation_notes"),
          "internal_assignees": ("answers", "answer_id", "internal_assignes"),
          "external_assignees": ("answers", "answer_id", "external_assignes"),
          "report_field_multi_answers": ("report_fields", "report_field_id", "multi_answers")}
IMAGE_KEYS = "id url lat lng is_visible is_deleted location_radius location_age"

def respond(c, row):
    if c == "reports":
        return {"id": row["id"]}
    if c == "devices":
        return keys(row, "id registration_id")
    if c == "external_assignees":
        return keys(row, "id answer_id user_id external_contact")
    if c == "images":
        return keys(row, IMAGE_KEYS)
    return row

def attach(c, row):
    if c in ATTACH:
        pc, key, field = ATTACH[c]
        parent = find(pc, row.get(key))
        if parent is not None:
            kept = [x for x in parent.get(field) or [] if not (isinstance(x, dict) and x.get("id") == row["id"])]
            parent[field] = kept + [respond(c, copy.deepcopy(row))]
            parent["updated_at"] = now()

def store(c, fields, u):
    row = norm_dates({**fields, "id": new_id(c), "updated_at": now()})
    rows(c).append(row)
    attach(c, row)
    return row

# ---- handlers: h is the request handler (h.q query dict, h.user, h.json()); they return JSON-able data
def sign_in(h):
    form = dict(parse_qsl(h.raw.decode("utf-8", "replace"), keep_blank_values=True))
    need(form, "username", "password")
    u = next((u for u in USERS if u.get("username") == form["username"] and u.get("password") == form["password"]), None)
    if u is None:
        raise HTTPError(400, {"non_field_errors": ["Unable to log in with provided credentials."]})
    token = secrets.token_hex(20)
    TOKENS[token] = u
    return {"token": token}

def forgot(field):
    def handler(h):
        b = h.json()
        need(b, field)
        if not any(str(u.get(field, "")).lower() == str(b[field]).lower() for u in USERS):
            raise HTTPError(400, {field: ["No user with this %s." % field]})
        return {}
    return handler

def get_user(h):
    return {"id": h.user["id"], "client": {"id": client_id(h.user)}}

def qint(q, k, default):
    try:
        return int(q[k]) if k in q else default
    except ValueError:
        raise HTTPError(400, {k: ["A valid integer is required."]})

def keep(r, q, user, since):
    for k in ("app", "user", "client"):
        if k in q and k in r and ident(r[k]) != q[k]:
            return False
    checks = [
        q.get("active") != "true" or r.get("is_active") is not False,
        q.get("published") != "true" or bool(r.get("published", True)),
        q.get("my") != "true" or ("user" in r and ident(r["user"]) == ident(user["id"])),
        q.get("global") != "true" or r.get("global") is True,
        q.get("custom") != "true" or r.get("custom") is True,
        "assigned_to" not in q or ("assigned_to" in r and ident(r["assigned_to"]) == q["assigned_to"]),
        q.get("external") != "false" or not r.get("external"),
        q.get("external") != "true" or bool(r.get("external")),
        since is None or parse_date(r["updated_at"]) > since]
    if not all(checks):
        return False
    if q.get("completed") == "true":
        if r.get("completed") is not True:
            return False
        d = parse_date(r.get("completed_at") or r["updated_at"])
        if ("year" in q and d.year != qint(q, "year", 0)) or ("month" in q and d.month != qint(q, "month", 0)):
            return False
    return True

def list_rows(h, c):
    q = h.q
    page, size = qint(q, "page", 1), qint(q, "page_size", 100)
    if page < 1 or size < 1:
        raise HTTPError(400, {"detail": "Invalid page."})
    since = parse_date(q["updated_since"]) if q.get("updated_since") else None
    out = [r for r in sorted(rows(c), key=lambda r: ident(r.get("id")).zfill(20)) if keep(r, q, h.user, since)]
    if q.get("ordering"):
        o = q["ordering"]
        field = {"date_updated": "updated_at"}.get(o.lstrip("-"), o.lstrip("-"))

        def key(r):
            v = r.get(field)
            v = parse_date(v) if field.endswith("_at") and v else v
            return (v is not None, v if isinstance(v, (int, float, datetime)) else ident(v))
        out.sort(key=key, reverse=o.startswith("-"))
    start = (page - 1) * size

    def link(p):
        qs = [(k, v) for k, v in parse_qsl(urlsplit(h.path).query, keep_blank_values=True) if k != "page"]
        return "%s%s?%s" % (BASE, urlsplit(h.path).path, urlencode(qs + [("page", p)]))
    return {"count": len(out), "next": link(page + 1) if start + size < len(out) else None,
            "previous": link(page - 1) if page > 1 else None, "results": out[start:start + size]}

def deep_link(h):
    need(h.q, "link")
    r = next((r for r in rows("deep_links") if r.get("link") == h.q["link"]), None)
    if r is None:
        raise HTTPError(404, {"detail": "Not found."})
    return keys(r, "link form_id project_id")

def app_update(h):
    return SEED.get("app_update") or {"version_code": 1, "version_name": "1.6.3", "url": BASE + "/media/app.apk"}

def create(h, c):
    b = h.json()
    if c == "devices":  # re-registering a known registration id updates it
        old = next((r for r in rows(c) if r.get("registration_id") == b.get("registration_id")), None)
        if old is not None:
            return update(h, c, old["id"])
    return respond(c, store(c, SHAPE.get(c, sh_generic)(b, h.user, None), h.user))

def update(h, c, id_):
    old = get_or_404(c, id_)
    new = SHAPE.get(c, sh_generic)(h.json(), h.user, old)
    old.update(norm_dates({**new, "id": old["id"], "updated_at": now()}))
    attach(c, old)
    return respond(c, old)

def delete(h, c, id_):
    row = get_or_404(c, id_)
    rows(c).remove(row)
    MEDIA.pop(row["id"], None) if c == "images" else None
    return respond(c, {**copy.deepcopy(row), "is_deleted": True})

def set_status(h, c, id_):
    row, b = get_or_404(c, id_), h.json()
    if not isinstance(b.get("synchronised"), bool):
        raise HTTPError(400, {"synchronised": ["Must be true or false."]})
    row.update(synchronised=b["synchronised"], updated_at=now())
    return {"synchronised": b["synchronised"]}

def post_answers(h, oid):
    obs, b = get_or_404("observations", oid), h.json()
    if not isinstance(b.get("answers"), list) or not all(isinstance(a, dict) for a in b["answers"]):
        raise HTTPError(400, {"answers": ["Expected a list of answers."]})
    for a in b["answers"]:
        row = {"internal_assignes": [], "external_assignes": [], "notes": [], "corrective_actions": [], "photos": [],
               **sh_generic(a, h.user, None), "external_observation_id": obs["id"], "user": h.user["id"]}
        if "app" in obs:
            row["app"] = obs["app"]
        store("answers", row, h.user)
    return {}

def batch_report(h):
    b = h.json()
    need(b, "observation_ids", "parties", "allow_parties_na", "app_id")
    row = store("batch_reports", {**keys(b, "observation_ids parties allow_parties_na"), "app": b["app_id"],
                                  "user": h.user["id"]}, h.user)
    row["url"] = "%s/media/batch_report_%d.pdf" % (BASE, row["id"])
    return keys(row, "id url")

def upload_image(h):
    ctype = h.headers.get("Content-Type", "")
    if not ctype.startswith("multipart/form-data"):
        raise HTTPError(400, {"detail": "expected multipart/form-data"})
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + h.raw)
    if not msg.is_multipart():
        raise HTTPError(400, {"detail": "bad multipart body"})
    parts = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True) for p in msg.iter_parts()}
    if not parts.get("image") or parts.get("is_visible") not in (b"true", b"false"):
        raise HTTPError(400, {"image": ["An image file and is_visible (true/false) are required."]})

    def num(name):
        v = (parts.get(name) or b"").strip()
        try:
            return float(v) if v else None
        except ValueError:
            raise HTTPError(400, {name: ["A valid number is required."]})
    row = store("images", {"is_visible": parts["is_visible"] == b"true", "is_deleted": False, "lat": num("lat"),
                           "lng": num("lon"), "location_age": num("location_age"),
                           "location_radius": num("location_radius")}, h.user)
    row["url"] = "%s/media/%d.jpg" % (BASE, row["id"])
    MEDIA[row["id"]] = parts["image"]
    return respond("images", row)

def copy_image(h, id_):
    src = get_or_404("images", id_)
    row = store("images", {k: copy.deepcopy(v) for k, v in src.items() if k not in ("id", "updated_at")}, h.user)
    row["url"] = "%s/media/%d.jpg" % (BASE, row["id"])
    if src["id"] in MEDIA:
        MEDIA[row["id"]] = MEDIA[src["id"]]
    return respond("images", row)

def delete_device(h, reg_id):
    reg_id = unquote(reg_id)
    DB["devices"] = [r for r in rows("devices") if r.get("registration_id") != reg_id]
    return {"registration_id": reg_id, "active": False}

def media(h, id_):  # the bytes of an uploaded image
    return MEDIA.get(int(id_)) or get_or_404("no such media", None)

LISTS = ("safety_topics|app_projects|projects|categories|cabinets|cabinet_files|procedures|process_flows|questions|"
         "client_app_questions|observations|answers|forms|reports|report_fields|issues|employees|lessons|"
         "toolbox_topics|toolbox_talks|users")
WRITABLE = ("lessons|observations|answers|notes|toolbox_notes|observation_notes|corrective_actions|internal_assignees|"
            "external_assignees|external_contacts|report_fields|report_field_multi_answers|signatures|sketches|"
            "toolbox_talks")
# (method, path regex, handler, needs a token); paths match with or without the trailing slash
ROUTES = [(m, re.compile("^/" + p + "/?$"), f, auth) for m, p, f, auth in [
    ("POST", r"api/auth/forgot_username", forgot("email"), False),
    ("POST", r"api/auth/forgot_password", forgot("username"), False),
    ("POST", r"api/auth/token", sign_in, False),
    ("GET", r"api/auth/user", get_user, True),
    ("GET", r"api/(%s)" % LISTS, list_rows, True),
    ("GET", r"api/(answers|observations)/(\d+)", lambda h, c, id_: get_or_404(c, id_), True),
    ("GET", r"api/deep_links", deep_link, True),
    ("GET", r"api/app_update", app_update, True),
    ("POST", r"api/(%s|reports|devices)" % WRITABLE, create, True),
    ("PUT", r"api/(%s|images)/(\d+)" % WRITABLE, update, True),
    ("POST", r"api/observations/(\d+)/answers", post_answers, True),
    ("POST", r"api/batch_reports", batch_report, True),
    ("PUT", r"api/(reports|observations|toolbox_talks|lessons|answers)/(\d+)/status", set_status, True),
    ("DELETE", r"api/(signatures|sketches|images)/(\d+)", delete, True),
    ("POST", r"api/images", upload_image, True),
    ("POST", r"api/images/(\d+)/copy", copy_image, True),
    ("DELETE", r"api/devices/([^/]+)", delete_device, True),
    ("GET", r"media/(\d+)\.jpg", media, False)]]

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(n)
                self.rfile.readline()
                if n == 0:
                    return data
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json(self):
        try:
            b = json.loads(self.raw or b"null")
        except ValueError:
            raise HTTPError(400, {"detail": "JSON parse error"})
        if not isinstance(b, dict):
            raise HTTPError(400, {"detail": "expected a JSON object"})
        return b

    def auth(self):
        parts = self.headers.get("Authorization", "").split()
        if len(parts) != 2 or parts[0].lower() != "token" or parts[1] not in TOKENS:
            raise HTTPError(401, {"detail": "Invalid token." if parts else "Authentication credentials were not provided."})
        return TOKENS[parts[1]]

    def send(self, status, data, headers=None):
        if isinstance(data, bytes):
            body, ctype = data, "image/jpeg"
        else:
            body, ctype = (data if isinstance(data, str) else json.dumps(data)).encode(), "application/json"
        self.send_response(status)
        for k, v in {"Content-Type": ctype, "Content-Length": str(len(body)), **(headers or {})}.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def dispatch(self):
        try:
            self.raw = self.read_body()
            path = urlsplit(self.path).path
            self.q = dict(parse_qsl(urlsplit(self.path).query, keep_blank_values=True))
            allowed = []
            for method, rx, fn, needs_token in ROUTES:
                m = rx.match(path)
                if m and method != self.command:
                    allowed.append(method)
                elif m:
                    with LOCK:  # one request at a time touches the rows; encode before letting go
                        self.user = self.auth() if needs_token else None
                        result = fn(self, *m.groups())
                        result = result if isinstance(result, bytes) else json.dumps(result)
                    return self.send(200, result)
            if allowed:
                raise HTTPError(405, {"detail": "Method not allowed."}, {"Allow": ", ".join(allowed)})
            raise HTTPError(404, {"detail": "Not found."})
        except HTTPError as e:
            self.send(e.status, e.body, e.headers)
        except (ValueError, TypeError, AttributeError, KeyError) as e:  # a malformed body or query
            print("400 %s %s: %r" % (self.command, self.path, e), file=sys.stderr)
            self.send(400, {"detail": "Bad request: %s" % e})
        except Exception:
            traceback.print_exc()
            self.send(500, {"detail": "Server error."})

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = do_OPTIONS = dispatch

def main():
    global BASE
    ap = argparse.ArgumentParser(description="Stand-in REST server for the app (127.0.0.1 only).")
    ap.add_argument("seed", help="seed JSON file")
    ap.add_argument("--port", type=int, default=8765)
    args = ap.parse_args()
    try:
        with open(args.seed, encoding="utf-8") as f:
            SEED.update(json.load(f))
    except (OSError, ValueError) as e:
        sys.exit("cannot read seed %s: %s" % (args.seed, e))
    USERS.extend(SEED.get("users", []))
    for c, rs in SEED.get("collections", {}).items():
        DB[c] = [norm_dates({**r, "updated_at": r.get("updated_at") or now()}) for r in rs]
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    BASE = "http://127.0.0.1:%d" % srv.server_address[1]
    for sig in (signal.SIGINT, signal.SIGTERM):  # both stop it like Ctrl-C (even when started in the background)
        signal.signal(sig, signal.default_int_handler)
    print("listening on %s/" % BASE, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()

if __name__ == "__main__":
    main()
