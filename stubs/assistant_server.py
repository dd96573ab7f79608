#!/usr/bin/env python3
"""Stand-in for the app maker's AI server (which asks Gemini or Claude); it is not that server.

Usage: python3 stubs/assistant_server.py PORT APP_KEY
Listens on 127.0.0.1:PORT for the app's POST (JSON: sender, message, group, away, history,
provider, info; the app key in the X-App-Key header). A wrong key gets 401. The reply is the line
of `info` that shares the most words with the message, else a short answer naming the sender and
quoting the message; `via` is the provider asked.
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT, KEY = int(sys.argv[1]), sys.argv[2]


def words(text):
    return set(re.findall(r"\w+", text.lower()))


def answer(req):
    asked = words(req.get("message", ""))
    best, shared = "", 0
    for line in req.get("info", "").splitlines():
        n = len(words(line) & asked)
        if n > shared:
            best, shared = line.strip(), n
    return best or 'Olá %s! Recebi sua mensagem: "%s".' % (req.get("sender", ""), req.get("message", ""))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("X-App-Key") != KEY:
            code, out = 401, {"error": "chave do app inválida"}
        else:
            req = json.loads(body or b"{}")
            code, out = 200, {"reply": answer(req), "via": req.get("provider", "")}
        data = json.dumps(out).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


server = HTTPServer(("127.0.0.1", PORT), Handler)
print("listening on 127.0.0.1:%d" % PORT, flush=True)
server.serve_forever()
