#!/bin/sh
# Starts what this home runs, the monitor, at boot (the @reboot line of /etc/crontab).
exec "$(dirname "$0")/startMonitor.sh"
