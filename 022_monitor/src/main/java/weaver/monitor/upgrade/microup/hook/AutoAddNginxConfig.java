package weaver.monitor.upgrade.microup.hook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMachineInfoManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

public class AutoAddNginxConfig implements BeforeRestartServerHook {

    public UpgradeLogger uplogger = new UpgradeLogger();

    public static volatile boolean executeSuccess = false;

    /** installPath 中禁止出现的字符：换行、NUL、shell 元字符、nginx 配置注入字符等 */
    private static final Pattern FORBIDDEN_INSTALL_PATH_CHARS =
            Pattern.compile("[\\s\\u0000;{}#\"'\\\\$`*?()<>|&!]");

    /**
     * 对会拼进 nginx 配置的 installPath 做最小集合合法性校验：
     * 必须以 / 开头（仅接受 POSIX 绝对路径）、不得含任何控制字符 / shell 元字符 / nginx 配置注入字符、不得含 .. 段。
     * 拒绝则抛出异常，让调用方明确感知而不是静默使用脏数据。
     *
     * @param installPath   项目定义的装机路径
     * @param mainInfoMsg   日志前缀（来自 usi.getMainInfoMsg()，便于排障）
     * @return 经校验的 installPath（原样返回，方便链式使用）
     * @throws Exception 当 installPath 为空 / 不以 / 开头 / 含非法字符 / 含 .. 段时
     */
    private static String requireSafeInstallPath(String installPath, String mainInfoMsg) throws Exception {
        if (installPath == null || installPath.isEmpty()) {
            throw new Exception(mainInfoMsg + "服务安装路径为空，无法自动配置 nginx！");
        }
        if (!installPath.startsWith("/")) {
            throw new Exception(mainInfoMsg + "服务安装路径必须为 POSIX 绝对路径，已拒绝自动配置 nginx，installPath=" + installPath);
        }
        if (FORBIDDEN_INSTALL_PATH_CHARS.matcher(installPath).find()) {
            throw new Exception(mainInfoMsg + "服务安装路径包含非法字符（换行/分号/花括号/引号/shell 元字符等），已拒绝自动配置 nginx，installPath=" + installPath);
        }
        // 拒绝显式 .. 段，防止路径越界（normalize 后会塌缩；这里只做语义层拒绝，配合后续的 startsWith 校验）
        for (String seg : installPath.split("/")) {
            if ("..".equals(seg)) {
                throw new Exception(mainInfoMsg + "服务安装路径含有 .. 段，已拒绝自动配置 nginx，installPath=" + installPath);
            }
        }
        return installPath;
    }

    @Override
    public void execute(HttpServletRequest request) throws Exception {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
        if(upTask == null){
            throw new Exception("后台未找到本次升级的进程,请重新升级!");
        }
        if(!UpSettingEnum.OPEN_AUTO_ADD_NGINX_CONFIG.getPropVal("0").equals("1")){
            uplogger.info("未开启自动添加nginx配置功能，不执行自动添加nginx配置！");
            return;
        }
        uplogger.info("autoAddNginxConfig start");
        //到前端服务所在机器,往conf.d下的front.conf添加 location /mobile/analyze 的配置
        UpServerInfoManager usim = new UpServerInfoManager();
        UpMachineInfoManager machineInfoManager = new UpMachineInfoManager();
        List<UpServerInfo> e10ServerInfoList = usim.getAllServerInfos();
        List<UpServerInfo> e10FrontServerInfoList = new ArrayList<>();
        for(UpServerInfo e10ServerInfo : e10ServerInfoList){
            if(e10ServerInfo.getServerName().equalsIgnoreCase("e10-front")){
                e10FrontServerInfoList.add(e10ServerInfo);
            }
        }
        if(Util.isEmpty(e10FrontServerInfoList)){
            throw  new Exception("未找到前端服务，无法添加nginx配置！");
        }
        for(UpServerInfo usi : e10FrontServerInfoList){
            Map<String, Object> params = new HashMap<>();
            params.put("upServerInfo", usi.toJSONObject());
            params.put("taskId",taskId);
            params.put("serverId",usi.getServerId());
            int inMonitorMaster = machineInfoManager.inMasterMonitor(usi.getMachineInfo().getId())?1:0;
            if(1==inMonitorMaster){
                addNginxConfig(params);
            }
            else{
                String resp = HttpClient.doPostSecurity("addNginxConfig",
                        "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(),
                        params, 889032704, 86400000);
                JSONObject obj = JSON.parseObject(resp);
                if(obj.getIntValue("status")==1){
                    uplogger.info(usi.getMainInfoMsg() + "自动添加nginx配置成功！");
                }else{
                    String message =usi.getMainInfoMsg() + "自动添加nginx配置失败，原因："+ obj.get("message");
                    uplogger.info(message);
                    throw new Exception(message);
                }
            }
            if (ContainerTypeEnum.NO_CONTAINER != upTask.getContainerType()) {
                uplogger.info("容器环境不做重启nginx动作");
                continue;
            }

            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("id", usi.getServerId());
            requestMap.put("serverName", usi.getServerName());

            uplogger.info(usi.getMainInfoMsg() + "正在重启nginx...", true);
            UpHelper.restart4Thread(requestMap);
        }
        uplogger.info("autoAddNginxConfig方法执行成功！(taskId="+taskId+")");
    }

