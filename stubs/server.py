#!/usr/bin/env python3
"""A small stand-in for ESPN's site API and Google News RSS, for local runs and tests of the app.

It serves one Liga MX tournament computed from stubs/league.json at request time, with only the
fields that the app's EspnRepository reads. The current tournament is the one holding today (UTC):
Apertura runs July 1 to December 31 (season = this year), Clausura January 1 to June 30
(season = last year). league.json holds no absolute dates: played matches sit at a fraction of
[tournament start, now] and unplayed ones at a fraction of [now, tournament end], so the app always
sees results and fixtures. Scores, the table, the leaders, line-ups and box scores are all derived
from the matches' goals, cards and substitutions.

Usage: python3 stubs/server.py [PORT]
Listens on 127.0.0.1:PORT (0 or omitted = any free port), prints its base address
http://127.0.0.1:PORT as the first and only line on stdout, logs each request on stderr, and
serves until killed. The app is pointed at it with the system property syvibex.host=http://127.0.0.1:PORT.

Paths (anything else, an unknown club or an unknown match answers 404):
  /apis/v2/sports/soccer/mex.1/standings?season=Y     table (children without entries if Y is not current)
  /apis/site/v2/sports/soccer/mex.1/scoreboard?dates=YYYYMM[DD]
  /apis/site/v2/sports/soccer/mex.1/statistics?season=Y
  /apis/site/v2/sports/soccer/mex.1/news?team=ID
  /apis/site/v2/sports/soccer/mex.1/teams/ID[/schedule|/roster]
  /apis/site/v2/sports/soccer/mex.1/summary?event=ID
  /rss/search?q=...                                   Google News RSS (query ignored)
"""
import json
import re
import sys
from collections import Counter
from datetime import datetime, timedelta, timezone
from email.utils import format_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

DATA = json.loads(Path(__file__).with_name("league.json").read_text(encoding="utf-8"))
CLUBS = {c["id"]: c for c in DATA["clubs"]}
PLAYERS = {p[0]: {"id": p[0], "name": p[1], "jersey": p[2], "pos": p[3], "age": p[4], "nat": p[5], "club": c["id"]}
           for c in DATA["clubs"] for p in c["players"]}
POSITIONS = {"G": "Portero", "D": "Defensa", "M": "Mediocampista", "F": "Delantero"}
GOAL_TYPES = {"": "goal", "header": "goal---header", "penalty": "penalty---scored", "own": "own-goal"}
SITE = "/apis/site/v2/sports/soccer/mex.1"
MEXICO = timezone(timedelta(hours=-6))  # Mexico City, no daylight saving time since 2022
UTC = timezone.utc


def squad(club):
    """Line-up rule: the first players of the club start (at most 11), the last two are the bench."""
    ids = [p[0] for p in club["players"]]
    n = min(11, len(ids) - 2)
    return ids[:n], ids[n:]


def check_data():
    """Fails at start-up if a match names a player of another club or an impossible substitution."""
    for m in DATA["matches"]:
        assert ("played" in m) != ("upcoming" in m), m["id"]
        sides = (m["home"], m["away"])
        for g in m.get("goals", []):
            assert PLAYERS[g[1]]["club"] in sides and (not g[2] or PLAYERS[g[2]]["club"] in sides), m["id"]
        for c in m.get("cards", []):
            assert PLAYERS[c[1]]["club"] in sides and c[2] in "YR", m["id"]
        for _, p_in, p_out in m.get("subs", []):
            starters, bench = squad(CLUBS[PLAYERS[p_in]["club"]])
            assert PLAYERS[p_in]["club"] in sides and p_in in bench and p_out in starters, m["id"]


def tournament(now):
    y = now.year
    if now.month >= 7:
        return {"season": y, "clausura": False, "start": datetime(y, 7, 1, tzinfo=UTC), "end": datetime(y + 1, 1, 1, tzinfo=UTC)}
    return {"season": y - 1, "clausura": True, "start": datetime(y, 1, 1, tzinfo=UTC), "end": datetime(y, 7, 1, tzinfo=UTC)}


def side_of(m, player_id):
    return 0 if PLAYERS[player_id]["club"] == m["home"] else 1


def goal_side(m, g):
    """The side that scores: the scorer's, or the other one for an own goal."""
    own = len(g) > 3 and g[3] == "own"
    return side_of(m, g[1]) ^ own


