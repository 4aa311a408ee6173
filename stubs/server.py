#!/usr/bin/env python3
"""STAND-IN for the app's far side on the network (the podcasts' feeds and episode files, the radio
station and its status page, the RSS and YouTube feeds): a static server of the files in
stubs/www on http://localhost:8089/. The app's resources point at this address. It ends when the
process that started it does."""
import functools, http.server, os, sys, threading, time

handler = functools.partial(http.server.SimpleHTTPRequestHandler,
                            directory=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'www'))
handler.func.log_message = lambda *args: None
port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
server = http.server.ThreadingHTTPServer(('127.0.0.1', port), handler)
parent = os.getppid()


def watch_parent():
    while os.getppid() == parent:
        time.sleep(1)
    os._exit(0)


threading.Thread(target=watch_parent, daemon=True).start()
server.serve_forever()
