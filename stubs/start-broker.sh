#!/usr/bin/env bash
# Starts Debian's mosquitto as the plug-in's MQTT broker on 127.0.0.1:9004, unless one listens there.
cd "$(dirname "$0")" || exit 2
listening() { (exec 3<>/dev/tcp/127.0.0.1/9004) 2>/dev/null; }
listening && exit 0
mosquitto -c "$PWD/mosquitto.conf" -d || exit 1
for _ in $(seq 50); do listening && exit 0; sleep 0.1; done
echo "mosquitto did not start on 127.0.0.1:9004" >&2
exit 1
