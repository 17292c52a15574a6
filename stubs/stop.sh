#!/usr/bin/env bash
# Stops the stand-in server started by start.sh (by the pid in .run/server.pid).
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/.run/server.pid"
if [ ! -s "$PIDFILE" ]; then echo "not running (no pid file)"; exit 0; fi
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
    if kill -0 "$PID" 2>/dev/null; then kill -9 "$PID"; sleep 0.2; fi
    echo "stopped pid $PID"
else
    echo "pid $PID was not running"
fi
rm -f "$PIDFILE"
