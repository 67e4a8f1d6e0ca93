package weaver.monitor.rule.common.ui.imservice.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.RuntimeUtil;

/**
 * Scripts that the monitor hands to its robots.
 */
public class MonitorRuleService {

    /**
     * Writes the robot's bin/catalina.sh (start, stop, run of the robot from its folder, as README
     * starts it) into the monitor's cmd folder, from where it is sent to the robot; returns its text.
     */
    public String builderSH(MonitorInfo monitorInfo) throws IOException {
        String dir = monitorInfo.getMonitorDir();
        String text = "#!/bin/sh\n"
                + "ROBOT_HOME=\"" + dir + "\"\n"
                + "JAVA=\"${JAVA_HOME:+$JAVA_HOME/bin/}java\"\n"
                + "case \"$1\" in\n"
                + "  stop) pkill -f \"monitor.home=$ROBOT_HOME \" ;;\n"
                + "  run) exec \"$JAVA\" -Dmonitor.home=\"$ROBOT_HOME\" -cp \"$ROBOT_HOME/lib/*\" weaver.monitor.robot.core.MonitorRobot ;;\n"
                + "  *) nohup \"$JAVA\" -Dmonitor.home=\"$ROBOT_HOME\" -cp \"$ROBOT_HOME/lib/*\" weaver.monitor.robot.core.MonitorRobot > \"$ROBOT_HOME/robot.out\" 2>&1 & ;;\n"
                + "esac\n";
        File file = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "cmd", "catalina.sh");
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return text;
    }
}