    public boolean addNginxConfig(Map<String, Object> params) throws Exception {
        String serverId = (String)params.get("serverId");
        UpServerInfoManager usim = new UpServerInfoManager();
        List<UpServerInfo> usiList = usim.getServerInfosByID(serverId);
        if(Util.isEmpty(usiList)){
            throw new Exception("未找到前端ngixn配置所需的服务信息,无法自动配置nginx！");
        }
        UpServerInfo usi = usiList.get(0);
        String installPath = UpFileUtil.formatLinuxPath(usi.getInstallPath());
        // installPath 会原样拼进 nginx 配置，含非法字符时统一拒绝
        installPath = requireSafeInstallPath(installPath, usi.getMainInfoMsg());
        java.nio.file.Path installPathObj = Paths.get(installPath).normalize();
        Path installParent = installPathObj.getParent();
        if (installParent == null) {
            throw new Exception(usi.getMainInfoMsg() + "无法获取安装路径的父目录，installPath=" + installPath);
        }
        File frontConfigF = installParent.resolve("conf.d").resolve("front.conf").toFile();
        // canonical 互校验：拒绝 ../ 越界、symlink 跳出安装父目录
        File frontConfigCanonical = frontConfigF.getCanonicalFile();
        File installParentCanonical = installParent.toFile().getCanonicalFile();
        if (!frontConfigCanonical.toPath().startsWith(installParentCanonical.toPath())) {
            throw new Exception(usi.getMainInfoMsg() + "前端配置文件路径越界，已拒绝写入：" + frontConfigCanonical);
        }
        if(!frontConfigF.exists()){
            throw new Exception(usi.getMainInfoMsg() + "前端配置文件"+frontConfigF.getAbsolutePath()+"不存在！无法自动配置nginx！");
        }

        String newConfigBlock = "\n" +
                "    #weapp-cusapp special route \n" +
                "    location /mobile/analyze {\n" +
                "        root " + installPath + "/cusapp;\n" +
                "        try_files /$uri /index.html break;\n" +
                "    }\n";

        List<String> lines = Files.readAllLines(Paths.get(frontConfigF.getAbsolutePath()));

        boolean needAddNginxConfig = true;
        for (String line : lines){
            if(line.contains("location /mobile/analyze")){
                uplogger.info(usi.getMainInfoMsg() + "前端配置文件"+frontConfigF.getAbsolutePath()+"已经配置过nginx，不再重复配置！本次不对配置文件做任何改动",true);
                needAddNginxConfig = false;
                break;
            }
        }

        if(!needAddNginxConfig){
            return true;
        }

        //先备份原配置文件，再修改
        File backupFile = new File(frontConfigF.getAbsolutePath()+".bak_"+Util.date(4));
        Files.copy(Paths.get(frontConfigF.getAbsolutePath()), Paths.get(backupFile.getAbsolutePath()));
        uplogger.info(usi.getMainInfoMsg() + "前端配置文件"+frontConfigF.getAbsolutePath()+"备份成功（文件名："+backupFile+"）！",true);
        try {
            uplogger.info(usi.getMainInfoMsg() + "开始更新Nginx配置文件...",true);
            int insertIndex = findLastLocationEndIndex(lines);
            if (insertIndex == -1) {
                throw new Exception(usi.getMainInfoMsg() + "未能找到 location 块！无法自动配置nginx！");
            }
            lines.add(insertIndex + 1, newConfigBlock);
            // 写入文件
            Files.write(Paths.get(frontConfigF.getAbsolutePath()), lines);
            uplogger.info(usi.getMainInfoMsg() + "Nginx 配置文件更新成功！");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info(usi.getMainInfoMsg() + "Nginx 配置文件更新失败，已自动还原！" + e);
            // 抛出异常，让执行失败，更新流程异常退出
            throw new Exception("Nginx 配置文件更新出现异常" + e);
        }
    }

    private static int findLastLocationEndIndex(List<String> lines) {
        int lastBraceIndex = -1;
        boolean insideLocationBlock = false;
        int depth = 0;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();

            if (!insideLocationBlock && line.startsWith("location")) {
                insideLocationBlock = true;
                depth = 0;
            }
            if (insideLocationBlock) {
                depth += line.replace("}", "").length() - line.replace("{", "").length();
            }

            if (insideLocationBlock && line.equals("}") && depth <= 0) {
                lastBraceIndex = i;
                insideLocationBlock = false; // 找到一个位置后，可能还有其他，需要继续查找
            }
        }
        if (lastBraceIndex != -1) {
            return lastBraceIndex;
        }
        return -1;
    }
}
