#!/usr/bin/env bash
# Starts the stand-in server for the app's hosts (see server.py).
# Makes, if missing, stubs/.run/{key.pem,cert.pem,truststore.p12} (store password "changeit").
# Usage: stubs/start.sh [--foreground]     address: env STUB_HOST (default 127.0.0.1), STUB_PORT (default 443)
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$DIR/.run"
PORT="${STUB_PORT:-443}"
export STUB_HOST="${STUB_HOST:-127.0.0.1}"
HOSTS="warehouse.example warehouse-api.example inventory.example depot-app.example stock-api.example stats.example api.example"
mkdir -p "$RUN"

if [ ! -s "$RUN/cert.pem" ] || [ ! -s "$RUN/key.pem" ]; then
    SAN="DNS:localhost,IP:127.0.0.1"
    for h in $HOSTS; do SAN="$SAN,DNS:$h"; done
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 \
        -keyout "$RUN/key.pem" -out "$RUN/cert.pem" \
        -subj "/CN=warehouse.example" -addext "subjectAltName=$SAN" \
        -addext "basicConstraints=critical,CA:TRUE" 2>/dev/null
    rm -f "$RUN/truststore.p12"
    echo "made $RUN/cert.pem"
fi
if [ ! -s "$RUN/truststore.p12" ]; then
    keytool -importcert -storetype PKCS12 -noprompt -alias stub-server \
        -file "$RUN/cert.pem" -keystore "$RUN/truststore.p12" -storepass changeit >/dev/null 2>&1 || { echo "keytool failed" >&2; exit 1; }
    echo "made $RUN/truststore.p12"
fi

if [ "${1:-}" = "--foreground" ]; then
    exec python3 -u "$DIR/server.py"
fi

if [ -s "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
    echo "already running, pid $(cat "$RUN/server.pid")"
    exit 0
fi

nohup python3 -u "$DIR/server.py" >"$RUN/server.log" 2>&1 </dev/null &
PID=$!
echo "$PID" >"$RUN/server.pid"

check() {
    python3 - "$PORT" "$RUN/cert.pem" <<'PY'
import os, socket, ssl, sys
ctx = ssl.create_default_context(cafile=sys.argv[2])
with socket.create_connection((os.environ["STUB_HOST"], int(sys.argv[1])), timeout=2) as s:
    with ctx.wrap_socket(s, server_hostname="warehouse.example"):
        pass
PY
}
for _ in $(seq 1 30); do
    if ! kill -0 "$PID" 2>/dev/null; then
        echo "server exited; log tail:" >&2; tail -n 20 "$RUN/server.log" >&2
        rm -f "$RUN/server.pid"; exit 1
    fi
    if check 2>/dev/null; then
        echo "stand-in server up: https://$STUB_HOST:$PORT pid $PID (log $RUN/server.log)"
        exit 0
    fi
    sleep 0.5
done
echo "server did not answer on port $PORT within 15 s; log tail:" >&2
tail -n 20 "$RUN/server.log" >&2
kill "$PID" 2>/dev/null || true
rm -f "$RUN/server.pid"
exit 1
