#!/bin/sh
# Starts the robot of this home (the folder holding bin/) in the foreground, as README starts it,
# with the java of JAVA_HOME or else of the PATH. The monitor, the @reboot line of /etc/crontab and
# the robot's image run it as sh bin/startup.sh or <home>/bin/startup.sh.
cd "$(dirname "$0")/.." || exit 1
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Dfile.encoding=UTF-8 -Dmonitor.home="$(pwd)" -cp "lib/*" weaver.monitor.robot.core.MonitorRobot
