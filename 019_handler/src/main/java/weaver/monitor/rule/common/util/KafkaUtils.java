package weaver.monitor.rule.common.util;

import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * Kafka of a robot's machine, run through its robot.
 */
public class KafkaUtils {
    private static final Logger logger = Logger.getLogger(KafkaUtils.class);

    /**
     * Stops kafka with the scripts of its install path and starts it again as a daemon.
     */
    public static void restartKafka(ServerInfo serverInfo) {
        String home = serverInfo.getInstallPath();
        String command = home + "/bin/kafka-server-stop.sh; sleep 10; " + home + "/bin/kafka-server-start.sh -daemon " + home + "/config/server.properties";
        logger.info("重启kafka: {}", serverInfo.getIpPortServerName());
        List<String> output = CommandUtil.executeRemoteCommand(serverInfo.getMachineId(), command);
        logger.info("重启kafka结果: {}", output);
    }
}