def league(now):
    """The tournament and its matches, dated relative to now, with their scores."""
    t = tournament(now)
    matches = []
    for m in DATA["matches"]:
        if "played" in m:  # finished at least a few hours before now
            margin = min(timedelta(hours=3), (now - t["start"]) / 2)
            lo, hi = t["start"], now - margin
            when = lo + m["played"] * (hi - lo)
        else:  # at least a few hours after now, before the tournament's end
            margin = min(timedelta(hours=3), (t["end"] - now) / 4)
            lo, hi = now + margin, t["end"] - margin
            when = lo + m["upcoming"] * (hi - lo)
        # A usual kick-off time (17, 19 or 21 h in Mexico) on that local day, when it stays in bounds.
        usual = when.astimezone(MEXICO).replace(hour=17 + 2 * (int(m["id"]) % 3), minute=0).astimezone(UTC)
        when = (usual if lo <= usual <= hi else when).replace(second=0, microsecond=0)
        score = [0, 0]
        for g in m.get("goals", []):
            score[goal_side(m, g)] += 1
        matches.append(dict(m, dt=when, date=when.strftime("%Y-%m-%dT%H:%MZ"), done="played" in m, score=score))
    matches.sort(key=lambda m: m["dt"])
    return t, matches


def team_json(cid):
    c = CLUBS[cid]
    return {"id": cid, "displayName": c["name"], "shortDisplayName": c["short"], "abbreviation": c["abbr"], "color": c["color"]}


def kickoff_text(dt):
    local = dt.astimezone(MEXICO)
    return f"{local.month}/{local.day} - {local.strftime('%I:%M %p').lstrip('0')} CST"


def competition(m):
    comp = {
        "date": m["date"],
        "competitors": [],
        "status": {"type": {"state": "post", "shortDetail": "FT"} if m["done"] else {"state": "pre", "shortDetail": kickoff_text(m["dt"])}},
        "venue": {"fullName": CLUBS[m["home"]]["venue"][0]},
    }
    for side, cid in enumerate((m["home"], m["away"])):
        item = {"homeAway": ("home", "away")[side], "team": team_json(cid)}
        if m["done"]:
            item["score"] = str(m["score"][side])
            item["winner"] = m["score"][side] > m["score"][1 - side]
        comp["competitors"].append(item)
    if m.get("leg"):
        comp["leg"] = {"displayValue": m["leg"]}
    return comp


def event_json(m):
    return {"id": m["id"], "date": m["date"], "seasonType": {"name": "Regular Season"}, "competitions": [competition(m)]}


def table(matches):
    """Club id -> row of figures, from the played matches; ranked by points, goal difference, goals."""
    keys = ["gamesPlayed", "wins", "ties", "losses", "pointsFor", "pointsAgainst"]
    keys += [f"{where}{r}" for where in ("home", "away") for r in ("Wins", "Ties", "Losses")]
    rows = {cid: dict.fromkeys(keys, 0) for cid in CLUBS}
    for m in matches:
        if not m["done"]:
            continue
        for side, cid in enumerate((m["home"], m["away"])):
            gf, ga = m["score"][side], m["score"][1 - side]
            result = "wins" if gf > ga else "ties" if gf == ga else "losses"
            row = rows[cid]
            row["gamesPlayed"] += 1
            row["pointsFor"] += gf
            row["pointsAgainst"] += ga
            row[result] += 1
            row[("home", "away")[side] + result.capitalize()] += 1
    for row in rows.values():
        row["pointDifferential"] = row["pointsFor"] - row["pointsAgainst"]
        row["points"] = 3 * row["wins"] + row["ties"]
    order = sorted(rows, key=lambda c: (-rows[c]["points"], -rows[c]["pointDifferential"], -rows[c]["pointsFor"], CLUBS[c]["name"]))
    for rank, cid in enumerate(order, 1):
        rows[cid]["rank"] = rank
    return {cid: rows[cid] for cid in order}


TABLE_STATS = ["rank", "gamesPlayed", "wins", "ties", "losses", "pointsFor", "pointsAgainst", "pointDifferential", "points"]


def standings(t, matches, season):
    name = f"{t['season'] + 1} Torneo Clausura" if t["clausura"] else f"{t['season']} Torneo Apertura"
    if season != str(t["season"]):  # other seasons: no entries, as ESPN answers for a season without a table
        return {"name": DATA["name"], "children": [{"name": f"{season} Torneo Apertura", "standings": {"entries": []}}]}
    block = {"season": t["season"], "seasonDisplayName": f"{t['season']}-{(t['season'] + 1) % 100:02d}", "entries": []}
    for cid, row in table(matches).items():
        stats = [{"name": "rank", "value": row["rank"]}, {"name": "rankChange", "value": 0}]
        stats += [{"name": k, "value": row[k]} for k in TABLE_STATS[1:]]
        entry = {"team": team_json(cid), "stats": stats}
        if row["rank"] <= DATA["playoff"]["places"]:
            entry["note"] = {"description": DATA["playoff"]["note"]}
        block["entries"].append(entry)
    return {"name": DATA["name"], "children": [{"name": name, "standings": block}]}


