/*
 * Changes old IPs to new IPs in a nacos config center in two phases. First, each nacos node's
 * conf/application.properties is rewritten, locally or over a root remote shell. If any file
 * really changed, the registered nacos servers are restarted and polled until they answer. Then
 * every nacos config is pulled into BAK_ROOT+timestamp/nacos, the mapped IPs are replaced in a copy
 * beside it (nacosChanged), and only changed configs are pushed back, with a manifest.txt written
 * for rollbackNacosIp, which pushes the pulled configs.
 * The static nacosSelfPropChanged flag links the phases: changeNacosIp resets it,
 * changeNacosSelfProperties sets it, and doChangeNacosIp reads it.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.AroundServerEnum;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * nacos 服务的专用 IP 变更类：
 * nacos 的应用配置存在 nacos 自身里（而非本地文件/数据库），需要特殊处理。
 *
 * 1（阶段1）修改 nacos 自身配置（application.properties），若配置真的发生变化则重启 nacos 并探测成功；
 * 2（阶段2）在 nacos 重启成功后，再对 nacos 中的配置做 IP 替换并回传。
 *
 * - **备份**：配置拉取到备份目录 BAK_ROOT/时间戳/nacos，
 *   并写 manifest.txt 清单（dataId|group|备份文件名）以支持回退。
 * - **回退**：根据 manifest 把备份文件逐个回传 nacos。
 */
public class NacosIpChangeService {
    /** 备份根目录 */
    private static final String BAK_ROOT = IpChangeService.BAK_ROOT;
    /** nacos 默认配置分组 */
    private static final String NACOS_GROUP_DEFAULT = "DEFAULT_GROUP";
    /** nacos 重启后等待启动成功的超时时间 */
    private static final long NACOS_READY_TIMEOUT_MS = 90000L;

    /** 阶段1 标记：nacos 自身的配置是否真的发生了变化，决定是否要重启 nacos */
    private static volatile boolean nacosSelfPropChanged = false;

    /**
     * Label passed with every message to IpChangeService.logInfo. It is static and reassigned per
     * node in changeNacosSelfProperties and reset in doChangeNacosIp and rollbackNacosIp, so later
     * messages in a run carry whichever label was set last.
     */
    private static String LOG_NODE = "配置中心nacos";

    /**
     * Every message goes to both the migration logger and the per-node log under the current
     * LOG_NODE label.
     */
    private static void log(String msg){
        SystemMigrationLogger.info(msg);
        IpChangeService.logInfo(LOG_NODE,msg);
    }


    /**
     * Returns null on any failure (no address, unparseable body, missing pageItems, exception) and
     * a possibly empty list otherwise; doChangeNacosIp treats null as fatal and empty as nothing
     * to do. Only the first page, up to 3000 entries, is requested.
     */
    private static List<ConfigItem> listAllConfigs() {
        List<ConfigItem> result = new ArrayList<>();
        //拼接请求参数
        String baseUrl = getNacosBaseUrl();
        // getNacosBaseUrl returns "" rather than null when no node is found, so a blank check
        // covers both.
        if (StringUtils.isBlank(baseUrl)) {
            log("无法定位 nacos 服务地址，无法获取配置清单");
            return null;
        }
        String url = baseUrl + "/nacos/v1/cs/configs?dataId=&group=&appName=&config_tags=&pageNo=1&pageSize=3000&tenant=&search=accurate";
        try {
            // A failure while reading auth settings is only logged, and the request is sent
            // without credentials.
            if (NacosUtil.isAuthEnabled()) {//获取是否需要鉴权信息
                Map<String, String> authParams = NacosUtil.getAuthParams();//鉴权参数
                if (authParams != null && authParams.get("username") != null && authParams.get("password") != null) {
                    // Credentials are appended as plain query parameters, only when both username
                    // and password are present.
                    url += "&username=" + URLEncoder.encode(authParams.get("username"), "UTF-8") + "&password=" + URLEncoder.encode(authParams.get("password"), "UTF-8");
                }
            }
        } catch (Exception e) {
            log("获取 nacos 鉴权信息异常（继续按无鉴权处理）：" + e.toString());
        }
        try {
            // The entity body is parsed directly; a body that parses to null ends the listing with
            // null.
            String respStr = HttpClient.doGetForLicense(url).entity;
            JSONObject respJson = JSONObject.parseObject(respStr);
            if (respJson == null) {
                return null;
            }
            JSONArray pageItems = respJson.getJSONArray("pageItems");
            if (pageItems == null) {
                return null;
            }
            //遍历
            for (int i = 0; i < pageItems.size(); i++) {
                JSONObject confItem = pageItems.getJSONObject(i);
                String dataId = confItem.getString("dataId");
                String group = confItem.getString("group");
                // A blank group falls back to DEFAULT_GROUP, while a blank dataId drops the entry
                // because nothing can be pulled without it.
                if (StringUtils.isBlank(group)) {
                    group = NACOS_GROUP_DEFAULT;
                }
                if (StringUtils.isBlank(dataId)) {
                    continue;
                }
                result.add(new ConfigItem(dataId, group));
            }
            return result;
        } catch (Exception e) {
            log("获取 nacos 配置清单异常：" + e.toString());
            return null;
        }
    }

