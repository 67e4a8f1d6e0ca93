#!/bin/sh
# Restarts the monitor of this home: stopMonitor.sh, then startMonitor.sh.
cd "$(dirname "$0")" || exit 1
./stopMonitor.sh
exec ./startMonitor.sh
