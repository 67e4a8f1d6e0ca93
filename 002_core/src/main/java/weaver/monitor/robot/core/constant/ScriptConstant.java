package weaver.monitor.robot.core.constant;

/**
 * Constants shared by the scripts the robot runs.
 */
public class ScriptConstant {

    /**
     * A script prints this line between its progress output and its result; lines before it are
     * pushed to the page as they come, lines after it are returned.
     */
    public static final String SCRIPT_RESULT_SEPARATOR = "##monitor-script-result##";
}
