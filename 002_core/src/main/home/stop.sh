#!/bin/sh
# Stops the robot of this home (this script's folder): its pid is the java whose monitor.home is this home, as
# bin/startup.sh starts it. The monitor's unregister.json runs it as bash <home>/stop.sh.
cd "$(dirname "$0")" || exit 1
for pid in $(pgrep -f "monitor.home=$PWD "); do
    kill "$pid"
    while kill -0 "$pid" 2>/dev/null; do sleep 1; done
done
