package weaver.monitor.robot.core.base.scan.factory;

import cn.hutool.core.util.IdUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.core.base.scan.manager.ScanAdapterManager;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGui;
import weaver.monitor.robot.core.base.scan.trace.ScanTraceContext;
import weaver.monitor.robot.core.base.scan.trace.ScanTraceManager;
import weaver.monitor.robot.core.base.scan.trace.ScanTracePhase;
import weaver.monitor.robot.core.base.scan.trace.ScanTraceRecord;
import weaver.monitor.robot.core.base.scan.trace.ScanTraceStep;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.IPUtil;

/**
 * Builds server records from the running processes with the scan rules. The processes are listed
 * once by initCache; every rule then fills the builders of the processes it matches, keyed by pid,
 * so the rules of a group complete each other.
 */
public class ServerInfoFactory {

    private static final ServerInfoFactory factory = new ServerInfoFactory();

    /** Lines "pid command line" */
    private static volatile List<String> processCache = new ArrayList<>();

    public static ServerInfoFactory getFactory() {
        return factory;
    }

    /**
     * Lists the running processes that have a command line, filtered by the adapters.
     */
    public static void initCache() {
        List<String> lines = new ArrayList<>();
        ProcessHandle.allProcesses().forEach(process ->
                process.info().commandLine().ifPresent(cmd -> lines.add(process.pid() + " " + cmd)));
        processCache = ScanAdapterManager.getProcessByAdapter(lines);
    }

    public void buildServerInfo(Map<String, ServerInfo.ServerInfoBuilder> serverInfoBuilders, ScanRuleGui scanRule) {
        ScanTraceContext traceCtx = ScanTraceManager.getCurrentContext();
        Pattern processMatch = Pattern.compile(scanRule.getProcessMatch());
        for (String line : processCache) {
            ScanTraceRecord record = traceCtx == null ? null : traceCtx.getRecord(line);
            boolean matched = processMatch.matcher(line).find();
            trace(record, ScanTracePhase.RULE_PID, scanRule, matched, "processMatch " + scanRule.getProcessMatch(), null);
            if (!matched) {
                continue;
            }
            String pid = line.substring(0, line.indexOf(' '));
            String cmd = line.substring(line.indexOf(' ') + 1);
            ServerInfo.ServerInfoBuilder builder = serverInfoBuilders.computeIfAbsent(pid,
                    key -> ServerInfo.builder().id(IdUtil.fastSimpleUUID()).pid(Long.valueOf(key)));

            if (StringUtils.isNotEmpty(scanRule.getServerDirRegex())) {
                String serverDir = group1(scanRule.getServerDirRegex(), cmd);
                trace(record, ScanTracePhase.RULE_SERVER_PATH, scanRule, serverDir != null, "serverDirRegex " + scanRule.getServerDirRegex(), serverDir);
                if (serverDir != null) {
                    builder.serverDir(serverDir);
                }
            }
            if (StringUtils.isNotEmpty(scanRule.getServerName())) {
                builder.serverName(scanRule.getServerName());
            }
            if (StringUtils.isNotEmpty(scanRule.getPortRegex())) {
                String port = group1(scanRule.getPortRegex(), portSource(scanRule, cmd, builder));
                trace(record, ScanTracePhase.RULE_WEB_CONF, scanRule, port != null, "portRegex " + scanRule.getPortRegex(), port);
                if (port != null) {
                    builder.serverport(port);
                    builder.serverUrl("http://" + IPUtil.getInnerIp() + ":" + port);
                }
            }
            if (record != null) {
                record.setRuleGroupName(ScanTraceManager.getCurrentGroupName());
                record.markMatched();
            }
        }
    }

    /**
     * The text the port is searched in: the rule's web config file under the server directory,
     * or the command line when the rule names no file. null when the file cannot be read.
     */
    private String portSource(ScanRuleGui scanRule, String cmd, ServerInfo.ServerInfoBuilder builder) {
        if (StringUtils.isEmpty(scanRule.getWebConfFile())) {
            return cmd;
        }
        if (builder.getServerDir() == null) {
            return null;
        }
        try {
            return FileUtils.readFileToString(new File(builder.getServerDir(), scanRule.getWebConfFile()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String group1(String regex, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void trace(ScanTraceRecord record, ScanTracePhase phase, ScanRuleGui scanRule, boolean passed, String detail, String output) {
        if (record != null) {
            record.addStep(new ScanTraceStep(phase, scanRule.getRuleName(), passed, detail, null, output));
        }
    }
}