    /**
     * 定位 nacos 服务基址（http://ip:port）。
     * 优先走 NacosUtil.getNacosAddr，失败时回退到 resolveNacosNodes 的第一个节点。
     */
    private static String getNacosBaseUrl() {
        //优先通过 NacosUtil 获取
        try {
            String addr = NacosUtil.getNacosAddr();
            if (StringUtils.isNotBlank(addr)) {
                return addr.startsWith("http") ? addr : "http://" + addr;
            }
        } catch (Exception e) {
            log("NacosUtil.getNacosAddr 定位 nacos 地址异常：" + e.toString());
        }
        //回退：通过 resolveNacosNodes 取第一个可用节点拼基址
        List<NacosNode> nodes = resolveNacosNodes();
        if (!nodes.isEmpty()) {
            NacosNode first = nodes.get(0);
            if (StringUtils.isNotBlank(first.ip)) {
                return "http://" + first.ip + ":" + (StringUtils.isBlank(first.port) ? "20000" : first.port);
            }
        }
        return "";
    }

    /**
     * 定位 nacos 服务节点，依次尝试以下来源，前一个命中即返回：
     * 1）ServerInfoManager 中登记的 nacos 服务
     * 2）直查 server_info + machine_info（同时输出诊断日志）
     * 3）up_server_info + machine_info（容器化部署）
     * 4）around_server（外部提供的 nacos，未删除且 type='nacos'）
     */
    private static List<NacosNode> resolveNacosNodes() {
        // ipSet removes duplicate IPs within a source; because each source returns as soon as it
        // yields any node, later sources are consulted only when all earlier ones came up empty.
        List<NacosNode> result = new ArrayList<>();
        Set<String> ipSet = new HashSet<>();
        //来源1：通过服务器管理器查询
        try {
            // Source 1: servers registered under the name nacos; entries without machine info are
            // skipped.
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
            if (serverInfos != null) {
                for (ServerInfo serverInfo : serverInfos) {
                    if (serverInfo == null || serverInfo.getMachineInfo() == null) {
                        continue;
                    }
                    String ip = serverInfo.getMachineInfo().getIp();
                    // The IP is trimmed before the duplicate check, so " host" and "host" count as
                    // one node.
                    if (StringUtils.isNotBlank(ip) && ipSet.add(ip.trim())) {
                        NacosNode node = new NacosNode();
                        node.ip = ip.trim();
                        // A blank server port defaults to 20000, the same default used by every
                        // other source.
                        node.port = StringUtils.isBlank(serverInfo.getServerport()) ? "20000" : serverInfo.getServerport();
                        node.machineId = serverInfo.getMachineInfo().getId();
                        node.installPath = serverInfo.getInstallPath();
                        result.add(node);
                        log("nacos 节点来自 server_info：" + node + "，安装目录：" + node.installPath);
                    }
                }
            }
        } catch (Exception e) {
            log("通过 ServerInfoManager 查询 nacos 异常：" + e.toString());
        }
        if (!result.isEmpty()) {
            return result;
        }
        //ServerInfoManager 未命中，直查 server_info 并输出诊断信息（enable、机器删除标记、monitoragent 条数）
        try {
            // Source 2 runs the direct join and logs enable, machine deletion flag and
            // monitoragent count for each row. Rows are used as nodes without filtering on those
            // columns, with port fixed at 20000.
            List<Map<String, Object>> diagRows = IpChangeService.queryForList("select s.id, s.server_name, s.server_type, s.enable, s.install_path, s.machine_id, m.ip, m.isDeleted, (select count(1) from monitoragent ma where ma.machine_id = s.machine_id) as agent_cnt from server_info s left join machine_info m on s.machine_id = m.id where s.server_name = 'nacos'");
            if (diagRows != null && !diagRows.isEmpty()) {
                for (Map<String, Object> diagRow : diagRows) {
                    String ip = str(diagRow.get("ip"));
                    log("诊断 server_info 中的 nacos 记录：id=" + str(diagRow.get("id"))
                            + "，enable=" + str(diagRow.get("enable"))
                            + "，server_type=" + str(diagRow.get("server_type"))
                            + "，ip=" + ip
                            + "，machineDeleted=" + str(diagRow.get("isDeleted"))
                            + "，monitoragent条数=" + str(diagRow.get("agent_cnt"))
                            + "（标准入口要求 enable=1、机器未删除、monitoragent 有对应记录）");
                    // Unlike source 1, the IP here is not trimmed before de-duplication.
                    if (StringUtils.isNotBlank(ip) && ipSet.add(ip)) {
                        NacosNode diagNode = new NacosNode();
                        diagNode.ip = ip;
                        diagNode.port = "20000";
                        diagNode.machineId = str(diagRow.get("machine_id"));
                        diagNode.installPath = str(diagRow.get("install_path"));
                        result.add(diagNode);
                    }
                }
            } else {
                log("server_info 表中没有 server_name='nacos' 的记录（标准入口查不到是正常的：可能是外部提供的 nacos，只登记在 around_server 表里）");
            }
        } catch (Exception e) {
            log("直查 server_info 诊断异常：" + e.toString());
        }
        if (!result.isEmpty()) {
            return result;
        }
        //来源3：up_server_info + machine_info （容器化部署的服务节点登记表）
        try {
            // Source 3 reads up_server_info the same way; port is always 20000 and install_path
            // comes from the row.
            List<Map<String, Object>> upRows = IpChangeService.queryForList("select s.id, s.server_name, s.enable, s.install_path, s.machine_id, m.ip from up_server_info s left join machine_info m on s.machine_id = m.id where s.server_name = 'nacos'");
            if (upRows != null) {
                for (Map<String, Object> row : upRows) {
                    String ip = str(row.get("ip"));
                    if (StringUtils.isNotBlank(ip) && ipSet.add(ip)) {
                        NacosNode node = new NacosNode();
                        node.ip = ip;
                        node.port = "20000";
                        node.machineId = str(row.get("machine_id"));
                        node.installPath = str(row.get("install_path"));
                        result.add(node);
                        log("nacos 节点来自 up_server_info（容器化部署）：" + node + "，安装目录：" + node.installPath);
                    }
                }
            }
        } catch (Exception e) {
            log("查询 up_server_info（容器化部署表）未命中：" + e.toString());
        }
        if (!result.isEmpty()) {
            return result;
        }
        //来源4：around_server （外部提供的 nacos，安装目录使用默认值）
        try {
            // Source 4 reads only rows with deleted = 0 and type 'nacos'; install path is always
            // the AroundServerEnum default, and the port comes from the row or falls back to
            // 20000.
            List<Map<String, Object>> aroundRows = IpChangeService.queryForList("select ip, port, machine_id, install_type from around_server where deleted = 0 and type = 'nacos'");
            if (aroundRows != null) {
                for (Map<String, Object> row : aroundRows) {
                    String ip = str(row.get("ip"));
                    if (StringUtils.isNotBlank(ip) && ipSet.add(ip)) {
                        NacosNode node = new NacosNode();
                        node.ip = ip;
                        node.port = StringUtils.isBlank(str(row.get("port"))) ? "20000" : str(row.get("port"));
                        node.machineId = str(row.get("machine_id"));
                        node.installPath = AroundServerEnum.NACOS.getInstallPath();
                        result.add(node);
                        log("nacos 节点来自 around_server：" + node + "，install_type=" + str(row.get("install_type")) + "，安装目录按默认值处理：" + node.installPath);
                    }
                }
            }
        } catch (Exception e) {
            log("查询 around_server 中的 nacos 异常：" + e.toString());
        }
        // The result is never null; callers test isEmpty.
        if (result.isEmpty()) {
            log("未查询到任何 nacos 节点：server_info、around_server 两张表里都没有 nacos 记录，请到【系统-服务器管理】确认 nacos 是否已登记");
        }
        return result;
    }

