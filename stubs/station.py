#!/usr/bin/env python3
"""Stand-in for the radio station's server, which can't be had here. From its start it plays the
tracks of tracks.txt in turn, round and round, by the clock, and serves what the app reads:
api/NowPlaying (the track on air), api/History (the tracks played before it, most recent first),
logo.png and art/N.png (a plain solid PNG for each track).
Usage: python3 stubs/station.py [port [seconds per track]]  (defaults: 8051, 30)"""
import http.server, json, os, struct, sys, time, zlib

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8051
SECONDS = float(sys.argv[2]) if len(sys.argv) > 2 else 30
TRACKS = [line.strip() for line in open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "tracks.txt")) if line.strip()]
HISTORY = 5
START = time.time()


def png(rgb, size=64):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Station(http.server.BaseHTTPRequestHandler):
    def track(self, played):
        number = played % len(TRACKS)
        art = "http://%s/art/%d.png" % (self.headers["Host"], number)
        return {"title": TRACKS[number], "artwork_url": art, "artwork_url_large": art}

    def do_GET(self):
        on_air = int((time.time() - START) // SECONDS)
        if self.path == "/api/NowPlaying":
            self.send(json.dumps({"current_track": self.track(on_air)}).encode(), "application/json")
        elif self.path == "/api/History":
            tracks = [self.track(on_air - back) for back in range(1, HISTORY + 1)]
            self.send(json.dumps({"tracks": tracks}).encode(), "application/json")
        elif self.path == "/logo.png":
            self.send(png((170, 30, 40)), "image/png")
        elif self.path.startswith("/art/") and self.path[5:-4].isdigit() and int(self.path[5:-4]) < len(TRACKS):
            number = int(self.path[5:-4])
            self.send(png((40 * number % 256, 200 - 30 * number % 200, 90 + 50 * number % 160)), "image/png")
        else:
            self.send_error(404)

    def log_message(self, *args):
        pass

    def send(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.ThreadingHTTPServer(("localhost", PORT), Station).serve_forever()
