#!/usr/bin/env python3
"""STAND-IN for the app's far side on the network (the podcasts' feeds and episode files, the radio
station and its status page, the RSS and YouTube feeds): a static server of the files in
stubs/www on http://localhost:8089/. The app's resources point at this address."""
import functools, http.server, os, sys

handler = functools.partial(http.server.SimpleHTTPRequestHandler,
                            directory=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'www'))
handler.func.log_message = lambda *args: None
port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
http.server.ThreadingHTTPServer(('127.0.0.1', port), handler).serve_forever()
