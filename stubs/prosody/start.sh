#!/bin/bash
# Starts the chat server (Debian's prosody with prosody.cfg.lua beside this script) in the background
# and waits until 127.0.0.1:5222 accepts connections. Does nothing when it is already up.
# Usage: start.sh [data dir]   (default /tmp/telvaria-prosody)
DIR=$(cd "$(dirname "$0")" && pwd)
DATA=${1:-/tmp/telvaria-prosody}
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if up; then exit 0; fi
mkdir -p "$DATA"
DATA=$(cd "$DATA" && pwd)
PROSODY_DATA=$DATA nohup prosody --config "$DIR/prosody.cfg.lua" >"$DATA/stdout.log" 2>&1 </dev/null &
for i in $(seq 100); do
	if up; then exit 0; fi
	sleep 0.2
done
echo "prosody did not start; see $DATA" >&2
exit 1