    /**
     * Maps null database values to "", so blank checks and string concatenation work, e.g. a null
     * ip column becomes "" and the row is skipped.
     */
    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * 修改 nacos 自身配置（application.properties 中的 IP）。
     * 本机直接改文件，其他机器通过 root 远程 shell 修改。
     * 内容确有变化时置 nacosSelfPropChanged，是否重启由 doChangeNacosIp 决定。
     */
    private static String changeNacosSelfProperties(Map<String, String> ipChangeMap) {
        // With no nodes the method reports success and leaves nacosSelfPropChanged false, so no
        // restart follows.
        List<NacosNode> nodes = resolveNacosNodes();
        if (nodes.isEmpty()) {
            log("未找到 nacos 服务，跳过 application.properties 处理");
            return "success";
        }
        String localMachineId = null;
        // A node counts as local when its machineId equals this machine's id (Objects.equals, so
        // two nulls also match) and the properties file exists here; every other node takes the
        // remote branch.
        MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
        if (localMachine != null) {
            localMachineId = localMachine.getId();
        }
        List<String> errs = new ArrayList<>();
        for (NacosNode node : nodes) {
            String installPath = node.installPath;
            if (StringUtils.isBlank(installPath)) {
                installPath = AroundServerEnum.NACOS.getInstallPath();
            }
            String ip = node.ip;
            // Switches the log label to this node for all following messages.
            LOG_NODE = "nacos节点 " + ip;
            String propPath = installPath + File.separator + "conf" + File.separator + "application.properties";
            if (Objects.equals(localMachineId, node.machineId) && new File(propPath).exists()) {
                //本机
                String before = null;
                try {
                    before = FileUtil.readUtf8String(new File(propPath));
                } catch (Exception e) {
                    log("读取本机 nacos application.properties 失败：" + e.toString());
                }
                for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                    replaceFileStr(propPath, entry.getKey(), entry.getValue());
                }
                try {
                    String after = FileUtil.readUtf8String(new File(propPath));
                    if (before != null && !before.equals(after)) {
                        // Only an actual content difference marks the change, so rerunning with
                        // IPs already replaced causes no restart.
                        nacosSelfPropChanged = true;
                    }
                } catch (Exception e) {
                    log("比对本机 nacos application.properties 失败：" + e.toString());
                }
                log("已修改本机 nacos application.properties");
            } else {
                //其他机器：通过 root 远程 shell 修改，有改动时输出 __IPCHANGED__ 标记
                try {
                    // Builds one shell line, e.g. for "a.b"→"c": if grep -qF 'a.b' path; then sed
                    // -i 's/a\.b\([^0-9]\|$\)/c\1/g' path; echo __IPCHANGED__; fi; … echo __IPDONE__.
                    // grep matches the key literally, and sed runs only when it is found; sed only
                    // replaces the key when it is not followed by a digit.
                    StringBuilder cmd = new StringBuilder();
                    for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                        cmd.append("if grep -qF '").append(shellQuote(entry.getKey())).append("' ").append(propPath)
                           .append("; then sed -i 's/").append(shellQuote(sedPattern(entry.getKey()))).append("\\([^0-9]\\|$\\)/")
                           .append(shellQuote(sedReplacement(entry.getValue()))).append("\\1")
                           .append("/g' ").append(propPath).append("; echo __IPCHANGED__; fi; ");
                    }
                    cmd.append("echo __IPDONE__");
                    // The output is searched for the marker, which is printed only when grep found
                    // a key, so the flag is set only for nodes whose file contained an old IP.
                    String out = XcShellUtils.doLinuxShellRemote_Root(ip, cmd.toString());
                    if (out != null && out.contains("__IPCHANGED__")) {
                        nacosSelfPropChanged = true;
                    }
                    log("已修改 " + ip + " 的 nacos application.properties");
                } catch (Exception e) {
                    // A failure on one node is collected and the loop moves on to the next node.
                    errs.add("修改 " + ip + " 的 nacos application.properties 失败：" + e.toString());
                }
            }
            log("nacos application.properties 处理完成，若确有改动将自动重启 nacos");
        }
        // Error messages are joined with "；", the same separator used by the other methods.
        return errs.isEmpty() ? "success" : String.join("；", errs);
    }

    /**
     * 转义单引号，使文本可安全放入 shell 单引号字符串中。
     */
    private static String shellQuote(String s) {
        // Each single quote becomes '\'' (close, escaped quote, reopen), e.g. it's → it'\''s.
        return String.valueOf(s).replace("'", "'\\''");
    }

    /**
     * 转义 sed 正则中的特殊字符，使其按字面匹配。
     */
    private static String sedPattern(String s) {
        // Puts a backslash before \ / . [ ] * ^ $ so sed matches them literally, e.g. "a.b" →
        // "a\.b" and "x/y" → "x\/y".
        return String.valueOf(s).replaceAll("[\\\\/.\\[\\]*^$]", "\\\\$0");
    }

    /**
     * 转义 sed 替换串中的特殊字符。
     */
    private static String sedReplacement(String s) {
        // Escapes \, the / delimiter and &, which sed would otherwise expand to the whole match.
        return String.valueOf(s).replaceAll("[\\\\/&]", "\\\\$0");
    }

    /**
     * 替换文件中的字符串内容。
     */
    private static void replaceFileStr(String filePath, String str, String newStr) {
        // Like the remote sed, the key is replaced only where no digit follows it.
        try {
            File file = new File(filePath);
            FileUtil.writeUtf8String(FileUtil.readUtf8String(file).replaceAll(Pattern.quote(str) + "(?![0-9])", Matcher.quoteReplacement(newStr)), file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * nacos IP 变更入口：创建备份目录后执行变更。
     * 返回 "success" 或汇总的失败信息。
     */
    public static String changeNacosIp(Map<String, String> ipChangeMap, String timestamp) {
        // The flag is static and would otherwise carry over from an earlier run and trigger a
        // restart.
        nacosSelfPropChanged = false;
        // The timestamp is appended directly to BAK_ROOT; rollbackNacosIp rebuilds the same path
        // from the same timestamp.
        File bak = new File(BAK_ROOT + timestamp + File.separator + "nacos");
        FileUtil.mkdir(bak);
        return doChangeNacosIp(ipChangeMap, bak);
    }

    /**
     * 核心实现：
     * 1) 修改 nacos 自身配置（见 changeNacosSelfProperties）；
     * 2) 自身配置有变化时重启 nacos 并等待启动成功（不成功则直接返回）；
     * 3) 列出 nacos 上的全部配置，拉取到备份目录并把其中的旧 IP 替换为新 IP，有变化才回传。
     * 返回 "success" 或汇总的失败信息。
     */
    private static String doChangeNacosIp(Map<String, String> ipChangeMap, File bak) {
        // Restores the center label before any node-specific label is set.
        LOG_NODE = "配置中心nacos";
        List<String> errList = new ArrayList<>();
        // An empty mapping is rejected before any file is touched or nacos is contacted.
        if (ipChangeMap == null || ipChangeMap.isEmpty()) {
            return "未获取到 IP 变更映射关系";
        }

        // 1) nacos 自身配置
        try {
            // Self-property errors are recorded but do not stop the run; the restart check and
            // config replacement still follow.
            String selfRes = changeNacosSelfProperties(ipChangeMap);
            if (!"success".equals(selfRes)) {
                errList.add(selfRes);
            }
        } catch (Exception e) {
            errList.add("修改 nacos 自身配置失败：" + e.toString());
        }
        // 2) 自身配置有变化则重启 nacos，重启失败不再继续
        if (nacosSelfPropChanged) {
            String restartRes = restartNacosAndWait();
            if (!"success".equals(restartRes)) {
                errList.add(restartRes);
                return String.join("；", errList);
            }
        }

        // 3) 列出 nacos 上的全部配置并替换 IP
        List<ConfigItem> configList = listAllConfigs();
        // A null list (nacos unreachable or unparseable) aborts; an empty list succeeds unless
        // earlier errors were recorded.
        if (configList == null) {
            errList.add("无法获取 nacos 配置清单，请检查 nacos 是否可访问、鉴权信息是否正确");
            return String.join("；", errList);
        }
        if (configList.isEmpty()) {
            log("nacos 上没有查询到任何配置，跳过配置替换");
            return errList.isEmpty() ? "success" : String.join("；", errList);
        }
        log("nacos 上共有配置 " + configList.size() + " 条，开始逐条替换");
        log("nacos 备份目录：" + bak.getAbsolutePath());
        List<String> manifest = new ArrayList<>();//备份清单（回退用）
        for (ConfigItem item : configList) {
            try {
                // Each config is pulled into the backup directory, and its file is then found by
                // name.
                NacosUtil.pullConfigFile(item.group, item.dataId, bak.getAbsolutePath());
                // A file missing under both candidate names is reported, and the config is left
                // out of the manifest.
                File bakFile = locateBakFile(bak, item.dataId);//定位备份文件
                if (bakFile == null) {
                    errList.add("配置 " + item.dataId + " 拉取失败，已跳过");
                    continue;
                }
                //记入清单映射关系
                manifest.add(item.dataId + "|" + item.group + "|" + item.dataId.replace("/", "__"));

                String content = FileUtil.readUtf8String(bakFile);//备份文件保持原样供回退，替换后的内容写到 nacosChanged 下
                File changedFile = new File(bak.getParentFile(), "nacosChanged" + File.separator + bakFile.getName());
                String newContent = content;
                for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                    // Blank keys are skipped, since replacing an empty string would insert the new
                    // value everywhere.
                    if (StringUtils.isNotBlank(entry.getKey()) && newContent.contains(entry.getKey())) {
                        newContent = newContent.replaceAll(Pattern.quote(entry.getKey()) + "(?![0-9])", Matcher.quoteReplacement(entry.getValue()));
                    }
                }
                boolean needPush;
                // Only configs whose text changed are written back to disk and pushed, so
                // unchanged configs are never republished.
                if (!newContent.equals(content)) {
                    FileUtil.writeUtf8String(newContent, changedFile);
                    needPush = true;
                    log("nacos 配置 " + item.dataId + " 已替换 IP，准备回传");
                } else {
                    needPush = false;
                    log("nacos 配置 " + item.dataId + " 不包含待替换 IP，跳过回传");
                }
                if (needPush) {
                    // A false result from pushConfig counts as a failure for this config only; the
                    // remaining configs are still processed.
                    boolean ok = NacosUtil.pushConfig(item.group, item.dataId, changedFile.getAbsolutePath());
                    if (ok) {
                        log("nacos 配置 " + item.dataId + " 回传成功");
                    } else {
                        errList.add("配置 " + item.dataId + " 回传 nacos 失败");
                    }
                }
            } catch (Exception e) {
                // An exception in one config is recorded and the loop continues with the next.
                errList.add("处理 nacos 配置 " + item.dataId + " 异常：" + e.toString());
            }
        }
        //写出备份清单，供回退使用（dataId 中的"/"在文件名里用"__"替换）
        FileUtil.writeUtf8String(String.join(System.lineSeparator(), manifest), new File(bak, "manifest.txt"));
        // Returns "success" only when no step of any phase recorded an error.
        return errList.isEmpty() ? "success" : String.join("；", errList);
    }

    /**
     * 根据备份目录下的 manifest.txt 把备份文件逐个回传 nacos。
     * 返回 "success" 或汇总的失败信息。
     */
    public static String rollbackNacosIp(String timestamp) {
        // Rebuilds the backup path exactly as changeNacosIp did for the same timestamp.
        File bak = new File(BAK_ROOT + timestamp + File.separator + "nacos");
        if (!bak.exists() || !bak.isDirectory()) {
            return "找不到 nacos 备份目录：" + bak.getAbsolutePath();
        }
        File manifestFile = new File(bak, "manifest.txt");
        if (!manifestFile.exists()) {
            return "找不到 nacos 备份清单：" + manifestFile.getAbsolutePath();
        }
        List<String> errList = new ArrayList<>();
        LOG_NODE = "配置中心nacos";
        List<String> lines = FileUtil.readLines(manifestFile, "utf-8");
        for (String line : lines) {
            // Blank lines and lines without a pipe are skipped as not being manifest entries.
            if (StringUtils.isBlank(line) || !line.contains("|")) {
                continue;
            }
            //清单格式：dataId|group|备份文件名
            String[] parts = line.split("\\|");
            // For "a/b.yml|DEFAULT_GROUP|a__b.yml" this gives dataId "a/b.yml", group
            // DEFAULT_GROUP and file bak/a__b.yml. Shorter lines fall back to DEFAULT_GROUP and to
            // locateBakFile.
            String dataId = parts[0];
            String group = parts.length > 1 ? parts[1] : NACOS_GROUP_DEFAULT;
            File bakFile = parts.length > 2 ? new File(bak, parts[2]) : locateBakFile(bak, dataId);
            if (bakFile == null || !bakFile.exists()) {
                errList.add("缺少配置备份文件：" + dataId);
                continue;
            }
            try {
                // Every listed file is pushed independently; one failure does not stop the others,
                // and success is logged only when all pushes succeeded.
                boolean ok = NacosUtil.pushConfig(group, dataId, bakFile.getAbsolutePath());
                if (ok) {
                    log("nacos 配置 " + dataId + " 已回退");
                } else {
                    errList.add("配置 " + dataId + " 回退失败");
                }
            } catch (Exception e) {
                errList.add("配置 " + dataId + " 回退异常：" + e.toString());
            }
        }
        if (!errList.isEmpty()) {
            return String.join("；", errList);
        }
        log("nacos 配置已全部回退");
        return "success";
    }

    /**
     * 定位备份目录下某 dataId 的实际备份文件（先按原始 dataId，再按"/"替换为"__"后的文件名）。
     */
    private static File locateBakFile(File bakDir, String dataId) {
        // The exact dataId is tried first, then the name with "/" replaced by "__". It returns
        // null when neither is an existing regular file.
        File exact = new File(bakDir, dataId);
        if (exact.exists() && exact.isFile()) {
            return exact;
        }
        // 文件名中"/"被写成"__"的情况
        File fallback = new File(bakDir, dataId.replace("/", "__"));
        if (fallback.exists() && fallback.isFile()) {
            return fallback;
        }
        return null;
    }

    /**
     * 下载全部配置到临时目录，并用 SingleStandAloneChangeIpService.scannedFileIpByDir 扫描其中的 IP。
     */
    public static Set<String> scanIpsFromNacos() {
        // Returns an empty set, never null, when nothing can be listed.
        Set<String> ipSet = new HashSet<>();
        List<ConfigItem> configList = listAllConfigs();//全部配置都扫,不需要单独做排除
        if (configList == null || configList.isEmpty()) {
            log("nacos 上没有查询到配置，无法扫描原 IP");
            return ipSet;
        }
        // The temporary directory has a fixed name under BAK_ROOT, so it is the same for every
        // call.
        File tmp = new File(BAK_ROOT + "_nacosIpScanTmp");
        try {
            FileUtil.mkdir(tmp);
            for (ConfigItem item : configList) {
                try {
                    // Configs that fail to pull are only logged, and the scan covers whatever was
                    // downloaded.
                    NacosUtil.pullConfigFile(item.group, item.dataId, tmp.getAbsolutePath());
                } catch (Exception e) {
                    log("拉取 nacos 配置失败（跳过）：" + item.dataId);
                }
            }
            // The whole directory is scanned at once, so IPs are merged across all configs.
            Set<String> scanned = SingleStandAloneChangeIpService.scannedFileIpByDir(tmp.getAbsolutePath());
            if (scanned != null) {
                ipSet.addAll(scanned);
            }
        } catch (Exception e) {
            log("扫描 nacos 配置中的 IP 异常：" + e.toString());
        } finally {
            try {
                // Cleanup failures are ignored so that the collected IPs are still returned.
                FileUtil.del(tmp);
            } catch (Exception e) {
            }
        }
        log("nacos 配置中扫描到 IP：" + ipSet);
        return ipSet;
    }

    /**
     * nacos 节点信息，用于修改本机/其他机器上 nacos 的 application.properties。
     */
    private static class NacosNode {
        /**
         * IP as resolved; sources 1 trims it and sources 2 to 4 use it as read.
         */
        String ip;
        String port;
        String machineId;//所在机器id,用于判断是否为本机
        String installPath;//安装目录（可为空，为空时使用默认值）

        @Override
        public String toString() {
            // Renders e.g. "host:20000[machineId=5]"; a blank port or machineId is left out.
            return ip + (StringUtils.isBlank(port) ? "" : ":" + port) + (StringUtils.isBlank(machineId) ? "" : "[machineId=" + machineId + "]");
        }
    }

    /**
     * 单个 nacos 业务配置（dataId + group）。
     */
    private static class ConfigItem {
        /**
         * Immutable pair; group is never blank because listAllConfigs fills in DEFAULT_GROUP.
         */
        final String dataId;
        final String group;

        ConfigItem(String dataId, String group) {
            this.dataId = dataId;
            this.group = group;
        }
    }

    /**
     * nacos 重启后等待并探测启动成功：在 90 秒内轮询 nacos HTTP 接口（默认端口 20000），首次返回非空内容即视为启动成功。
     */
    private static boolean waitNacosReady(ServerInfo serverInfo) {
        // Without a machine IP the method returns false at once, without probing.
        String ip = serverInfo.getMachineInfo() == null ? "" : serverInfo.getMachineInfo().getIp();
        if (StringUtils.isBlank(ip)) {
            return false;
        }
        String port = StringUtils.isBlank(serverInfo.getServerport()) ? "20000" : serverInfo.getServerport();
        // Both URLs are tried in every round; the first non-blank response from either one ends
        // the wait.
        String[] probeUrls = new String[]{
                "http://" + ip + ":" + port + "/nacos/",
                "http://" + ip + ":" + port + "/nacos/v1/ns/operator/metrics"
        };
        long start = System.currentTimeMillis();
        int tryTimes = 0;
        // The deadline is checked only before each round, so a round started just before 90 s
        // still runs its requests and its 3 s sleep.
        while (System.currentTimeMillis() - start < NACOS_READY_TIMEOUT_MS) {
            tryTimes++;
            for (String probeUrl : probeUrls) {
                try {
                    String resp = HttpClient.doGet(probeUrl, "UTF-8");
                    if (resp != null && resp.trim().length() > 0) {
                        log("nacos 探测成功（第 " + tryTimes + " 次，耗时 " + (System.currentTimeMillis() - start) + "ms）：" + probeUrl);
                        return true;
                    }
                } catch (Exception e) {
                    //继续尝试
                }
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        log("nacos 探测超时（90 秒）：" + ip + ":" + port);
        return false;
    }

    /**
     * nacos 自身配置变化后重启各 nacos 节点，并等待启动成功。
     */
    private static String restartNacosAndWait() {
        // Only servers registered in ServerInfoManager are restarted; if none are found the result
        // is an error, and doChangeNacosIp stops before replacing configs.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        if (serverInfoList == null || serverInfoList.isEmpty()) {
            return "nacos 自身配置已修改，但 server_info 中查不到 nacos 服务，无法自动重启，请手工重启 nacos 后重新执行";
        }
        List<String> errList = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfoList) {
            String desc = serverInfo.getIpPortServerName();
            // Stop, a 3 s pause, then start; an exception skips probing for this server and moves
            // to the next.
            try {
                log("nacos 自身配置已变更，开始重启 nacos：" + desc);
                //先停止
                ServerAction.getInstance().stopServer(serverInfo);
                //休息3秒
                java.lang.Thread.sleep(3000);
                //再开启
                ServerAction.getInstance().startServer(serverInfo);
                log("nacos 重启指令已执行，开始探测是否启动成功（最多 90 秒）：" + desc);
            } catch (Exception e) {
                errList.add("重启 nacos 失败（" + desc + "）：" + e.toString());
                continue;
            }
            // A server that does not answer is recorded, but the other servers are still
            // restarted; any error makes doChangeNacosIp return early.
            boolean ready = waitNacosReady(serverInfo);
            if (!ready) {
                errList.add("nacos 重启后 90 秒内未启动成功（" + desc + "），已停止后续配置替换，请检查 nacos 日志后重试");
                continue;
            }
            log("nacos 已启动成功：" + desc);
        }
        return errList.isEmpty() ? "success" : String.join("；", errList);
    }

}