def statistics(t, matches, season):
    goals, assists = Counter(), Counter()
    for m in matches:
        for g in m.get("goals", []):
            if goal_side(m, g) == side_of(m, g[1]):  # own goals don't count for the scorer
                goals[g[1]] += 1
            if g[2]:
                assists[g[2]] += 1
    played = {cid: row["gamesPlayed"] for cid, row in table(matches).items()}

    def leaders(counter):
        if season != str(t["season"]):
            return []
        ranked = sorted(counter, key=lambda pid: (-counter[pid], PLAYERS[pid]["name"]))
        return [{"athlete": {"id": pid, "displayName": PLAYERS[pid]["name"], "jersey": PLAYERS[pid]["jersey"],
                             "team": team_json(PLAYERS[pid]["club"])},
                 "value": counter[pid],
                 "displayValue": f"M: {played[PLAYERS[pid]['club']]}, G: {goals[pid]}, A: {assists[pid]}"} for pid in ranked]
    return {"stats": [{"name": "goalsLeaders", "leaders": leaders(goals)}, {"name": "assistsLeaders", "leaders": leaders(assists)}]}


def team_payload(cid, matches):
    row = table(matches)[cid]
    names = TABLE_STATS + [f"{w}{r}" for w in ("home", "away") for r in ("Wins", "Ties", "Losses")]
    upcoming = [event_json(m) for m in matches if not m["done"] and cid in (m["home"], m["away"])]
    return {"team": dict(team_json(cid), nickname=CLUBS[cid]["nickname"],
                         record={"items": [{"stats": [{"name": n, "value": row[n]} for n in names]}]},
                         nextEvent=upcoming[:1])}


def roster_payload(cid):
    return {"athletes": [{"id": p["id"], "displayName": p["name"], "jersey": p["jersey"],
                          "position": {"abbreviation": p["pos"], "displayName": POSITIONS[p["pos"]]},
                          "age": p["age"], "citizenship": p["nat"]}
                         for p in PLAYERS.values() if p["club"] == cid]}


def key_events(m):
    raw = []  # (minute, type, team id, participant ids, scoring, short text)
    for g in m.get("goals", []):
        kind = g[3] if len(g) > 3 else ""
        scorer = PLAYERS[g[1]]["name"]
        text = {"own": f"Autogol de {scorer}", "penalty": f"Gol de penal de {scorer}"}.get(kind, f"Gol de {scorer}")
        raw.append((g[0], GOAL_TYPES[kind], (m["home"], m["away"])[goal_side(m, g)], [g[1]] + ([g[2]] if g[2] else []), True, text))
    for minute, pid, card in m.get("cards", []):
        raw.append((minute, "yellow-card" if card == "Y" else "red-card", PLAYERS[pid]["club"], [pid], False,
                    f"Tarjeta {'amarilla' if card == 'Y' else 'roja'} para {PLAYERS[pid]['name']}"))
    for minute, p_in, p_out in m.get("subs", []):
        raw.append((minute, "substitution", PLAYERS[p_in]["club"], [p_in, p_out], False,
                    f"Entra {PLAYERS[p_in]['name']} por {PLAYERS[p_out]['name']}"))
    raw.sort(key=lambda e: e[0])
    return [{"id": f"{m['id']}{i:03d}", "type": {"type": typ}, "clock": {"displayValue": f"{minute}'"}, "team": {"id": cid},
             "participants": [{"athlete": {"displayName": PLAYERS[p]["name"]}} for p in parts],
             "scoringPlay": scoring, "shortText": text}
            for i, (minute, typ, cid, parts, scoring, text) in enumerate(raw, 1)]


def boxscore(m):
    teams = []
    for side, cid in enumerate((m["home"], m["away"])):
        stats = {name: pair[side] for name, pair in m.get("stats", {}).items()}
        cards = [c[2] for c in m.get("cards", []) if side_of(m, c[1]) == side]
        stats.update(yellowCards=cards.count("Y"), redCards=cards.count("R"))
        teams.append({"homeAway": ("home", "away")[side], "team": {"id": cid},
                      "statistics": [{"name": k, "displayValue": str(v)} for k, v in stats.items()]})
    return {"teams": teams}


