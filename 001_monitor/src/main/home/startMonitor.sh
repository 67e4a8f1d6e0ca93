#!/bin/sh
# Starts the monitor of this home (this script's folder) in the background, as README starts it, with the java
# of JAVA_HOME (the emonitor-master unit sets it) or else of jdk_dir in package/config/install.properties.
# The emonitor-master unit (ExecStart), start_all.sh and restartMonitor.sh run it as <home>/startMonitor.sh.
cd "$(dirname "$0")" || exit 1
JAVA_HOME=${JAVA_HOME:-$(sed -n 's/^jdk_dir=//p' package/config/install.properties)}
nohup "$JAVA_HOME/bin/java" -Dfile.encoding=UTF-8 -Dwebapp.root="$PWD/app" -cp "$PWD/lib/*" weaver.monitor.MonitorApplication >monitor.out 2>&1 &
