package weaver.monitor.rule.common.ui.services;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.ui.vo.JdkServiceVersionVO;

/**
 * The JDK version E10 services run on: the JAVA_HOME of a service's bin/catalina.sh, asked
 * (java -version) on its machine.
 */
public class JdkVersionQueryService {

    private static final JdkVersionQueryService instance = new JdkVersionQueryService();
    private static final Pattern JAVA_HOME = Pattern.compile("JAVA_HOME=[\"']?([^\"'\\s]+)");
    private static final Pattern VERSION = Pattern.compile("version \"([^\"]+)\"");

    public static JdkVersionQueryService getInstance() {
        return instance;
    }

    /** The version of the first of serverInfos whose JDK answers, e.g. "1.8.0_292". */
    public Optional<String> resolveJavaVersion(List<ServerInfo> serverInfos) {
        for (ServerInfo serverInfo : serverInfos) {
            String catalina = RemoteFileUtil.read(serverInfo.getInstallPath() + "/bin/catalina.sh", serverInfo.getMachineId());
            Matcher home = JAVA_HOME.matcher(catalina == null ? "" : catalina);
            if (!home.find()) {
                continue;
            }
            List<String> output = CommandUtil.executeRemoteCommand(serverInfo.getMachineId(), "'" + home.group(1) + "/bin/java' -version 2>&1");
            for (String line : output == null ? List.<String>of() : output) {
                Matcher version = VERSION.matcher(line);
                if (version.find()) {
                    return Optional.of(version.group(1));
                }
            }
        }
        return Optional.empty();
    }

    /** Each E10 Java service with the JDK version it runs on (empty when its JDK does not answer). */
    public List<JdkServiceVersionVO> listAllJdkServiceVersions() {
        List<JdkServiceVersionVO> versions = new java.util.ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.UPGRADE).getAllE10JavaServerInfos()) {
            versions.add(new JdkServiceVersionVO(serverInfo.getId(), serverInfo.getServerName(), serverInfo.getMachineId(),
                    resolveJavaVersion(List.of(serverInfo)).orElse("")));
        }
        return versions;
    }
}
