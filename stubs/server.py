#!/usr/bin/env python3
"""Stand-in for the publisher (https://publisher.example/), on localhost at the port given (default 8080).
Its data are the JSON files beside it; any other path is a file under site/."""
import datetime, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = {n: json.load(open(f"{HERE}/{n}.json")) for n in ("profiles", "accounts", "weather")}
TOKENS = {}  # registered token: ids of the topics it follows


def profile(q):
    versions = DATA["profiles"][q["id"]]["versions"]
    return versions[q.get("version") or max(versions, key=int)]


def markers(q):
    if q.get("authtoken") not in DATA["accounts"]:
        raise PermissionError
    return {"markers": sorted(DATA["accounts"][q["authtoken"]], key=lambda m: m["time"], reverse=True)}


def notification(q):
    topics, token, action = DATA["profiles"][q["profile"]]["topics"], q.get("token"), q["action"]
    if action == "topics":
        return {"topics": [dict(t, subscribed=t["id"] in TOKENS.get(token, ())) for t in topics]}
    if action == "register":
        success = bool(token)
        TOKENS.setdefault(token, set())
    elif action == "token_refresh":
        success = q["old_token"] in TOKENS
        if success:
            TOKENS[q["new_token"]] = TOKENS.pop(q["old_token"])
    else:
        success = token in TOKENS and q["topic"] in [t["id"] for t in topics]
        if success:
            getattr(TOKENS[token], {"subscribe": "add", "unsubscribe": "discard"}[action])(q["topic"])
    return {"success": success}


def forecast(q):
    place, now = DATA["weather"][q["zipcode"]], datetime.datetime.now().replace(minute=0, second=0, microsecond=0)
    low, high, conditions = place["low"], place["high"], place["conditions"]
    sky = lambda t: conditions[t.toordinal() % len(conditions)]
    if q["type"] == "daily":
        days = [now.date() + datetime.timedelta(days=i) for i in range(int(q["period"]))]
        return {"forecast": [{"date": d.isoformat(), "high": high, "low": low, "conditions": sky(d)} for d in days]}
    hours = [now + datetime.timedelta(hours=i) for i in range(int(q["period"]))]
    warmth = lambda t: abs((t.hour + 9) % 24 - 12) / 12  # 0 at 3:00, 1 at 15:00
    return {"forecast": [{"time": t.isoformat(), "temperature": round(low + (high - low) * warmth(t)),
                          "conditions": sky(t)} for t in hours]}


API = {"app/profile": profile, "video/get_recent_markers": markers, "app/notification": notification,
       "weather/forecast": forecast}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        job = API.get(url.path.removeprefix("/tncms/webservice/v1/"))
        try:
            code, body = 200, json.dumps(job({k: v[0] for k, v in parse_qs(url.query).items()})) if job else \
                open(f"{HERE}/site{url.path}").read()
        except PermissionError:
            code, body = 401, "{}"
        except (KeyError, OSError, ValueError):
            code, body = 404, "{}"
        self.send_response(code)
        self.end_headers()
        self.wfile.write(body.encode())


ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
