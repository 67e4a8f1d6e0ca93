package weaver.monitor.robot.core.base.scan.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.core.util.UtilDate;

/**
 * What one scan cycle decided: a record per process line (adapter and rule steps) and a trace per
 * built server candidate, by rule group.
 */
public class ScanTraceContext {

    private final long startTime = System.currentTimeMillis();
    private final String cycleId = "scan-" + UtilDate.formateDate(startTime, "yyyyMMddHHmmssSSS");
    private long endTime;

    private final Map<String, ScanTraceRecord> records = new LinkedHashMap<>();
    private final Map<String, List<BuilderTrace>> builderTraces = new LinkedHashMap<>();

    /**
     * The record of the process line, created on first use.
     */
    public synchronized ScanTraceRecord getRecord(String processLine) {
        return records.computeIfAbsent(processLine, ScanTraceRecord::new);
    }

    public synchronized void recordBuilderTrace(String groupName, BuilderTrace builderTrace) {
        builderTraces.computeIfAbsent(groupName, k -> new ArrayList<>()).add(builderTrace);
    }

    public void finish() {
        endTime = System.currentTimeMillis();
    }

    public String getCycleId() {
        return cycleId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public synchronized String toReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("扫描周期: ").append(cycleId).append(", 进程记录数: ").append(records.size()).append("\n");
        for (Map.Entry<String, List<BuilderTrace>> entry : builderTraces.entrySet()) {
            sb.append("规则组: ").append(entry.getKey()).append("\n");
            for (BuilderTrace trace : entry.getValue()) {
                sb.append(trace.toTraceString()).append("\n");
            }
        }
        for (ScanTraceRecord record : records.values()) {
            if ("MATCHED".equals(record.getFinalResult())) {
                sb.append(record.toTraceString()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Every record and server trace of the process with this pid.
     */
    public synchronized String diagnoseByPid(String pid) {
        StringBuilder sb = new StringBuilder();
        for (ScanTraceRecord record : records.values()) {
            if (record.getProcessLine().startsWith(pid + " ")) {
                sb.append(record.toTraceString()).append("\n");
            }
        }
        for (List<BuilderTrace> traces : builderTraces.values()) {
            for (BuilderTrace trace : traces) {
                if (pid.equals(trace.getPid())) {
                    sb.append(trace.toTraceString()).append("\n");
                }
            }
        }
        return sb.length() == 0 ? "扫描周期 " + cycleId + " 中没有 PID=" + pid + " 的进程" : sb.toString();
    }

    /**
     * Every record whose process line, and every server trace whose server name, contains the
     * name.
     */
    public synchronized String diagnoseByServerName(String serverName) {
        StringBuilder sb = new StringBuilder();
        for (ScanTraceRecord record : records.values()) {
            if (record.getProcessLine().contains(serverName)) {
                sb.append(record.toTraceString()).append("\n");
            }
        }
        for (List<BuilderTrace> traces : builderTraces.values()) {
            for (BuilderTrace trace : traces) {
                if (trace.getServerName() != null && trace.getServerName().contains(serverName)) {
                    sb.append(trace.toTraceString()).append("\n");
                }
            }
        }
        return sb.length() == 0 ? "扫描周期 " + cycleId + " 中没有与 " + serverName + " 相关的记录" : sb.toString();
    }

    /**
     * How one server candidate (a process, by pid) was validated and built.
     */
    public static class BuilderTrace {
        private final String pid;
        private String serverDir;
        private String serverName;
        private String serverPort;
        private String result;
        private String reason;
        private final List<ScanTraceStep> steps = new ArrayList<>();

        public BuilderTrace(String pid) {
            this.pid = pid;
        }

        public void addStep(ScanTraceStep step) {
            steps.add(step);
        }

        public String getPid() {
            return pid;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerDir(String serverDir) {
            this.serverDir = serverDir;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public void setServerPort(String serverPort) {
            this.serverPort = serverPort;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public String toTraceString() {
            StringBuilder sb = new StringBuilder();
            sb.append("━━━ PID=").append(pid).append(" 服务: ").append(serverName).append(":").append(serverPort)
                    .append(" 目录: ").append(serverDir).append("\n");
            for (ScanTraceStep step : steps) {
                sb.append("    ").append(step.isPassed() ? "✓" : "✗").append(" ").append(step).append("\n");
            }
            sb.append("    结果: ").append(result);
            if (reason != null) {
                sb.append(" | 原因: ").append(reason);
            }
            return sb.toString();
        }
    }
}
