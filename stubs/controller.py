#!/usr/bin/env python3
# Stand-in for the ESP32 LED controller, which can't be had here. Bound to 127.0.0.1, it holds
# a real layout state, answers discovery ("AT_AMBI_WHO" on UDP 21325) with that state as JSON,
# serves it over HTTP on port 80 at /layout (GET returns it; a JSON POST merges the fields sent
# and returns the new state), and prints every frame it receives on UDP 19446 and 21324.
import json
import socket
import threading
from http.server import BaseHTTPRequestHandler, HTTPServer

HOST = "127.0.0.1"
LAYOUT_PATH = "/layout"
state = {"topCount": 36, "bottomCount": 36, "leftCount": 24, "rightCount": 24,
         "startCorner": 0, "direction": 0}
lock = threading.Lock()


def snapshot():
    with lock:
        return json.dumps(state).encode()


def discovery():
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind((HOST, 21325))
    while True:
        data, sender = s.recvfrom(2048)
        if data == b"AT_AMBI_WHO":
            s.sendto(snapshot(), sender)


def colours(rgb, n=4):
    return " ".join("#%02x%02x%02x" % tuple(rgb[i:i + 3]) for i in range(0, min(len(rgb), n * 3), 3))


def frames(port):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind((HOST, port))
    while True:
        data, _ = s.recvfrom(65535)
        if data[:4] == b"ATX\x00":
            print("yield: back to own effects", flush=True)
        elif data[:4] == b"ATL\x01" and len(data) >= 6:
            print("ATL frame: %d LEDs, first %s" % ((data[4] << 8) | data[5], colours(data[6:])), flush=True)
        elif data[:2] == b"\x02\x02":
            print("WLED frame: %d LEDs, first %s" % ((len(data) - 2) // 3, colours(data[2:])), flush=True)
        else:
            print("unknown datagram of %d bytes on %d" % (len(data), port), flush=True)


class Layout(BaseHTTPRequestHandler):
    def reply(self, code, body):
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path != LAYOUT_PATH:
            return self.reply(404, b'{"error":"not found"}')
        self.reply(200, snapshot())

    def do_POST(self):
        if self.path != LAYOUT_PATH:
            return self.reply(404, b'{"error":"not found"}')
        try:
            sent = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.reply(400, b'{"error":"bad json"}')
        with lock:
            for key in state:
                if key in sent:
                    state[key] = int(sent[key])
        self.reply(200, snapshot())


if __name__ == "__main__":
    threading.Thread(target=discovery, daemon=True).start()
    for p in (19446, 21324):
        threading.Thread(target=frames, args=(p,), daemon=True).start()
    print("controller stand-in on %s: discovery 21325, HTTP 80%s, frames 19446/21324" % (HOST, LAYOUT_PATH), flush=True)
    HTTPServer((HOST, 80), Layout).serve_forever()