def lineups(m):
    came_in = {s[1] for s in m.get("subs", [])}
    went_out = {s[2] for s in m.get("subs", [])}
    result = []
    for side, cid in enumerate((m["home"], m["away"])):
        starters, bench = squad(CLUBS[cid])
        roster = []
        for place, pid in enumerate(starters + bench, 1):
            p = PLAYERS[pid]
            item = {"athlete": {"id": pid, "displayName": p["name"]}, "jersey": p["jersey"], "position": {"abbreviation": p["pos"]},
                    "starter": pid in starters, "subbedIn": pid in came_in, "subbedOut": pid in went_out}
            if pid in starters:
                item["formationPlace"] = place
            roster.append(item)
        result.append({"homeAway": ("home", "away")[side], "team": team_json(cid), "formation": CLUBS[cid]["formation"], "roster": roster})
    return result


def summary(t, m):
    venue = CLUBS[m["home"]]["venue"]
    payload = {
        "header": {"id": m["id"], "season": {"name": f"{DATA['name']}, {'Clausura' if t['clausura'] else 'Apertura'}"},
                   "competitions": [competition(m)]},
        "gameInfo": {"venue": {"fullName": venue[0], "address": {"city": venue[1], "country": venue[2]}}},
        "broadcasts": [{"name": name} for name in CLUBS[m["home"]]["tv"]],
    }
    if m["done"]:
        payload["gameInfo"]["attendance"] = m.get("attendance", 0)
        payload.update(boxscore=boxscore(m), keyEvents=key_events(m), rosters=lineups(m))
    return payload


def news_items(now, clubs):
    items = [dict(n, id=f"{c['id']}{i:04d}", when=now - timedelta(hours=n["hours"]))
             for c in clubs for i, n in enumerate(c.get("news", []), 1)]
    return sorted(items, key=lambda n: n["when"], reverse=True)


def espn_news(now, cid):
    return {"articles": [{"id": n["id"], "headline": n["headline"], "description": n["description"], "images": [{"url": n["image"]}],
                          "links": {"web": {"href": n["link"]}}, "published": n["when"].strftime("%Y-%m-%dT%H:%M:%SZ")}
                         for n in news_items(now, [CLUBS[cid]])]}


def rss(now):
    items = "".join(f"<item><title>{escape(n['headline'] + ' - ' + n['source'])}</title><link>{escape(n['link'])}</link>"
                    f"<pubDate>{format_datetime(n['when'], usegmt=True)}</pubDate></item>\n"
                    for n in news_items(now, DATA["clubs"]))
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>Google Noticias</title>'
            f"<link>https://news.google.com/</link><description>{escape(DATA['name'])}</description>\n{items}</channel></rss>\n")


def respond(path, query):
    """(status, content type, body) for a GET; None for 404."""
    now = datetime.now(UTC)
    t, matches = league(now)
    by_id = {m["id"]: m for m in matches}
    q = {k: v[0] for k, v in parse_qs(query).items()}
    season = q.get("season", str(t["season"]))
    if path == "/apis/v2/sports/soccer/mex.1/standings":
        return standings(t, matches, season)
    if path == SITE + "/scoreboard":
        dates = q.get("dates", now.strftime("%Y%m%d"))
        return {"events": [event_json(m) for m in matches if m["dt"].strftime("%Y%m%d").startswith(dates)]}
    if path == SITE + "/statistics":
        return statistics(t, matches, season)
    if path == SITE + "/news" and q.get("team") in CLUBS:
        return espn_news(now, q["team"])
    if path == SITE + "/summary" and q.get("event") in by_id:
        return summary(t, by_id[q["event"]])
    team = re.fullmatch(re.escape(SITE) + r"/teams/([^/]+)(/schedule|/roster)?/?", path)
    if team and team.group(1) in CLUBS:
        cid, part = team.groups()
        if part == "/schedule":
            return {"events": [event_json(m) for m in matches if cid in (m["home"], m["away"])]}
        return roster_payload(cid) if part == "/roster" else team_payload(cid, matches)
    if path == "/rss/search":
        return rss(now)
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        result = respond(url.path, url.query)
        if result is None:
            status, ctype, body = 404, "application/json; charset=utf-8", b'{"code":404,"message":"Not Found"}'
        elif isinstance(result, str):
            status, ctype, body = 200, "application/rss+xml; charset=utf-8", result.encode("utf-8")
        else:
            status, ctype, body = 200, "application/json; charset=utf-8", json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)



def main():
    check_data()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
