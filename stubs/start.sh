#!/usr/bin/env bash
# Starts the stand-in for media-server.example on this machine (run as root): the name points at
# 127.0.0.1, /system/bin/ping is Debian's ping (the app's latency test runs that path), and the
# server runs in the background with its output in stubs/server.log and its PID in stubs/server.pid.
set -eu
cd "$(dirname "$0")"
grep -q ' media-server.example$' /etc/hosts || echo '127.0.0.1 media-server.example' >> /etc/hosts
mkdir -p /system/bin
[ -e /system/bin/ping ] || ln -s "$(command -v ping)" /system/bin/ping
answers() { (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; }
if ! answers; then
    nohup java MediaServer.java www > server.log 2>&1 &
    echo $! > server.pid
fi
for _ in $(seq 100); do
    answers && exit 0
    sleep 0.2
done
echo "media-server.example stand-in did not start; see stubs/server.log" >&2
exit 1
