"""Replacement for the app's backend (the real server can't be had here).

Serves the three paths that helper/Api.java requests, keeping what it is given per bearer token:
  POST /online_tests/sync_session_and_responses
  GET  /online_tests/download_online_question_responses_v2?offset=N
  GET  /question_update/get_updated_questions?synced_id=N
Usage: python3 stubs/backend/server.py QUESTIONS.json [PORT]   (PORT defaults to base_url's 8091)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

BATCH_SIZE = 100
PAGE_SIZE = 50
RESPONSE_FIELDS = ("session_item_id", "question_id", "position", "result", "duration", "response",
                   "solution_request_time", "hint_request_time", "verified", "verified_at", "version",
                   "question_type", "rich_response")

users = {}  # bearer token -> {"sessions": {id: session_item}, "responses": {(session, question): response}}
questions = []


class Handler(BaseHTTPRequestHandler):
    def user(self):
        token = self.headers.get("Authorization", "")
        return users.setdefault(token, {"sessions": {}, "responses": {}})

    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if urlparse(self.path).path != "/online_tests/sync_session_and_responses":
            return self.send(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            session, responses = body["session_item"], body["responses"]
            user = self.user()
            user["sessions"][str(session["id"])] = session
            for response in responses:
                kept = {field: response.get(field) for field in RESPONSE_FIELDS}
                kept["session_item_id"] = str(session["id"])
                kept["verified"] = bool(kept["verified"])
                user["responses"][(kept["session_item_id"], kept["question_id"])] = kept
        except (ValueError, KeyError, TypeError) as e:
            return self.send(400, {"success": False, "error": str(e)})
        self.send(200, {"success": True})

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        try:
            if url.path == "/online_tests/download_online_question_responses_v2":
                offset = int(query.get("offset", ["0"])[0])
                kept = list(self.user()["responses"].values())
                batch = kept[offset * BATCH_SIZE:(offset + 1) * BATCH_SIZE]
                return self.send(200, {"is_last_batch": (offset + 1) * BATCH_SIZE >= len(kept),
                                       "online_question_responses": batch})
            if url.path == "/question_update/get_updated_questions":
                synced_id = int(query.get("synced_id", ["0"])[0])
                newer = sorted((q for q in questions if q["mod_id"] > synced_id), key=lambda q: q["mod_id"])
                return self.send(200, newer[:PAGE_SIZE])
        except ValueError as e:
            return self.send(400, {"error": str(e)})
        self.send(404, {"error": "not found"})


if __name__ == "__main__":
    with open(sys.argv[1]) as f:
        questions = json.load(f)
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8091
    print("backend replacement on http://localhost:%d" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
