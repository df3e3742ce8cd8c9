#!/usr/bin/env bash
# Stops the Samba that start.sh started (the pids under target/samba/run/pid).
DIR="$(cd "$(dirname "$0")/../.." && pwd)/target/samba"
for f in "$DIR"/run/pid/smbd.pid "$DIR"/run/pid/samba-dcerpcd.pid; do
    [ -s "$f" ] && kill -TERM "$(cat "$f")" 2>/dev/null
done
exit 0
