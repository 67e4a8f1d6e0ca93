#!/bin/sh
# Stops the monitor of this home (this script's folder): its pid is the java whose webapp.root is this home's app.
cd "$(dirname "$0")" || exit 1
for pid in $(pgrep -f "webapp.root=$PWD/app "); do
    kill "$pid"
    while kill -0 "$pid" 2>/dev/null; do sleep 1; done
done
