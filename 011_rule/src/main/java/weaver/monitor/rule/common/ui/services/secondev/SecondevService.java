/*
 * Moves, backs up, syncs and packages secondev jars and class files across monitor nodes, and
 * analyses the dependencies of those jars. Before a server restart, beforeRestartSecondv stages
 * files from a backup or shared directory. It then applies them to the install path itself through
 * operateFileBeforeRestart on the master monitor node, or uploads them and asks the node's robot
 * endpoint to apply them, and finally hands off to upgradePushSecondev. The sync methods compare
 * per-node file inventories by MD5 and modify time against the master backup directory, then copy,
 * download or delete files to bring them into line. The push methods zip lib and classes into the
 * weaSecondev export folder, copy the archives to every ecode node's share, and store the pushed
 * version under the secondevVersion key that checkVersion reads back.
 */
package weaver.monitor.rule.common.ui.services.secondev;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.monitor.common.TimeUtil;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.services.secondev.entity.SecLibFile;
import weaver.monitor.rule.common.ui.services.secondev.secDep.JarDepencyAnalyzerWithLazy;
import weaver.monitor.rule.common.ui.services.secondev.util.AsynTaskUtil;
import weaver.monitor.rule.common.ui.services.secondev.util.SecDevZipUtils;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;
import weaver.monitor.rule.common.ui.util.DateUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * The class has no instance fields, so instance and static methods behave the same. State shared
 * between calls lives outside the class, in SecondevUtil keys such as secondevVersion, rePush,
 * fileMonitor and processFile, and in the named locks pushSecondev and upgradeSecondev.
 */
public class SecondevService {
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    /**
     * Looked up from the Spring context once, when the class is initialised. Only checkVersion and
     * getSecondevVersion use it, to read the version rows of the secondev service.
     */
    private static JdbcTemplate jdbcTemplate=SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 重启前比对文件，文件复制,文件移动
     * @param serverInfo
     */
    public static String beforeRestartSecondv(ServerInfo serverInfo){
        // The restart hook passes a chain of gates, and each failed gate returns an empty string
        // before any file work: the secondev switch, a secondev service being registered, and the
        // restarting server being the secondev server or a name linked to the ecode service. The
        // last gate is fileMonitor mode with an existing backup folder, or else processFile mode.
        // Every path returns an empty string, so callers learn nothing from the value itself.
        String serverName = serverInfo.getServerName();
        String serverIp = serverInfo.getMachineInfo().getIp();
        logger.info(">>>>>beforeRestartSecondv" + serverIp + " "+ serverName);
        // This raw display name is only logged. The bracketed fragment that later replaces
        // serverName comes from getShowName, which reads the same display name again.
        String serverShowName = ServerShowNameManager.getServerShowName(serverInfo.getId(), serverName);
        // 获取showname
        String showName = getShowName(serverInfo, serverName);
        logger.info(">>>> serverShowName "+serverShowName + " showname : "+showName);
        //开关校验
        boolean opEnabled = SecondevUtil.checkSecondevOp();
        if (!opEnabled){
            logger.info(">>>>>关闭重启推送");
            return "";
        }
        // Only the first registered secondev service is used for the name comparison below, even
        // when several nodes run it.
        List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).
                getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        if (Objects.isNull(restartServer) || restartServer.size() <=0){
            logger.info(">>>>>未查询到二开服务信息");
            return "";
        }
        ServerInfo serverInfos = restartServer.get(0);
        String secondevServername = serverInfos.getServerName();
        logger.info(">>>>>>>serverName check "+secondevServername);

        // get(0) here assumes the ecode lookup returned at least one entry. The names returned for
        // that first ecode service decide which non-secondev servers may go on.
        List<ServerInfo> ecodList = ServerInfoManager.getInstance(ActionType.UPGRADE).
                getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        List<String> serverNameList = SecondevUtil.getServerNameList(ecodList.get(0).getId());
        // A server that is not the secondev server itself goes on only when its name appears in
        // the ecode-linked name list; otherwise the method ends without running the version check.
        if (!serverName.equals(secondevServername)){
            boolean serverflag = serverNameList.contains(serverName);
            if (!serverflag){
                return "";
            }
        }

        // With fileMonitor set to y, checkDirExist prepares the server's folder, and the
        // per-server backup folder must then exist. Without fileMonitor, processFile must be y. If
        // neither holds, the method returns early, and upgradePushSecondev is not reached either.
        String valueByKey = SecondevUtil.getValueByKey("fileMonitor");
        if ("y".equals(valueByKey)){
            new SecondevFileMonitorService().checkDirExist(serverName);
            String masterServerBackDir = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir + File.separator + serverName;
            if (!(new File(masterServerBackDir).exists())){
                logger.info(">>>>> "+serverName + " 无需进行二开文件升级");
                return "";
            }
        }else {
            String processFileValue = SecondevUtil.getValueByKey("processFile");
            if (!"y".equals(processFileValue)){
               return "";
            }
        }
        // From here on every backup and share path is keyed by the bracketed display name when one
        // exists. For example, a display name of Order【crm】 makes the paths use crm instead of the
        // registered server name.
        if (StringUtils.isNotEmpty(showName)){
            serverName = showName;
        }
        // A server with no install path skips all file staging but still reaches the asynchronous
        // version check at the end.
        String installPath = serverInfo.getInstallPath();
        if (StringUtils.isNotEmpty(installPath)){
            //进行文件的本地比对以及文件搬移
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            // On the master monitor node the files are applied directly by
            // operateFileBeforeRestart. In the other branch they are staged on this monitor,
            // uploaded to the server's machine, and applied there by a remote
            // operateFileBeforeRestart request built from the map below.
            boolean moniFlag = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
            if (moniFlag && serverIp.equals(machineInfo.getIp())){
                //主节点部署的情况
                operateFileBeforeRestart(installPath,serverName,serverInfo,showName);
            }else if (serverIp.equals(machineInfo.getIp())){
                // These entries are the request fields for the remote operateFileBeforeRestart
                // call. dirName is a yyyyMMddHHmmss timestamp taken once, so the remote side gets
                // one name for this restart.
                Map<String, Object> map = new HashMap<>();
                map.put("inastallPath",serverInfo.getInstallPath());
                map.put("serverName",serverName);
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).
                        getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                List<String> delList = new ArrayList<>();

                // With a display name, that single name is wrapped in single quotes before the
                // lookup, so crm is passed as 'crm'. Otherwise getChildServerNames supplies the
                // names string. Either way the result lists jar file names to be removed.
                if (StringUtils.isNotEmpty(showName)){
                    delList = SecondevUtil.detDelFileLists(serverInfoList.get(0).getId(),"'"+ showName+"'");
                }else{
                    String childServerNames = SecondevUtil.getChildServerNames(serverInfo, serverInfoList.get(0).getId());
                    delList = SecondevUtil.detDelFileLists(serverInfoList.get(0).getId(), childServerNames);
                }
                map.put("delFileList", JSONObject.toJSONString(delList));
                map.put("dirName",DateUtils.getFormatDateTime(new Date(),"yyyyMMddHHmmss"));
                try {
                    String parPath = "";
                    // fileMonitor mode: parPath is this monitor's backup root. Jars on the delete
                    // list are removed from the server's backup lib, and the ecode node is then
                    // asked, through getEcodeSecFile, to handle the share lib path with the same
                    // delete list. The reply to that request is not read.
                    if ("y".equals(SecondevUtil.getValueByKey("fileMonitor"))){
                        parPath = RuntimeUtil.getWebAppRootPath() + File.separator +
                                SecondevPathConst.monitBackDir;
                        if (delList!=null && delList.size()>0){
                            String libBak = parPath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
                            //文件删除
                            for (String s : delList){
                                File file = new File(libBak + File.separator + s);
                                if (file.exists()){
                                    logger.info(">>>>删除 "+ file.getAbsolutePath());
                                    FileUtils.delete(file);
                                }
                            }
                        }
                        //文件备份到共享目录
                        Map<String, Object> maps = new HashMap<>();
                        String sharePath = SecondevUtil.getSharePath(serverInfoList.get(0).getId());
                        maps.put("sharePath",sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib");
                        maps.put("delFileList",JSONObject.toJSONString(delList));
                        // The two numeric arguments work out to 21,600,000 ms (six hours) and
                        // 15,000 ms (fifteen seconds). The same pair is used for every robot
                        // request in this class.
                        HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", serverInfoList.get(0).getMachineInfo().getIp(), maps, 6 * 60 * 60 * 1000, 15 * 1000);
                    }else if ("y".equals(SecondevUtil.getValueByKey("processFile")) ){
                        List<ServerInfo> ecodeServerInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).
                                getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                        if (ecodeServerInfos!=null && ecodeServerInfos.size()>0){
                            ServerInfo ecodeServerInfo = ecodeServerInfos.get(0);
                            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(ecodeServerInfo.getMachineInfo().getId());
                            //主节点部署
                            if (isMaster){
                                parPath = SecondevUtil.getSharePath(ecodeServerInfo.getId());
                                delShareFileByList(ecodeServerInfo, delList,serverName);
                            }else {
                                //子节点部署。进行文件下载
                                //监控文件备份目录名称
                                String ipDir = serverIp.replace(".", "");
                                parPath = RuntimeUtil.getWebAppRootPath() + File.separator +
                                        SecondevPathConst.monitorRestartByIp +File.separator + ipDir;
                                String backlibPath = parPath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
                                Map<String, Object> map1 = new HashMap<>();
                                String sharePath = SecondevUtil.getSharePath(ecodeServerInfo.getId());
                                map1.put("sharePath",sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib");
                                map1.put("delFileList",JSONObject.toJSONString(delList));
                                String respon = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfo.getMachineInfo().getIp(), map1, 6 * 60 * 60 * 1000, 15 * 1000);
                                logger.info(">>>>>>下载共享目录的文件为"+respon);

                                // The reply's data field lists absolute share paths. Each path is
                                // mapped to a local one by swapping the share prefix for parPath:
                                // /share/crm/WEB-INF/lib/a.jar becomes
                                // parPath/crm/WEB-INF/lib/a.jar. The local lib folder is emptied
                                // only when the list is non-empty, so an empty reply leaves the
                                // previous download in place. A null reply makes parseObject
                                // return null, and the next call then throws into the catch below.
                                JSONObject jsonObject = JSONObject.parseObject(respon);
                                List<String> data = jsonObject.getObject("data", List.class);
                                if (data!=null && data.size()>0){
                                    //删除lib目录下的文件
                                    FileUtil.clean(backlibPath);
                                    for (String str : data){
                                       HttpClient.postDownLoadSecurity(ecodeServerInfo.getMachineInfo().getIp(),str,str.replace(sharePath,parPath),3 * 60 * 1000, 5 * 1000);
                                    }
                                }
                                // The same request map is reused for the classes folder. The
                                // delete list is blanked so nothing is filtered for classes, and
                                // the local classes folder is again cleared only when files come
                                // back.
                                map1.put("sharePath",sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "classes");
                                map1.put("delFileList","");
                                String respons = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfo.getMachineInfo().getIp(), map1, 6 * 60 * 60 * 1000, 15 * 1000);
                                logger.info(">>>>>>下载共享目录的文件为"+respons);

                                JSONObject jsonObjects = JSONObject.parseObject(respons);
                                List<String> datas = jsonObjects.getObject("data", List.class);
                                if (datas!=null && datas.size()>0){
                                    FileUtil.clean(parPath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "classes");
                                    for (String str : datas){
                                        HttpClient.postDownLoadSecurity(ecodeServerInfo.getMachineInfo().getIp(),str,str.replace(sharePath,parPath),3 * 60 * 1000, 5 * 1000);
                                    }
                                }
                            }
                        }
                    }
                    // parPath stays empty when processFile applies but no ecode service is found.
                    // This return sits inside the try block, so it also skips upgradePushSecondev.
                    if (StringUtils.isEmpty(parPath)){
                        return "";
                    }
                    // Both modes leave the staged files in the same layout,
                    // parPath/<name>/WEB-INF/lib and parPath/<name>/WEB-INF/classes, so the
                    // collection below does not depend on which branch ran.
                    String masterBack = parPath + File.separator + serverName + File.separator + "WEB-INF";
                    String masterLibBack = masterBack + File.separator + "lib";
                    String masterXmlBack = masterBack + File.separator + "classes";
                    logger.info(">>>> 重启前需要推送的目录 "+masterLibBack + "  "+ masterXmlBack);
                    //进行文件推送,主节点仅有一个lib以及jar包目录
                    List<String> fileLists = new ArrayList<>();
                    // Only regular files directly inside lib are collected; subfolders are not
                    // walked. A missing lib folder just leaves the list empty.
                    File libFile = new File(masterLibBack);
                    if (libFile.exists() && libFile.isDirectory()){
                        for (File file : libFile.listFiles()){
                            if (file.isFile()){
                                fileLists.add(file.getAbsolutePath());
                            }
                        }
                    }
                    // From classes only files whose names end in -secondev-dubbo.xml are pushed.
                    // Other staged class files stay on this monitor.
                    List<String> xmlFileLists = new ArrayList<>();
                    File xmlFile = new File(masterXmlBack);
                    if (xmlFile.exists() && xmlFile.isDirectory()){
                        for (File file : xmlFile.listFiles()){
                            if (file.isFile() && file.getName().endsWith("-secondev-dubbo.xml")){
                                xmlFileLists.add(file.getAbsolutePath());
                            }
                        }
                    }
                    logger.info(">>>>> 重启推送的文件 "+ JSONObject.toJSONString(fileLists));
                    logger.info(">>>>> 重启推送的文件 "+ JSONObject.toJSONString(xmlFileLists));
                    // The machine record's monitor folder is preferred. SecondevUtil is asked for
                    // it by machine id only when that value is null or empty, and the whole
                    // operation stops if neither gives a value.
                    String monitorDir = machineInfo.getMonitorDir();
                    if (Objects.isNull(monitorDir) || StringUtils.isEmpty(monitorDir)){
                        monitorDir = SecondevUtil.getMonitorDir(machineInfo.getId());
                    }
                    if (StringUtils.isEmpty(monitorDir)){
                        logger.info(">>>>>>>>monitorDir 为空不做处理");
                        return "";
                    }
                    // Uploads land under monitorDir/weaSecondev/robotBack/<name>/WEB-INF/lib or
                    // classes on the target machine. An upload is sent only when its list is
                    // non-empty.
                    String targetLibDir = monitorDir + File.separator + "weaSecondev" +
                            File.separator + "robotBack" + File.separator + serverName +
                            File.separator + "WEB-INF" + File.separator + "lib";
                    String targetxmlDir = monitorDir + File.separator + "weaSecondev" +
                            File.separator + "robotBack" + File.separator + serverName +
                            File.separator + "WEB-INF" + File.separator + "classes";
                    logger.info(">>>>> 推送文件的目标目录为： "+ targetLibDir);
                    logger.info(">>>>> 推送文件的目标目录为： "+ targetxmlDir);
                    if (fileLists.size() >0 ){
                        HttpClient.postUpdateSecurity(machineInfo.getIp(), false, targetLibDir, fileLists);
                    }
                    if (xmlFileLists.size() >0 ){
                        HttpClient.postUpdateSecurity(machineInfo.getIp(), false, targetxmlDir, xmlFileLists);
                    }
                    //调用子节点操作文件
                    map.put("monitorDir",monitorDir);
                    // Runs after the uploads, so the remote side finds the staged files already in
                    // robotBack. monitorDir is added to the map here, since it was resolved only
                    // after the map was first filled. The reply is only logged.
                    String respon = HttpClient.doPostSecurity("operateFileBeforeRestart", "e-monitor-robot-e10", machineInfo.getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                    logger.info(">>>>>> operateFileBeforeRestart end "+ respon);

                }catch (Exception e){
                    // Any failure in staging, download or upload is logged with this fixed text
                    // and swallowed, so the version check after the block still runs.
                    logger.info(">>>>>>getSharePath 异常");
                    e.printStackTrace();
                }
            }
        }
        //校验版本的逻辑
        upgradePushSecondev(serverInfo);
        // The version check is queued on an executor, so this method returns without waiting for
        // any zip or push work.
        return "";
    }

    /**
     * 获取showname
     */
    public static String getShowName(ServerInfo serverInfo,String serverName){
        // The fragment between the first 【 and the nearest following 】 is extracted with a
        // reluctant group. Order【crm】 gives crm, a name without 【 gives an empty string, and 【
        // with no closing bracket also gives an empty string.
        String serverShowName = ServerShowNameManager.getServerShowName(serverInfo.getId(), serverName);
        if(serverShowName.contains("【")){
            Pattern pattern = Pattern.compile("【(.*?)】");
            Matcher matcher = pattern.matcher(serverShowName);
            // 查找匹配项
            if (matcher.find()) {
                // 提取匹配的内容
                String result = matcher.group(1);
                return result;
            }
        }
        return "";
    }

    /**
     * 重启前文件操作
     * @param serverName
     * @param showName
     */
    public static void operateFileBeforeRestart(String inastallPath,String serverName,ServerInfo serverInfo,String showName){
        //重启前文件操作的逻辑
        List<ServerInfo> ecodeServerInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).
                getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        // One timestamp serves both the backup of overwritten jars and the move of deleted jars,
        // so both land in the same yyyyMMddHHmmss folder under secDevDelBackDir. The lib and xml
        // paths point into the server's webapps/ROOT/WEB-INF install tree, which is the target of
        // every copy below.
        String dirName = DateUtils.getFormatDateTime(new Date(),"yyyyMMddHHmmss");
        List<String> delList = new ArrayList<>();
        String libPath = inastallPath +File.separator + "webapps" + File.separator + "ROOT" +
                File.separator + "WEB-INF" + File.separator + "lib";
        String xmlPath = inastallPath +File.separator + "webapps" + File.separator + "ROOT" +
                File.separator + "WEB-INF" + File.separator + "classes";
        try {
            String parPath = "";
            if (StringUtils.isNotEmpty(showName)){
                // The delete-list lookup mirrors beforeRestartSecondv: a quoted display name, or
                // the child server names. It reads the first ecode entry before any emptiness
                // check on that list.
                delList = SecondevUtil.detDelFileLists(ecodeServerInfos.get(0).getId(),"'"+ showName+"'");
            }else{
                String childServerNames = SecondevUtil.getChildServerNames(serverInfo, ecodeServerInfos.get(0).getId());
                delList = SecondevUtil.detDelFileLists(ecodeServerInfos.get(0).getId(), childServerNames);
            }
            // fileMonitor mode removes each deleted jar from both the local backup lib and the
            // share lib. Each share deletion has its own try block, so one failed delete is
            // printed and the loop goes on to the next jar.
            if ("y".equals(SecondevUtil.getValueByKey("fileMonitor"))){
                parPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
                String sharePath = SecondevUtil.getSharePath(ecodeServerInfos.get(0).getId());
                if (delList!=null && delList.size()>0){
                    String libBak = parPath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
                    String sharePathFile = sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
                    logger.info(""+">>>>> "+ libBak + "  "+sharePathFile);
                    for (String s : delList){
                        File file = new File(libBak + File.separator + s);
                        if (file.exists()){
                            logger.info(">>>>删除 "+ file.getAbsolutePath());
                            FileUtils.delete(file);
                        }
                        try {
                            File nfile = new File(sharePathFile + File.separator + s);
                            if (nfile.exists()){
                                logger.info(">>>>删除 "+nfile.getAbsolutePath());
                                FileUtils.delete(nfile);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }else if ("y".equals(SecondevUtil.getValueByKey("processFile") )
                    && Objects.nonNull(ecodeServerInfos) && ecodeServerInfos.size()>0){
                // processFile mode with the ecode service on the master node uses the share path
                // directly as the source and clears deleted jars from it. delShareFileByList looks
                // up the share path again on its own.
                ServerInfo ecodeServerInfo = ecodeServerInfos.get(0);
                boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(ecodeServerInfo.getMachineInfo().getId());
                if (isMaster){
                    parPath = SecondevUtil.getSharePath(ecodeServerInfo.getId());
                    delShareFileByList(ecodeServerInfo, delList,serverName);
                }else {
                    //主节点没有共享目录,需要从其他子节点下载
                    parPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
                    // The download steps match beforeRestartSecondv: the lib listing uses the
                    // delete list, the classes listing sends an empty one, and each local folder
                    // is cleared only when its listing is non-empty.
                    String backlibPath = parPath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
                    Map<String, Object> map = new HashMap<>();
                    String sharePath = SecondevUtil.getSharePath(ecodeServerInfo.getId());
                    map.put("sharePath",sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib");
                    map.put("delFileList",JSONObject.toJSONString(delList));
                    String respon = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfo.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                    JSONObject jsonObject = JSONObject.parseObject(respon);
                    List<String> data = jsonObject.getObject("data", List.class);
                    if (data!=null && data.size()>0){
                        //删除lib目录下的文件
                        FileUtil.clean(backlibPath);
                        for (String str : data){
                            HttpClient.postDownLoadSecurity(ecodeServerInfo.getMachineInfo().getIp(),str,str.replace(sharePath,parPath),3 * 60 * 1000, 5 * 1000);
                        }
                    }
                    map.put("sharePath",sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "classes");
                    map.put("delFileList","");
                    String respons = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfo.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                    JSONObject jsonObjects = JSONObject.parseObject(respons);
                    List<String> datas = jsonObjects.getObject("data", List.class);
                    if (datas!=null && datas.size()>0){
                        FileUtil.clean(parPath  + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "classes");
                        for (String str : datas){
                            HttpClient.postDownLoadSecurity(ecodeServerInfo.getMachineInfo().getIp(),str,str.replace(sharePath,parPath),3 * 60 * 1000, 5 * 1000);
                        }
                    }
                }

            }
            //文件备份
            //文件备份目录
            String jarDelBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.secDevDelBackDir + File.separator + serverName
                    + File.separator +"WEB-INF" +File.separator + "lib" + File.separator + dirName;

            // Source folders under parPath use the same per-server WEB-INF layout in all three
            // modes.
            String oriLibPath = parPath + File.separator + serverName + File.separator +"WEB-INF" +File.separator + "lib";
            String oriXmlPath = parPath + File.separator + serverName + File.separator +"WEB-INF" +File.separator + "classes";
            File oriLibDir = new File(oriLibPath);
            // Before anything is overwritten, each install jar that shares a name with a staged
            // file is copied into the timestamped backup folder. This keeps the replaced version
            // recoverable.
            if (oriLibDir.exists()){
                for (File f : oriLibDir.listFiles()){
                    File matchedLibFile = new File(libPath + File.separator + f.getName());
                    if (matchedLibFile.exists()){
                        SecondevUtil.copyFileToDirectory(matchedLibFile.getAbsolutePath(),jarDelBackPath);
                    }
                }
                //复制lib包
                if (oriLibDir.listFiles().length>0){
                    // The whole staged lib folder is copied over the install lib only when it
                    // holds at least one entry.
                    SecondevUtil.copyFilesFromDirectory(oriLibPath,libPath);
                }
            }
            //复制xml文件
            File file = new File(oriXmlPath);
            // Only -secondev-dubbo.xml files are copied into the install classes folder. Other
            // staged class files are not applied by this method.
            if (file.exists()){
                File[] files = file.listFiles();
                for (File f : files){
                    if (f.isFile() && f.getName().endsWith("-secondev-dubbo.xml")){
                        SecondevUtil.copyFileToDirectory(f.getAbsolutePath(),xmlPath);
                    }
                }
            }
        }catch (Exception e ){
            // A failure while staging or copying is logged and swallowed. The move of deleted jars
            // below still runs, because it has its own try block.
            logger.info(">>>>>>主节点operateFileBeforeRestart异常 "+e.getMessage());
            e.printStackTrace();
        }

        //移动文件
        try {
            // The path is rebuilt from the same dirName, so the deleted jars join the overwritten
            // jars in one backup folder.
            String jarDelBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.secDevDelBackDir + File.separator + serverName
                    + File.separator +"WEB-INF" +File.separator + "lib" + File.separator + dirName;
            // Each jar on the delete list is moved out of the install lib. The loop stops at the
            // first move that reports failure, so jars later in the list stay in lib.
            for (String jarName : delList){
                File jarFile = new File(libPath + File.separator + jarName);
                if (jarFile.exists()){
                    boolean moveFlag = SecondevUtil.moveFileToDirectory(jarFile.getAbsolutePath(),jarDelBackPath);
                    if (!moveFlag){
                        return;
                    }
                }
            }
        }catch (Exception e){
            logger.info(">>>>>operateFileBeforeRestart 异常 "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 校验二开目录下的文件.是否存在多余的二开
     */
    public void  syncFile(){
        //遍历监控备份目录,找到目录下存在的二开
        String masterBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
        // Each subfolder name of the monitor backup root is treated as a server name and synced in
        // turn. Plain files in the root are ignored.
        File masterDir = new File(masterBackPath);
        if (masterDir.exists()){
            File[] files = masterDir.listFiles();
            for (File f: files){
                if (f.exists() && f.isDirectory()){
                    syncFileByServerName(f.getName());
                }
            }
        }
    }

    /**
     * 同步二开目录下的文件
     * @param serverName
     */
    public void syncFileByServerName(String serverName){
        // With more than one ecode service, each node's inventory is folded into one newest-wins
        // view. The master backup is then updated from that view, and the backup copies are pushed
        // back out to the nodes. With a single ecode service, the share is either walked directly
        // on the master node or read through the robot and compared against the backup. Any
        // exception, including an empty ecode list reaching get(0), is logged by the catch below.
        logger.info(">>>>>syncFilestart 开始 "+serverName);
        try {
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                    .getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            ServerInfo serverInfo;
            MachineInfo machineInfo;
            String sharePath = "";
            //判断子节点上是否存在
            if (serverInfoList.size()>1){
                // listAll maps a node key to that node's inventory (absolute share path to file
                // info). The master node's key is "0" and every other node's key is its IP.
                Map<String, Map<String, JSONObject>> listAll = new HashMap<>(serverInfoList.size());
                //判断那个文件需要删除
                List<String> delFileT = new ArrayList<>();
                //文件信息集合
                Map<String, JSONObject> fileInfoT = new HashMap<>();
                for (ServerInfo server : serverInfoList){
                    // The share path comes from the first ecode entry and is reused for every
                    // node, so all nodes are assumed to expose the same share layout.
                    if (StringUtils.isEmpty(sharePath)){
                        sharePath = SecondevUtil.getSharePath(server.getId());
                    }
                    //获取delInfo信息
                    List<String> delFilePathList = SecondevUtil.getDelFilePathList(server.getId(), serverName,sharePath);
                    logger.info(">>>>>>>>delFilePathList "+serverName+" "+JSONObject.toJSONString(delFilePathList));
                    //merge所有子节点的数据
                    delFileT.addAll(delFilePathList);

                    //获取各个节点的文件信息
                    Map<String, JSONObject> fileInfo = getFileInfo(sharePath, server,serverName);
                    // A node whose inventory could not be read is skipped for the comparison. Its
                    // delete paths have already been added to delFileT, so its deletions still
                    // count.
                    if (Objects.isNull(fileInfo)){
                        continue;
                    }
                    //各个节点的数据进行比较
                    boolean moniFlag = MachineInfoManager.getInstance().isMasterMonitor(server.getMachineInfo().getId());
                    // The "0" key matches the ip value "0" that getFileInfos stamps on local
                    // entries, which is how nodeFileMerge tells the local branch from the remote
                    // one.
                    if (moniFlag){
                        listAll.put("0",fileInfo);
                    }else {
                        listAll.put(server.getMachineInfo().getIp(),fileInfo);
                    }
                    // Each node's inventory is folded into fileInfoT in turn. Paths on this node's
                    // delete list are left out, and among the rest the newer modify time wins.
                    compareInfos(fileInfoT,delFilePathList,fileInfo);
                }
                //判断master
                masterFileCompare(fileInfoT, delFileT, sharePath);
                //节点之间进行比对
                nodeFileMerge(listAll,sharePath,delFileT,fileInfoT);
            }else {
                //根据单一节点进行二开文件的删除判定
                serverInfo = serverInfoList.get(0);
                // Single-node case. checkDirFile copies straight from the share to the backup by
                // MD5. The remote branch fetches the inventory through the robot and uses
                // masterFileCompare, which also weighs modify times.
                machineInfo = serverInfo.getMachineInfo();
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
                //文件删除目录
                sharePath = SecondevUtil.getSharePath(serverInfo.getId());
                if (masterMonitor){
                    //备份目录与共享目录均在主节点的情况
                    checkDirFile(sharePath + File.separator + serverName, serverInfo,serverName);
                }else {
                    //主节点不存在共享目录，则需要通过子节点的接口获取数据
                    //首先获取基础的del目录信息
                    List<String> delInfos = SecondevUtil.getDelFilePathList(serverInfo.getId(),serverName,sharePath);
                    //进行路径远端获取
                    Map<String, JSONObject> fileInfo = getFileInfo(sharePath, serverInfo,serverName);
                    if (Objects.nonNull(fileInfo) && fileInfo.size() > 0){
                        masterFileCompare(fileInfo, delInfos, sharePath);
                    }
                }
            }
        }catch (Exception e){
            logger.info(">>>>定时同步出现异常 "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 以主节点数据为基础，按网段ip进行划分分析。逐个进行文件更新
     * @param listAll
     * @param sharePath
     */
    public void nodeFileMerge(Map<String, Map<String, JSONObject>> listAll,String sharePath,List<String> delInfos,Map<String, JSONObject> fileInfoT){
        // Pushes the reconciled state out after masterFileCompare has already updated the master
        // backup. Entries in fileInfoT are treated as the wanted file set, and the master backup
        // copy of each is the source.
        logger.info(">>>>>>>>>>>>nodeFileMerge start");
        logger.info(">>>>listAll "+JSONObject.toJSONString(listAll));
        //主节点文件备份目录
        String masterBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
        Map.Entry<String, Map<String, JSONObject>> entry;
        for (Iterator<Map.Entry<String, Map<String, JSONObject>>> itr = listAll.entrySet().iterator(); itr.hasNext();){
            entry = itr.next();
            String key = entry.getKey();
            Map<String,JSONObject> value = entry.getValue();
            // Master node ("0"): files on the delete list are removed directly at their share
            // path. Every merged entry whose MD5 differs from this node's copy, or which is
            // missing here, is then copied from the backup into the share.
            if ("0".equals(key)){
                Map.Entry<String, JSONObject> entry2;
                for (Iterator<Map.Entry<String, JSONObject>> itr2 = value.entrySet().iterator(); itr2.hasNext();){
                    entry2 = itr2.next();
                    String key1 = entry2.getKey();
                    JSONObject value1 = entry2.getValue();
                    String serverName = value1.getString("serverName");
                    // The delete list holds absolute share paths, the same keys the inventories
                    // use, so a plain contains check matches them.
                    if (delInfos.contains(key1)){
                        File file = new File(key1);
                        if (file.exists()){
                            //删除目标端的文件
                            FileUtil.del(key1);
                            //标识位-在页面进行文件的刷新
                            SecondevUtil.addServerInit(serverName, "", "n");
                        }
                    }
                }
                for (Iterator<Map.Entry<String, JSONObject>> itr2 = fileInfoT.entrySet().iterator(); itr2.hasNext();){
                    entry2 = itr2.next();
                    String key1 = entry2.getKey();
                    JSONObject value1 = entry2.getValue();
                    String mds1 = value1.getString("md5");
                    String serverName = value1.getString("serverName");
                    // Backup path derivation: every occurrence of the share prefix is removed and
                    // the backup root is prepended. With share /share and key
                    // /share/crm/WEB-INF/lib/a.jar, the result is
                    // <backupRoot>/crm/WEB-INF/lib/a.jar.
                    String masterFilepath = masterBackPath + key1.replace(sharePath, "");
                    if (value.containsKey(key1)){
                        JSONObject jsonObject = value.get(key1);
                        String existingMd5 = jsonObject.getString("md5");
                        if (!mds1.equals(existingMd5)){
                            //进行文件比对
                            SecondevUtil.copyFile(masterFilepath,key1);
                            SecondevUtil.addServerInit(serverName, "", "n");
                        }
                    }else {
                        SecondevUtil.copyFile(masterFilepath,key1);
                        SecondevUtil.addServerInit(serverName, "", "n");
                    }
                }
            }else{
                //剔除文件
                List<String> delList = new ArrayList<>();
                // Remote node: the deleted paths found in its inventory are gathered into one
                // removeSecondevFile request addressed to the node key, which is its IP. The
                // node's flag is set for each deleted path.
                Map.Entry<String, JSONObject> entry1;
                for (Iterator<Map.Entry<String, JSONObject>> itr1 = value.entrySet().iterator(); itr1.hasNext();){
                    entry1 = itr1.next();
                    String key1 = entry1.getKey();
                    JSONObject value1 = entry1.getValue();
                    String ip1 = value1.getString("ip");
                    String serverName = value1.getString("serverName");
                    if (delInfos.contains(key1)){
                        delList.add(key1);
                        SecondevUtil.addServerInit(serverName, "", "n");
                    }
                }
                if (delList.size()>0){
                    Map<String, Object> map = new HashMap<>();
                    map.put("filePath",JSONObject.toJSONString(delList));
                    String respon = HttpClient.doPostSecurity("removeSecondevFile", "e-monitor-robot-e10", key, map, 6 * 60 * 60 * 1000, 15 * 1000);
                    logger.info(">>>>>从主节点告知监控节点删除 ip："+key + " 入参："+JSONObject.toJSONString(map)+ "  结果 ："+ respon);
                }
                //更改后的文件直接传输到对应节点中
                Map.Entry<String, JSONObject> entry2;
                for (Iterator<Map.Entry<String, JSONObject>> itr2 = fileInfoT.entrySet().iterator(); itr2.hasNext();){
                    entry2 = itr2.next();
                    String key1 = entry2.getKey();
                    JSONObject value1 = entry2.getValue();
                    String mds1 = value1.getString("md5");
                    // The target folder is the key with the file name text removed.
                    // /share/crm/WEB-INF/lib/a.jar with name a.jar gives /share/crm/WEB-INF/lib/;
                    // every occurrence of that text in the path is removed.
                    String fileName = value1.getString("name");
                    String ip1 = value1.getString("ip");
                    String serverName = value1.getString("serverName");
                    logger.info(">>>>key1 "+key1 +" "+mds1+" "+ip1);
                    if (value.containsKey(key1)){
                        JSONObject jsonObject = value.get(key1);
                        String existingMd5 = jsonObject.getString("md5");
                        if (!mds1.equals(existingMd5)){
                            //调用远程接口进行文件推送,具体的拷贝操作需要子节点执行
                            String masterFilepath = masterBackPath + key1.replace(sharePath, "");
                            List<String> fileList = new ArrayList<>();
                            fileList.add(masterFilepath);
                            // The upload goes to ip1, the ip stored in the merged entry, not to
                            // the node key of the outer loop. It sends the master backup copy as a
                            // one-element list.
                            String copyResult = HttpClient.postUpdateSecurity(ip1, false, key1.replace(fileName,""), fileList);
                            logger.info(">>>>>从主节点更新到监控节点 ："+ip1 +"  结果 ："+ copyResult);
                            SecondevUtil.addServerInit(serverName, "", "n");
                        }
                    }else {
                        //调用远程接口进行文件推送,具体的拷贝操作需要子节点执行
                        String masterFilepath = masterBackPath + key1.replace(sharePath, "");
                        List<String> fileList = new ArrayList<>();
                        fileList.add(masterFilepath);
                        String copyResult = HttpClient.postUpdateSecurity(ip1, false, key1.replace(fileName,""), fileList);
                        logger.info(">>>>>从主节点更新到监控节点 ："+ip1 +"  结果 ："+ copyResult);
                        SecondevUtil.addServerInit(serverName, "", "n");
                    }
                }
            }
        }
    }


    /**
     * 将子节点的文件和del进行比较，汇总删除
     * @param
     * @param delFileInfo
     * @param fileInfo
     */
    public void compareInfos(Map<String, JSONObject> fileInfoT,List<String> delFileInfo,Map<String, JSONObject> fileInfo){
        // The first call seeds fileInfoT with the whole inventory before the delete filter runs,
        // so deleted paths from the first node stay in the merged map. Later calls keep, for each
        // path, the entry with the larger modifyTime; a tie keeps the existing entry. For example,
        // an existing time of 100 is replaced by 200, while 200 against 200 keeps the first.
        if (fileInfoT.size()==0 && Objects.nonNull(fileInfo)){
            fileInfoT.putAll(fileInfo);
        }


        if (Objects.nonNull(fileInfo) && fileInfo.size()>0){
            Map.Entry<String, JSONObject> entry2;
            for (Iterator<Map.Entry<String, JSONObject>> itr2 = fileInfo.entrySet().iterator(); itr2.hasNext();){
                entry2 = itr2.next();
                String key1 = entry2.getKey();
                JSONObject value1 = entry2.getValue();
                //文件不存在于删除列表中,添加到fileInfoT中
                if (delFileInfo.contains(key1)){
                    continue;
                }
                if (fileInfoT.containsKey(key1)){
                    //若存在，比较修改时间。选取修改时间最新的文件
                    JSONObject jsonObject = fileInfoT.get(key1);
                    // Both times must be present: unboxing a missing modifyTime in compareTo
                    // throws a NullPointerException.
                    Long modifyTimeT = jsonObject.getLong("modifyTime");
                    Long modifyTime = value1.getLong("modifyTime");
                    if (modifyTimeT.compareTo(modifyTime) <0){
                        fileInfoT.put(key1,value1);
                    }
                }else {
                    //不存在。直接进行添加
                    fileInfoT.put(key1,value1);
                }
            }
        }
    }

    /**
     * 获取删除列表
     * @return
     */
    public Map<String,Long> getDelFileInfo(String sharePath,ServerInfo serverInfo){
        // On the master node the delList.txt files are read from the local share. Otherwise the
        // robot's getSecondevDelInfo supplies the map. An empty or failed reply, or a false
        // status, leaves the map empty.
        Map<String,Long> delInfos = new HashMap<>();
        //判断是否代替共享目录
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        if (masterMonitor){
            getDelFileInfo(sharePath,delInfos);
            return delInfos;
        }else {
            //调用子节点服务替换
            Map<String, Object> map = new HashMap<>();
            map.put("sharePath",sharePath);
            String respon = HttpClient.doPostSecurity("getSecondevDelInfo", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
            logger.info(">>>>>getSecondevDelInfo "+respon);
            if (StringUtils.isNotEmpty(respon)){
                try {
                    JSONObject res = JSONObject.parseObject(respon);
                    boolean status = res.getBooleanValue("status");
                    if (status){
                        delInfos = res.getObject("data",Map.class);
                    }
                }catch (Exception e){
                    logger.info(">>>>>getdelFileInfo error" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return delInfos;
    }

    /**
     * 获取master文件,和删除列表，获取主节点的文件汇总文件和删除列表,进行比对操作
     * @return
     */
    public void masterFileCompare(Map<String, JSONObject> fileInfos,List<String> delInfos,String sharePath){
        //主节点文件备份目录
        String masterBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
        // Each inventory entry either removes its backup copy, when the share path is on the
        // delete list, or goes to mergeSingleFile, which decides whether the backup needs the
        // node's newer copy. Deleting a backup file raises the server's refresh flag.
        for (Iterator<Map.Entry<String, JSONObject>> itr = fileInfos.entrySet().iterator(); itr.hasNext();){
            Map.Entry<String, JSONObject> entry = itr.next();
            String key = entry.getKey();
            JSONObject value = entry.getValue();
            String serverName = value.getString("serverName");
            Long modifyTime = value.getLong("modifyTime");
            logger.info(">>>>>masterFileCompare key :"+key + " modifyTime : "+modifyTime);
            //如果delinfo包含。则需要删除主节点上的文件
            if (delInfos.contains(key)){
                String masterFilePath = masterBackPath + key.replace(sharePath, "");
                File file = new File(masterFilePath);
                if (file.exists()){
                    FileUtil.del(file);
                    SecondevUtil.addServerInit(serverName, "", "n");
                }
            }else {
                //不包含比对文件的MD5信息决定是否进行更新
                //以主节点的信息为依据，文件有就会进行比对，若文件比对出现了差异，则需要在备份目录进行修改文件替换
                logger.info(">>>> delinfo不包含当前文件");
                mergeSingleFile(masterBackPath,sharePath,key,value);
            }
        }
    }

    /**
     * 合并单个文件
     * @param value
     */
    public void mergeSingleFile(String masterBackPath,String sharePath,String key,JSONObject value){
        // The backup copy is replaced only when the MD5s differ and the backup's lastModified is
        // strictly older than the node's modifyTime. For example, backup 1,000 and node 2,000
        // compare to -1, so the file is fetched; a backup of 3,000 is kept even if its content
        // differs.
        logger.info(">>>>>>> mergeSingleFile 开始");
        String masterFilePath = masterBackPath + key.replace(sharePath, "");
        File masterFile = new File(masterFilePath);
        String ip = value.getString("ip");
        String md5sum = value.getString("md5");
        Long modifyTime = value.getLong("modifyTime");
        String serverName = value.getString("serverName");
        // ip "0" marks a local inventory entry, so the file is copied on disk. Any other ip is
        // downloaded through the robot, with a three-minute and a five-second timeout.
        if (masterFile.exists()){
            String md5 = SecondevUtil.getMd5(masterFile);
            if (!md5.equals(md5sum)){
                //文件存在。并且文件MD5不一致,判断修改时间，若主节点文件较旧，则master的文件需要进行修改
                long modified = masterFile.lastModified();
                int compare = Long.compare(modified, modifyTime);
                if (compare <0){
                    //说明子节点的文件变化了，需要进行文件更新
                    //子节点文件拷贝
                    if ("0".equals(ip)){
                        //单节点部署的情况。直接进行文件复制即可
                        SecondevUtil.copyFile(key,masterFilePath);
                    }else {
                        logger.info(">>>>>从子节点获取文件 ip ："+ ip +" key : "+key +" masterFilePath : "+ masterFilePath);
                        //通过远程接口进行文件获取
                        boolean downloaded = HttpClient.postDownLoadSecurity(ip, key, masterFilePath, 3 * 60 * 1000, 5 * 1000);
                        logger.info(">>>>>> postDownLoadSecurity "+downloaded);
                    }
                    //标识位-在页面进行文件的刷新
                    SecondevUtil.addServerInit(serverName, "", "n");
                }
            }
        }else {
            // A backup copy that is missing is always fetched, whatever the times. The refresh
            // flag is set even if the download fails.
            logger.info(">>>>主节点不存在此文件 "+masterFilePath);
            if ("0".equals(ip)){
                //单节点部署的情况。直接进行文件复制即可
                SecondevUtil.copyFile(key,masterFilePath);
            }else {
                //通过远程接口进行文件获取
                HttpClient.postDownLoadSecurity(ip, key, masterFilePath, 3 * 60 * 1000, 5 * 1000);
            }
            SecondevUtil.addServerInit(serverName, "", "n");
        }
    }

    /**
     * 根据服务名称和服务Ip获取服务的数据情况
     * @param serverInfo
     * @param serverName
     * @return
     */
    public Map<String, JSONObject> getFileInfo(String sharePath,ServerInfo serverInfo,String serverName){
        //读取当前机器的基本信息
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        // On the master node the share is walked in place under sharePath/serverName. Other nodes
        // answer through getSecondevFilesInfo. The method returns null for an empty reply, a false
        // status or a parse error, and callers must allow for that.
        if (masterMonitor){
            Map<String, JSONObject> map = new HashMap<>();
            //主端替代共享目录
            getFileInfos(sharePath +File.separator + serverName, serverInfo.getMachineInfo().getIp() ,map,serverName);
            return map;
        }
        //存在共享目录的情况
        Map<String, Object> map = new HashMap<>();
        //获取共享目录下的数据信息
        map.put("sharePath", sharePath + File.separator + serverName );
        map.put("serverIp",serverInfo.getMachineInfo().getIp());
        map.put("serverName",serverName);
        String respon = HttpClient.doPostSecurity("getSecondevFilesInfo", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
        if (StringUtils.isNotEmpty(respon)){
            try {
                JSONObject res = JSONObject.parseObject(respon);
                boolean status = res.getBooleanValue("status");
                if (!status){
                    return null;
                }
                Map<String,JSONObject> info = res.getObject("data", Map.class);
                return info;
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

   /**
    * 获取指定目录下的文件信息
    * @param path
    * @param ip
    * @param map
    */
    public void getFileInfos(String path,String ip ,Map<String, JSONObject> map,String serverName){
        // Recursive walk keyed by absolute path. Each file gets its name, MD5, lastModified and
        // serverName, and ip is fixed at "0" to mark it as read locally. A path that does not
        // exist or is not a folder yields null from listFiles and adds nothing.
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null){
            return;
        }
        for (File f : files){
            if (f.isDirectory()){
                getFileInfos(f.getAbsolutePath(),ip,map,serverName);
            }else{
                String filePath = f.getAbsolutePath();
                String md5 = SecondevUtil.getMd5(f);
                JSONObject info = new JSONObject();
                info.put("name",f.getName());
                info.put("md5",md5);
                info.put("modifyTime",f.lastModified());
                info.put("ip","0");
                info.put("serverName",serverName);
                map.put(filePath,info);
            }
        }
    }

    /**
     * 文件删除信息的获取
     * @param sharePath
     * @param map
     */
    public void getDelFileInfo(String sharePath,Map<String,Long> map){
        // Each top-level folder of the share is taken as a server. Its WEB-INF/lib/delList.txt is
        // parsed as a JSON object of jar name to number. Each key is stored with the full lib
        // prefix, so a.jar under crm becomes <share>/crm/WEB-INF/lib/a.jar.
        try {
            File file = new File(sharePath);
            if (!file.exists()){
                return;
            }
            File[] files = file.listFiles();
            // A folder without delList.txt, or with empty content, contributes nothing. An error
            // partway through keeps the entries already added.
            for (File f: files){
                if (f.isDirectory()){
                    String libPath = f.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "lib" +File.separator;
                    String delFilePath = f.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "lib" +File.separator + "delList.txt";
                    if (!new File(delFilePath).exists()){
                        continue;
                    }
                    String delFileContent = FileUtil.readString(delFilePath, "UTF-8");
                    if (StringUtils.isNotEmpty(delFileContent)){
                        Map<String, Long> delMap = JSONObject.parseObject(delFileContent, Map.class);
                        for (Map.Entry<String, Long> entry : delMap.entrySet()){
                            map.put(libPath + entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.info(">>>>>>getDelFileInfo error "+e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 判断需要备份的文件是否需要进行删除和复制。同步操作
     * @param parPath
     * @param parentServer
     * @param serverName
     */
    public void checkDirFile(String parPath,ServerInfo parentServer,String serverName){
        // Recursively copies share files into the monitor backup whenever the backup lacks them or
        // their MD5 differs. Each copy writes a file log with change type "1" and a file info row,
        // and raises the server's refresh flag. A missing folder makes listFiles return null; the
        // loop then throws, and the caller's catch logs it.
        File file = new File(parPath);
        File[] files = file.listFiles();
        // Taken once per call. Files in one folder share a timestamp, and each recursive call
        // takes its own.
        String currentTimeString = TimeUtil.getCurrentTimeString();
        for (File f : files){
            logger.info(">>>>checkDirFile "+f.getAbsolutePath());
            if (f.isDirectory()){
                checkDirFile(f.getAbsolutePath(),parentServer,serverName);
            }else {
                String filePath = f.getAbsolutePath();
                // Only paths containing WEB-INF are mirrored. Jars go to backup WEB-INF/lib and
                // every other file to backup WEB-INF/classes, flattened to the bare file name:
                // share/crm/WEB-INF/classes/com/x/A.class lands as
                // backup/crm/WEB-INF/classes/A.class.
                if (filePath.contains("WEB-INF")){
                    String secDir = "classes";
                    if (f.getName().endsWith(".jar")){
                        secDir = "lib";
                    }
                    //文件备份路径
                    String masterFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir + File.separator +
                            serverName + File.separator + "WEB-INF" +  File.separator + secDir + File.separator + f.getName();
                    File masterFile = new File(masterFilePath);
                    String fileMds = SecondevUtil.getMd5(f);
                    if (masterFile.exists()){
                        String masterMds = SecondevUtil.getMd5(masterFile);
                        if (!masterMds.equals(fileMds)){
                            //复制文件
                            SecondevUtil.copyFile(filePath,masterFilePath);
                            SecondevFileService.addFileLog(f.getName(),filePath,serverName,parentServer.getMachineInfo().getIp(),fileMds,"1",currentTimeString);
                            SecondevFileService.addFileInfo(f.getName(),filePath,fileMds,currentTimeString);
                            SecondevUtil.addServerInit(serverName, "", "n");
                        }
                    }else {
                        //复制文件
                        SecondevUtil.copyFile(filePath,masterFilePath);
                        SecondevFileService.addFileLog(f.getName(),filePath,serverName,parentServer.getMachineInfo().getIp(),fileMds,"1",currentTimeString);
                        SecondevFileService.addFileInfo(f.getName(),filePath,fileMds,currentTimeString);
                        SecondevUtil.addServerInit(serverName, "", "n");
                    }
                }
            }
        }
    }

    /**
     * 根据ecode的在线环境路径删除列表的信息
     * @param serverInfo
     * @param delFileList
     * @param serverName
     */
    public static void delShareFileByList(ServerInfo serverInfo,List<String> delFileList,String serverName ){
        // Removes each listed jar from <share>/<serverName>/WEB-INF/lib. Folders and names not
        // found are skipped, and an empty share path makes the call do nothing.
        String sharePath = SecondevUtil.getSharePath(serverInfo.getId());
        if (StringUtils.isEmpty(sharePath)){
            return;
        }
        //获取文件列表
        for (String fileName : delFileList){
            String path = sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + fileName;
            logger.info(">>>>>>> 需要删除 "+path);
            File file = new File(path);
            if (file.exists() && file.isFile()){
                FileUtil.del(file);
            }
        }
    }

    /**
     * 升级完成后进行版本的校验。看二开版本是否发生了变化
     */
    public static void upgradePushSecondev(ServerInfo serverInfo){
        // Runs on the auto-setup executor. With a new version from checkVersion, it pushes that
        // version and refreshes the stored lib info for every secondev node. With no new version,
        // it pushes the current top version only when stored lib records exist and
        // checkEcologyXReplace reports a jar change; with no records it only scans and records.
        AsynTaskUtil.getAutoSetupExecutor().execute(() -> {
            SecondevUtil secondevUtil = new SecondevUtil();
            String version = checkVersion();
            if(StringUtils.isNotEmpty(version)){
                // locked is set only after tryLock succeeds, so the finally block releases the
                // lock only when this task took it. A task that finds the lock already held
                // returns without touching it.
                boolean locked = false;
                try {
                    boolean lock = secondevUtil.isLock("upgradeSecondev");
                    if (lock){
                        logger.info("upgradePushSecondev已存在进程处理，跳过当前推送");
                        return;
                    }
                    secondevUtil.tryLock("upgradeSecondev");
                    locked = true;
                    logger.info(">>>版本变更，重新推送"+ version);
                    //版本变更重新推送二开依赖文件
                    pushSecondevService(version, serverInfo.getMachineInfo().getIp());
                    //校验接口数据库存储入库
                    secUpgradeUpdateLibInfo();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if (locked){
                        secondevUtil.unLock("upgradeSecondev");
                    }
                }
            }else{
                //版本不变更的情况下需要进行版本二开的重新推送
                //校验下接口是否一致。若不一致则需要重新推动二开
                Map<String, SecLibFile> stringSecLibFileMap = SecondevFileCompareService.queryServerLibData(serverInfo);
                // The lib record map for this server decides between compare-and-maybe-push and
                // scan-only. The scan-only branch still calls checkEcologyXReplace but ignores its
                // result.
                if (stringSecLibFileMap.size()>0){
                    logger.info(">>>版本未变更，校验是否存在jar变更");
                    long startTime = System.currentTimeMillis();
                    boolean pushFlag = SecondevFileCompareService.checkEcologyXReplace(serverInfo);
                    logger.info(">>>checkEcologyXReplace time:"+ (System.currentTimeMillis()-startTime) +"ms");
                    if (pushFlag){
                        logger.info("存在jar变更，重新推送二开依赖");
                        //重新推送二开依赖文件
                        String secondevVersion = getSecondevVersion();
                        if (StringUtils.isNotEmpty(secondevVersion)){
                            pushSecondevService(secondevVersion, serverInfo.getMachineInfo().getIp());
                        }
                    }
                }else {
                    logger.info(">>>版本未变更,数据库文件数据记录，只扫描插入数据，不做推送");
                    SecondevFileCompareService.checkEcologyXReplace(serverInfo);
                }
            }
        });
    }

    /**
     * 二开服务节点更新后。推送数据到数据库中。
     */
    public static void secUpgradeUpdateLibInfo(){
        // One try block wraps the whole loop, so an exception on one secondev node stops the
        // records for the nodes after it.
        try {
            List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).
                    getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
            for (ServerInfo serverInfo : restartServer){
                SecondevFileCompareService.checkEcologyXReplace(serverInfo);
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.info("secUpgradeUpdateLibInfo error "+ e.getMessage());
        }
    }

    /**
     * 校验下lib.zip zip包是否下载成功
     */
    public static boolean checkFileExist(){
        // Checks for the share's ecode/jarCheckResource folder. On the master node the folder's
        // existence is enough; otherwise the robot's getEcodeSecFile listing must be non-empty.
        // Any exception, or no ecode service, returns false.
        try {
            List<ServerInfo> ecodeServerInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).
                    getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            if (Objects.isNull(ecodeServerInfos) || ecodeServerInfos.size()<=0){
                return false;
            }
            ServerInfo ecodeServerInfo = ecodeServerInfos.get(0);
            String sharePath = SecondevUtil.getSharePath(ecodeServerInfo.getId());
            String targetPath = sharePath + File.separator + "ecode" + File.separator + "jarCheckResource";
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(ecodeServerInfo.getMachineInfo().getId());
            logger.info(">>>>> targetPath "+targetPath + " isMaster "+isMaster);
            if (isMaster){
                File file = new File(targetPath);
                if (file.exists()){
                    return true;
                }
            }else {
                Map<String, Object> map = new HashMap<>();
                map.put("sharePath",targetPath);
                String respon = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfos.get(0).getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                logger.info(">>>>>checkFileExist respon "+respon);
                JSONObject jsonObject = JSONObject.parseObject(respon);
                List<String> data = jsonObject.getObject("data", List.class);
                if (data!=null && data.size()>0){
                   return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 进行二开文件的压缩推送
     */
    public static void halfDayTask(){
        // A new version is pushed with an empty ip, so pushSecondevService picks the first
        // secondev server. Without a new version, a secondev server whose name is not exactly the
        // service name gets a single list-driven repush, gated by the rePush key. The backup
        // folder cleanup runs in every case.
        String version = checkVersion();
        if (StringUtils.isNotEmpty(version)){
            pushSecondevService(version,"");
        }else{
            List<ServerInfo> secDevServerList = ServerInfoManager.getInstance(ActionType.UPGRADE).
                    getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
            if (Objects.nonNull(secDevServerList) && secDevServerList.size()>0){
                //容器部署的异常校验
                String serverName = secDevServerList.get(0).getServerName();
                boolean b = "weaver-secondev-service".equals(serverName);
                if (!b){
                    String valueByKey = SecondevUtil.getValueByKey("rePush");
                    // The gate value is written before secCombtion runs. A repush that fails is
                    // therefore not retried on later runs, and it runs again only if rePush no
                    // longer holds 250408.
                    if (!"250408".equals(valueByKey)){
                        String secondevVersion = getSecondevVersion();
                        SecondevUtil.setValueByKey("rePush","250408");
                        secCombtion(secDevServerList.get(0),secondevVersion);
                    }
                }
            }
        }
        //定时清理备份产生的文件
        SecondevUtil.backDirClean();
    }

    /**
     * Zips and distributes the secondev lib and classes to every ecode node's share under
     * ecode/jarCheckResource/<secondev server name>, then stores the version. The pushSecondev
     * lock is released in finally on every path that acquired it, including the early return for
     * an empty server list.
     */
    public static void pushSecondevService(String version,String ip){
        String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator +
                "weaSecondev";
        SecondevUtil secondevUtil = new SecondevUtil();
        // Synchronizing on the class makes the isLock check and tryLock a single step for threads
        // in this process. A caller that finds the lock held returns before the try block, so it
        // never releases a lock it does not own.
        synchronized (SecondevService.class){
            boolean lock = secondevUtil.isLock("pushSecondev");
            if (lock){
                logger.info(">>>>>已存在推送lib "+ ip);
                return;
            }
            secondevUtil.tryLock("pushSecondev");
        }
        try {
            List<ServerInfo> secDevServerList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
            if (Objects.isNull(secDevServerList) || secDevServerList.size()<=0){
                return;
            }
            //获取在线环境的二开服务信息
            ServerInfo secDevServer = null;
            // With an ip given, the secondev server on that machine is used only if exactly one
            // matches. Zero or several matches fall back to the first registered server.
            if (StringUtils.isNotEmpty(ip)){
                List<ServerInfo> collect = secDevServerList.stream().filter(serverInfo -> ip.equals(serverInfo.getMachineInfo().getIp())).collect(Collectors.toList());
                if (Objects.nonNull(collect) && collect.size() == 1){
                    secDevServer = collect.get(0);
                }else {
                    secDevServer = secDevServerList.get(0);
                }
            }else {
                secDevServer = secDevServerList.get(0);
            }
            //容器部署的异常校验
            String serverName = secDevServer.getServerName();
            // A server name that differs from the exact service name takes the list-driven
            // packaging in secCombtion and returns here. The lock is still released by finally.
            boolean b = "weaver-secondev-service".equals(serverName);
            if (!b){
                secCombtion(secDevServer, version);
                return;
            }
            List<ServerInfo> ecodeServerList = ServerInfoManager.getInstance(ActionType.UPGRADE).
                    getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            String sharePath = SecondevUtil.getSharePath(ecodeServerList.get(0).getId());
            if (!StringUtils.isEmpty(sharePath)){
                String targetPath = sharePath + File.separator + "ecode" + File.separator
                        + "jarCheckResource" + File.separator;
                //存放压缩包的目录。用的二开的名称进行目录的命名。以便于记录当前在线环境的名称
                targetPath = targetPath + secDevServer.getServerName();
                // The folder is named after the secondev server, so a share can hold archives for
                // several environments side by side.
                logger.info(">>>>>>targetPath "+targetPath);
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(secDevServer.getMachineInfo().getId());
                // On the master node the archives are built locally. Each ecode node then receives
                // them either by a local copy, when that node is also the master, or by an upload.
                // The version is stored only when zipSecDevFile returned paths; it returns an
                // empty list on failure.
                if (masterMonitor){
                    List<String> list = zipSecDevFile(secDevServer.getInstallPath());
                    if (list!=null && list.size()>0){
                        for (ServerInfo ecodeServer : ecodeServerList){
                            boolean monitor = MachineInfoManager.getInstance().isMasterMonitor(ecodeServer.getMachineInfo().getId());
                            if (monitor){
                                //直接将文件进行文件拷贝到目的共享目录
                                File targetDir = new File(targetPath);
                                if (!targetDir.exists()){
                                    targetDir.mkdirs();
                                }
                                for (String str : list){
                                    File src = new File(str);
                                    FileUtils.copyFile(src,new File(targetPath + File.separator +src.getName()));
                                }
                            }else{
                                //远程上传文件
                                String copyResult = HttpClient.postUpdateSecurity(ecodeServer.getMachineInfo().getIp(), false, targetPath, list);
                                logger.info(">>>>>> 推送文件返回 "+copyResult);
                            }
                        }
                        //更新对应的版本
                        SecondevUtil.setValueByKey("secondevVersion",version);
                    }
                }else{
                    //实现文件压缩操作
                    String expLib = exportPath + File.separator + "lib.zip";
                    // Other nodes zip remotely through zipSecDevFile. Each returned path is
                    // downloaded into exportPath by keeping the part after weaSecondev:
                    // /opt/m/weaSecondev/lib.zip becomes exportPath/lib.zip. The archives are then
                    // copied or uploaded to every ecode node, and the version is stored without
                    // checking the downloads.
                    String expClass = exportPath + File.separator + "classes.zip";
                    Map<String, Object> map = new HashMap<>();
                    map.put("sharePath",secDevServer.getInstallPath());
                    String respon = HttpClient.doPostSecurity("zipSecDevFile", "e-monitor-robot-e10", secDevServer.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                    logger.info(">>>> zipSecDevFile "+respon);

                    if (StringUtils.isNotEmpty(respon)){
                        JSONObject jsonObject = JSONObject.parseObject(respon);
                        List<String> data = jsonObject.getObject("data", List.class);
                        if (data!=null && data.size()>0){
                            for (String str : data){
                                HttpClient.postDownLoadSecurity(secDevServer.getMachineInfo().getIp(),str, exportPath + str.split("weaSecondev")[1],3 * 60 * 1000, 5 * 1000);
                            }
                        }
                    }
                    // Local copies happen only for archives that exist on disk. The upload branch
                    // always sends both paths, whether they exist or not.
                    for (ServerInfo ecodeSer : ecodeServerList){
                        boolean monitor = MachineInfoManager.getInstance().isMasterMonitor(ecodeSer.getMachineInfo().getId());

                        if (monitor){
                            //直接将文件进行文件拷贝到目的共享目录
                            File targetDir = new File(targetPath);
                            if (!targetDir.exists()){
                                targetDir.mkdirs();
                            }
                            File libFile = new File(expLib);
                            if (libFile.exists()){
                                FileUtils.copyFile(libFile,new File(targetDir + File.separator +libFile.getName()));
                            }
                            File clasFile = new File(expClass);
                            if (clasFile.exists()){
                                FileUtils.copyFile(clasFile,new File(targetDir + File.separator +clasFile.getName()));
                            }
                        }else{
                            //远程上传文件
                            List<String> list = Arrays.asList(expLib,expClass);
                            String copyResult = HttpClient.postUpdateSecurity(ecodeSer.getMachineInfo().getIp(), false, targetPath, list);
                            logger.info(">>>>>> 推送文件返回 "+copyResult);
                        }
                    }
                    //更新对应的版本
                    SecondevUtil.setValueByKey("secondevVersion",version);
                }
            }else {
                logger.info(">>>>获取sharePath为空,不做推送lib.zip");
            }
        }catch (Exception e){
             e.printStackTrace();
        }finally {
            secondevUtil.unLock("pushSecondev");
        }
    }

    public static void secCombtion(ServerInfo secondevInfo,String version){
        // Packages only the files listed in the install's weaver-secondev.json rather than whole
        // folders, then distributes them like pushSecondevService. It has no lock of its own and
        // is reached both from pushSecondevService, inside that lock, and from halfDayTask,
        // outside it. Any exception is printed and the version is not stored.
        try {
            List<ServerInfo> ecodeServerList = ServerInfoManager.getInstance(ActionType.UPGRADE).
                    getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            String sharePath = SecondevUtil.getSharePath(ecodeServerList.get(0).getId());
            if (StringUtils.isEmpty(sharePath)){
                logger.info(">>>>获取sharePath为空,不做推送lib.zip");
                return;
            }
            String targetPath = sharePath + File.separator + "ecode" + File.separator
                    + "jarCheckResource" + File.separator + secondevInfo.getServerName() + File.separator;
            // targetPath ends with a separator, so the joined copy targets contain a doubled
            // separator, which the file system resolves to the same folder.
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(secondevInfo.getMachineInfo().getId());
            if (masterMonitor){
                // Missing keys in the map give null lists, which zipSecondevFile treats as nothing
                // to copy.
                Map<String, List<String>> map = secFileByType(secondevInfo.getInstallPath());
                List<String> classesList = map.get("classes");
                List<String> jarList = map.get("jar");
                List<String> list = zipSecondevFile(secondevInfo.getInstallPath(),jarList,classesList);
                if (list!=null && list.size()>0){
                    for (ServerInfo ecodeServer : ecodeServerList){
                        boolean monitor = MachineInfoManager.getInstance().isMasterMonitor(ecodeServer.getMachineInfo().getId());
                        if (monitor){
                            //直接将文件进行文件拷贝到目的共享目录
                            File targetDir = new File(targetPath);
                            if (!targetDir.exists()){
                                targetDir.mkdirs();
                            }
                            for (String str : list){
                                File src = new File(str);
                                FileUtils.copyFile(src,new File(targetPath + File.separator +src.getName()));
                            }
                        }else{
                            //远程上传文件
                            String copyResult = HttpClient.postUpdateSecurity(ecodeServer.getMachineInfo().getIp(), false, targetPath, list);
                            logger.info(">>>>>> 推送文件返回 "+copyResult);
                        }
                    }
                    //更新对应的版本
                    SecondevUtil.setValueByKey("secondevVersion",version);
                }
            }else{
                String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator +
                        "weaSecondev";
                //实现文件压缩操作
                String expLib = exportPath + File.separator + "lib.zip";
                String expClass = exportPath + File.separator + "classes.zip";
                Map<String, Object> maps = new HashMap<>();
                maps.put("sharePath",secondevInfo.getInstallPath());
                // The remote zipSecDevFileByList reply is routed by suffix: a path ending in
                // lib.zip is saved as the local lib archive, and any other path is saved as the
                // classes archive.
                String respon = HttpClient.doPostSecurity("zipSecDevFileByList", "e-monitor-robot-e10", secondevInfo.getMachineInfo().getIp(), maps, 6 * 60 * 60 * 1000, 15 * 1000);
                logger.info(">>>> zipSecDevFile "+respon);
                if (StringUtils.isNotEmpty(respon)){
                    JSONObject jsonObject = JSONObject.parseObject(respon);
                    List<String> data = jsonObject.getObject("data", List.class);
                    if (data!=null && data.size()>0){
                        for (String str : data){
                            if (str.endsWith("lib.zip")){
                                HttpClient.postDownLoadSecurity(secondevInfo.getMachineInfo().getIp(),str, expLib,3 * 60 * 1000, 5 * 1000);
                            }else{
                                HttpClient.postDownLoadSecurity(secondevInfo.getMachineInfo().getIp(),str, expClass,3 * 60 * 1000, 5 * 1000);
                            }
                        }
                    }
                }
                for (ServerInfo ecodeSer : ecodeServerList){
                    boolean monitor = MachineInfoManager.getInstance().isMasterMonitor(ecodeSer.getMachineInfo().getId());

                    if (monitor){
                        //直接将文件进行文件拷贝到目的共享目录
                        File targetDir = new File(targetPath);
                        if (!targetDir.exists()){
                            targetDir.mkdirs();
                        }
                        File libFile = new File(expLib);
                        if (libFile.exists()){
                            FileUtils.copyFile(libFile,new File(targetDir + File.separator +libFile.getName()));
                        }
                        File clasFile = new File(expClass);
                        if (clasFile.exists()){
                            FileUtils.copyFile(clasFile,new File(targetDir + File.separator +clasFile.getName()));
                        }
                    }else{
                        //远程上传文件
                        List<String> list = Arrays.asList(expLib,expClass);
                        String copyResult = HttpClient.postUpdateSecurity(ecodeSer.getMachineInfo().getIp(), false, targetPath, list);
                        logger.info(">>>>>> 推送文件返回 "+copyResult);
                    }
                }
                //更新对应的版本
                SecondevUtil.setValueByKey("secondevVersion",version);
            }
        }catch (Exception e){
           e.printStackTrace();
        }
    }

    /**
     * Builds lib.zip and classes.zip from clean staging folders under weaSecondev. Listed jar
     * paths are read relative to webapps/ROOT and should begin with a separator, such as
     * /WEB-INF/lib/x.jar. Paths are added to the result only after both archives are written, so
     * any exception returns an empty list; success returns classes first, then lib.
     */
    public static List<String> zipSecondevFile(String installPath,List<String> jarList,List<String> classList){
        List<String> list = new ArrayList<>();
        try {
        //实现文件压缩操作
        String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator +"weaSecondev";
        String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT";
            String expLib = exportPath + File.separator + "lib.zip";
            String expClass = exportPath + File.separator + "classes.zip";
            //类加载目录
            File dDir = new File(exportPath + File.separator + "lib");
            File cDir = new File(exportPath + File.separator + "classes");
            // Both staging folders are emptied or created first, so a new archive never carries
            // files left from an earlier run.
            if (dDir.exists()){
                FileUtils.cleanDirectory(dDir);
            }else {
                dDir.mkdirs();
            }
            if (cDir.exists()){
                FileUtils.cleanDirectory(cDir);
            }else {
                cDir.mkdirs();
            }
            if (jarList != null && jarList.size()>0) {
                List<String> nameList = new ArrayList<>();
                for (String jPath: jarList) {
                    // A listed jar that is missing from the install is remembered by name for the
                    // version-insensitive match below. Missing entries that are not jars are
                    // dropped.
                    File jFile = new File(rootPath + jPath);
                    if (jFile.exists()) {
                        FileUtils.copyFileToDirectory(jFile,dDir);
                    } else {
                        if(jFile.getName().endsWith(".jar")){
                            nameList.add(jFile.getName());
                        }
                    }
                }
                // Every jar actually in lib is indexed by its base name. When two jars share a
                // base name, the one listed last wins.
                if(nameList.size()>0){
                    Map<String, String> map = new HashMap<>();
                    File libFile = new File(rootPath + File.separator + "WEB-INF" + File.separator + "lib");
                    for(File file:libFile.listFiles()){
                        if(file.isFile()&& file.getName().endsWith(".jar")){
                            // The pattern strips a trailing -<digits>(.<digits>)*(.<word>)*.jar.
                            // foo-bar-1.2.3.jar gives foo-bar and x-2.0.RELEASE.jar gives x, so a
                            // listed foo-1.0.jar that is missing is replaced by the installed
                            // foo-1.1.jar.
                            String baseName = file.getName().replaceAll("-\\d+(?:\\.\\d+)*(?:\\.\\w+)*\\.jar$", "");
                            map.put(baseName,file.getName());
                        }
                    }
                    for (String name : nameList){
                        String nameBase = name.replaceAll("-\\d+(?:\\.\\d+)*(?:\\.\\w+)*\\.jar$", "");
                        if(map.containsKey(nameBase)){
                            String libFileName = map.get(nameBase);
                            File file = new File(rootPath + File.separator + "WEB-INF" + File.separator + "lib" + File.separator+libFileName);
                            if(file.exists()){
                                FileUtils.copyFileToDirectory(file,dDir);
                            }
                        }
                    }
                }
            }
            // Any listed class file triggers a copy of application.properties, the secondev dubbo
            // context file and the whole com/weaver/secondev tree. The individual listed class
            // paths are not used.
            if (classList != null && classList.size()>0) {
                String classPath = rootPath + File.separator + "WEB-INF" + File.separator + "classes";
                File appFile = new File(classPath + File.separator + "application.properties");
                File dubboFile = new File(classPath + File.separator + "applicationContext-secondev-dubbo.xml");
                if (appFile.exists()){
                    FileUtils.copyFileToDirectory(appFile,cDir);
                }
                if (dubboFile.exists()){
                    FileUtils.copyFileToDirectory(dubboFile,cDir);
                }
                //添加二开目录前，首先构建本地目录结构
                File secoFIle = new File(exportPath + File.separator + "classes"+ File.separator + "com"  + File.separator + "weaver");
                if (!secoFIle.exists()){
                    secoFIle.mkdirs();
                }
                String secClass  = classPath + File.separator + "com"  + File.separator + "weaver" + File.separator + "secondev";
                if (new File(secClass).exists()){
                    FileUtils.copyDirectoryToDirectory(new File(secClass),secoFIle);
                }
            }
            // Old archives are deleted first. zipFiles then runs even on an empty staging folder,
            // so both archive paths are produced whenever no exception occurs.
            File exLibFile = new File(expLib);
            File exClassFile = new File(expClass);
            if (exLibFile.exists()){
                logger.info(">>>>删除 "+exLibFile.getAbsolutePath());
                FileUtils.delete(exLibFile);
            }
            SecDevZipUtils.zipFiles(exLibFile,"",dDir.listFiles());
            if (exClassFile.exists()){
                logger.info(">>>>删除 "+exClassFile.getAbsolutePath());
                FileUtils.delete(exClassFile);
            }
            SecDevZipUtils.zipFiles(exClassFile,"",cDir.listFiles());
            list.add(expClass);
            list.add(expLib);
        }catch (Exception e) {
            e.printStackTrace();
            logger.info(">>>>zipSecondevFile error "+ e.getMessage());
        }
         return list;

    }

    /**
     * Sorts the entries of WEB-INF/weaver-secondev.json by their filePath. Paths containing
     * /WEB-INF/classes/com/weaver/secondev/ are class files, /WEB-INF/lib/ marks jars, and any
     * other path is ignored; forward slashes are expected. A missing file gives two empty lists,
     * while an exception leaves the map without either key.
     */
    public static Map<String,List<String>> secFileByType(String installPath){
        Map<String,List<String>> map = new HashMap<>();
        try {
            List<String> classList = new ArrayList<>();
            List<String> jarList = new ArrayList<>();
            //读取安装目录下的二开文件清单
            String fileInfoPath = installPath + File.separator + "webapps" +
                    File.separator + "ROOT" + File.separator +
                    "WEB-INF" + File.separator + "weaver-secondev.json";
            File jsonFile = new File(fileInfoPath);
            // The file is read with the platform default charset, since this FileUtils overload
            // takes no encoding.
            if (jsonFile.exists()){
                //获取文件内容
                String fileContent = FileUtils.readFileToString(jsonFile);
                //转换成JSONArray
                JSONArray objects = JSONArray.parseArray(fileContent);
                List<JSONObject> javaList = objects.toJavaList(JSONObject.class);
                for (Object object: javaList){
                    JSONObject jsonObject = (JSONObject) object;
                    String filePath = jsonObject.getString("filePath");
                    if (filePath.contains("/WEB-INF/classes/com/weaver/secondev/")){
                        classList.add(filePath);
                    }else if (filePath.contains("/WEB-INF/lib/")){
                        jarList.add(filePath);
                    }
                }
            }
            map.put("classes",classList);
            map.put("jar",jarList);
        }catch (Exception e){
            e.printStackTrace();
        }
        return  map;
    }

    /**
     * 校验重启前是否执行二开推送的方法
     * @param serverName
     * @param serverIp
     * @return
     */
    public static String beforeRestartCheck(String serverName,String serverIp){
        // Runs the same switch and secondev-name gates as beforeRestartSecondv without touching
        // any files. Every branch returns an empty string, so its only effect is the log output.
        logger.info(">>>>>beforeRestartSecondv" + serverIp + " "+ serverName);
        //开关校验
        boolean opEnabled = SecondevUtil.checkSecondevOp();
        if (!opEnabled){
            logger.info(">>>>>关闭重启推送");
            return "";
        }
        List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).
                getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        logger.info(">>>>>" + JSONObject.toJSONString(restartServer));
        if (Objects.isNull(restartServer) || restartServer.size() <=0){
            logger.info(">>>>>未查询到二开服务信息");
            return "";
        }
        ServerInfo serverInfo = restartServer.get(0);
        String secondevServername = serverInfo.getServerName();
        logger.info(">>>>>>>serverName check "+secondevServername);
        if (!serverName.equals(secondevServername)){
            return "";
        }
        return "";
    }

    /**
     * 压缩二开文件
     * @param installPath
     * @return
     */
    public static List<String> zipSecDevFile(String installPath){
        // Zips the full install lib and classes folders, not a listed subset, into lib.zip and
        // classes.zip under weaSecondev, replacing earlier archives. The result lists lib first,
        // which is the opposite order to zipSecondevFile. It returns an empty list if anything
        // throws before the adds.
        List<String> list = new ArrayList<>();
        logger.info(">>>>> zipSecDevFile installPath"+ installPath);
        //实现文件压缩操作
        String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator + "weaSecondev";
        //lib目录
        String libPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator
                + "WEB-INF" + File.separator + "lib";
        //classs目录
        String classPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator
                + "WEB-INF" + File.separator + "classes";
        String expLib = exportPath + File.separator + "lib.zip";
        String expClass = exportPath + File.separator + "classes.zip";
        try {
            logger.info(">>>>>>exportPath "+exportPath);
            File file = new File(exportPath);
            if (!file.exists()){
                file.mkdirs();
            }
            // Deleting the old archive first means a failed zip leaves no archive rather than a
            // stale one.
            File libFile = new File(expLib);
            if (libFile.exists()){
                logger.info(">>>>删除 "+libFile.getAbsolutePath());
                FileUtils.delete(libFile);
            }
            //lib目录压缩包
            SecDevZipUtils.zipFiles(libFile,"",new File(libPath).listFiles());
            File clasFile = new File(expClass);
            if (clasFile.exists()){
                logger.info(">>>>删除 "+clasFile.getAbsolutePath());
                FileUtils.delete(clasFile);
            }
            //classes目录
            SecDevZipUtils.zipFiles(clasFile,"",new File(classPath).listFiles());
            list.add(expLib);
            list.add(expClass);
        }catch (Exception e){
            logger.info(" >>>>zipSecDevFile "+ e.getMessage());
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 返回已经经过处理的版本信息
     * @return
     */
    public static String checkVersion(){
        // Reads every non-deleted version row of the secondev service, sorts it ascending with
        // compareVersion and takes the last row as the maximum. That maximum is returned only when
        // it differs from the stored secondevVersion; no rows, a blank maximum, a match or an
        // exception all give an empty string.
        String sql = "select single_service_version from up_microserviceversion where  deleted=0 and single_service_name='weaver-secondev-service'";
        try{
            String maxVersion = "";
            List<String> list=jdbcTemplate.queryForList(sql,String.class);
            logger.info(">>>>checkVersion "+sql+" "+JSONObject.toJSONString(list));
            if(list==null || list.size()==0){
                return "";
            }else{
                //排序
                Collections.sort(list, new Comparator<String>() {
                    public int compare(String o1, String o2) {
                        return SecondevService.compareVersion(o1, o2);
                    }
                });
                // Taking the last element relies on the comparator ordering oldest to newest. Rows
                // whose parts compare equal keep their query order.
                maxVersion = list.get(list.size()-1);
            }
            logger.info(">>>>>checkVersion "+maxVersion);
            if(StringUtils.isEmpty(maxVersion)){
                return "";
            }else{
                //数据库中存储已经更新的
                String valueByKey = SecondevUtil.getValueByKey("secondevVersion");
                if (!maxVersion.equals(valueByKey)){
                    return maxVersion;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same query and ordering as checkVersion, but it returns the top version whether or not it
     * has been pushed. It is used when a push is forced by a jar change.
     */
    public static String getSecondevVersion(){
        String sql = "select single_service_version from up_microserviceversion where  deleted=0 and single_service_name='weaver-secondev-service'";
        try{
            String maxVersion = "";
            List<String> list=jdbcTemplate.queryForList(sql,String.class);
            logger.info(">>>>checkVersion "+sql+" "+JSONObject.toJSONString(list));
            if(list==null || list.size()==0){
                return "";
            }else{
                //排序
                Collections.sort(list, new Comparator<String>() {
                    public int compare(String o1, String o2) {
                        return SecondevService.compareVersion(o1, o2);
                    }
                });
                maxVersion = list.get(list.size()-1);
            }
            logger.info(">>>>>checkVersion "+maxVersion);
            if(!StringUtils.isEmpty(maxVersion)){
                return maxVersion;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Splits both strings into labelled parts with parseVersion and compares them in a fixed
     * order: main dotted number, feat, snapshot, release, hotfix, weaver.N, then a bare digit run.
     * The first part that differs decides. Example: 1.2.3-hotfix2 against 1.2.3-hotfix10 ties on
     * 1.2.3, then compares 2 with 10 and returns -1.
     */
    public static int compareVersion(String s1, String s2) {
        // 按以下后缀顺序依次比较各部分
        String[] suffixes = new String[]{
                "(?<=^|[._-a-zA-Z])\\d+(\\.\\d+)+(.*?)",
                "(-|\\.)feat\\d+(\\.\\d+)?", "(-|\\.)snapshot", "(-|\\.)release",
                "(-|\\.)hotfix\\d+", "(-|\\.)weaver\\.\\d+",
                "\\d+",};
        LinkedMap<String, String> s1Map = parseVersion(s1);
        LinkedMap<String, String> s2Map = parseVersion(s2);
        // A part present in only one string compares as blank, which compareNormalVersion turns
        // into 0. So 1.2.3 against 1.2.3-hotfix1 returns -1.
        for (String suffix : suffixes) {
            String v1 = Util.null2String(s1Map.get(suffix), "");
            String v2 = Util.null2String(s2Map.get(suffix), "");
            int compareRes = compareNormalVersion(v1, v2);
            if (compareRes != 0){
                return compareRes;
            }
        }
        return 0;
    }

    /**
     * Pulls tagged parts out of the string one pattern at a time. Each match is removed from the
     * string before the next pattern runs, which is why the main dotted number is tried last. The
     * result maps each matching pattern text to the substring it matched, and those texts are the
     * keys compareVersion looks up.
     */
    private static LinkedMap<String, String> parseVersion(String s) {
        String[] suffixes = new String[]{
                "(-|\\.)feat\\d+(\\.\\d+)?", "(-|\\.)snapshot", "(-|\\.)release",
                "(-|\\.)hotfix\\d+", "(-|\\.)weaver\\.\\d+",
                // 版本号在最后，这里用了个后行断言
                "(?<=^|[._-a-zA-Z])\\d+(\\.\\d+)+(.*?)"
        };
        // The pattern texts double as map keys, so they must stay identical to the entries in
        // compareVersion's list.
        LinkedMap<String, Pattern> patternCache = new LinkedMap<>();
        for (String suffix : suffixes) {
            patternCache.put(suffix, Pattern.compile(suffix, Pattern.CASE_INSENSITIVE));
        }
        List<VersionUtil.Pair<Integer, String, String>> matches = Collections.synchronizedList(new ArrayList<>());
        for (String suffix : patternCache.keySet()) {
            Pattern pattern = patternCache.get(suffix);
            Matcher m = pattern.matcher(s);
            // replace removes every occurrence of the matched text, not just the first. Later
            // patterns only see what is left.
            if (m.find()) {
                synchronized (matches) {
                    matches.add(new VersionUtil.Pair<>(m.start(), m.group(), suffix));
                    s = s.replace(m.group(), "");
                }
            }
        }
        // 排序
        Collections.sort(matches, Comparator.comparing(VersionUtil.Pair::getKey));
        // Results are ordered by match position, but compareVersion reads them by key, so the
        // order does not affect comparison.
        LinkedMap<String, String> res = new LinkedMap<>();
        for (VersionUtil.Pair<Integer, String, String> match : matches) {
            res.put(match.getReg(), match.getValue());
        }

        //如果res长度为0,匹配版本数字格式。再次查询
        if(res.size() == 0){
            // Fallback when no pattern matched: the first digit run, or "0" if none, is stored
            // under the bare-digit key. For example, build7 yields 7.
            String findV = "0";
            Pattern pattern = Pattern.compile("\\d+");
            Matcher m = pattern.matcher(s);
            if(m.find()){
                findV = m.group();
            }
            res.put("\\d+",findV);
        }
        return res;
    }

    /**
     * Non-numeric characters other than dot, underscore and hyphen are stripped, then the parts
     * are compared as numbers, not text, so 10 beats 9. Extra trailing parts count only if
     * non-zero: 1.2 against 1.2.0 returns 0, and 1.2.1 against 1.2 returns 1.
     */
    public static int compareNormalVersion(String v1, String v2) {
        v1 = Util.isBlank(v1) ? "0" : v1.replaceAll("[^0-9._-]", "");
        v2 = Util.isBlank(v2) ? "0" : v2.replaceAll("[^0-9._-]", "");
        if (v1.equals(v2)) {
            return 0;
        }
        // 以“.”或“-”或“_”拆分
        String[] version1Array = Arrays.stream(v1.split("[._-]"))
                .filter(s -> !Util.isBlank(s)).toArray(String[]::new);
        String[] version2Array = Arrays.stream(v2.split("[._-]"))
                .filter(s -> !Util.isBlank(s)).toArray(String[]::new);
        // A blank value becomes "0" before splitting, so a missing part always behaves like zero.
        int index = 0;
        // 获取最小长度值
        int minLen = Math.min(version1Array.length, version2Array.length);
        long diff = 0;
        // 循环判断每位的大小
        while (index < minLen && (diff = Long.parseLong(version1Array[index])
                - Long.parseLong(version2Array[index])) == 0) {
            index++;
        }
        // diff stays 0 when the common prefix matched in full or when one array is empty, so only
        // the leftover parts can decide the result.
        if (diff == 0) {
            // 如果位数不一致，比较多余位数
            for (int i = index; i < version1Array.length; i++) {
                if (Long.parseLong(version1Array[i]) > 0){
                    return 1;
                }
            }
            for (int i = index; i < version2Array.length; i++) {
                if (Long.parseLong(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * 推送容器部署的二开信息
     * @param
     */
    public static void pushContainerSec(String serverName,String version){
        // Container deployment: zips the copy of the server tree under
        // E_MONITOR_ROOT_PATH/versionupgrade/dockerserver/ecology/<serverName>, then uses kubectl
        // to create the share target inside the first ecode machine and copy both archives there.
        // The version is stored only when the mkdir command reports success.
        try {
            String serverRootPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator +"versionupgrade"
                    + File.separator +"dockerserver" + File.separator + "ecology" +
                    File.separator + serverName ;
            String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator +
                    "weaSecondev";
            logger.info(">>>>serverRootPath "+ serverRootPath +" "+ exportPath);
            // No local copy of the container's server tree means nothing is packaged and no
            // version is stored.
            File serverDir = new File(serverRootPath);
            if (!serverDir.exists()){
                return;
            }
            String libPath = serverRootPath + File.separator + "webapps" + File.separator
                    + "ROOT" + File.separator
                    + "WEB-INF" + File.separator + "lib";
            String classPath = serverRootPath + File.separator + "webapps" + File.separator
                    + "ROOT" + File.separator
                    + "WEB-INF" + File.separator + "classes";
            //实现文件压缩操作
            String expLib = exportPath + File.separator + "lib.zip";
            String expClass = exportPath + File.separator + "classes.zip";
            File file = new File(exportPath);
            if (!file.exists()){
                file.mkdirs();
            }
            File libFile = new File(expLib);
            if (libFile.exists()){
                logger.info(">>>>删除 "+libFile.getAbsolutePath());
                FileUtils.delete(libFile);
            }
            //lib目录压缩包
            SecDevZipUtils.zipFiles(libFile,"",new File(libPath).listFiles());
            File clasFile = new File(expClass);
            if (clasFile.exists()){
                logger.info(">>>>删除 "+clasFile.getAbsolutePath());
                FileUtils.delete(clasFile);
            }
            //classes目录
            SecDevZipUtils.zipFiles(clasFile,"",new File(classPath).listFiles());
            //获取ecode服务信息存放压缩包
            List<ServerInfo> ecodeServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).
                    getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            if (Objects.isNull(ecodeServerInfos) || ecodeServerInfos.size()<=0){
                return;
            }
            ServerInfo ecodeServerInfo = ecodeServerInfos.get(0);

            // Two lookups are used: the OTHER-type list supplies the container machine name, and
            // the UPGRADE-type list supplies the share path.
            List<ServerInfo> ecodeServers = ServerInfoManager.getInstance(ActionType.UPGRADE).
                    getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            String sharePath = SecondevUtil.getSharePath(ecodeServers.get(0).getId());
            if (!StringUtils.isEmpty(sharePath)) {
                String targetPath = sharePath + File.separator + "ecode" + File.separator
                        + "jarCheckResource" + File.separator + serverName;
                String machineName = ecodeServerInfo.getMachineInfo().getMachineName();
                // mkdir -p makes the command succeed when the folder already exists, so a repeat
                // push does not fail at this step. The cp results are not checked before the
                // version is stored.
                String cmdMkdir = "kubectl exec " + machineName + " -- mkdir -p " + targetPath;
                logger.info(">>>targetPath "+ targetPath + "  >>>cmdMkdir " + cmdMkdir);
                boolean mkFlag = SecondevUtil.secDoLinuxShell(cmdMkdir);
                if (mkFlag){
                    if (libFile.exists()){
                        String absolutePath = libFile.getAbsolutePath();
                        String cpFileStr = "kubectl cp " + absolutePath + " " + machineName+ ":" + targetPath;
                        SecondevUtil.secDoLinuxShell(cpFileStr);
                    }
                    if (clasFile.exists()){
                        String absolutePath = clasFile.getAbsolutePath();
                        String cpClassStr = "kubectl cp " + absolutePath + " " + machineName+ ":" + targetPath;
                        SecondevUtil.secDoLinuxShell(cpClassStr);
                    }
                    SecondevUtil.setValueByKey("secondevVersion", version);
                }
            }
        }catch (Exception e){
            logger.info("pushContainerSec error "+serverName);
            e.printStackTrace();
        }
    }

    /**
     * 对外提供二开依赖的查询接口
     * @return
     */
    public static JSONObject getDepList(){
        // Wraps secondevDependency with a fixed status of true and the elapsed time as text such
        // as 1234ms. The inner result keeps its own status and message.
        JSONObject result = new JSONObject();
        result.put("status",true);
        long startTime = System.currentTimeMillis();
        JSONObject jsonObject = secondevDependency();
        result.put("dependencyData",jsonObject);
        long costTime = System.currentTimeMillis() - startTime;
        result.put("cost",costTime+"ms");
        return result;
    }

    /**
     * 二开依赖分析的方法
     */
    public static JSONObject secondevDependency(){
        // status is 0 until a full run finishes, then 1. In both deployment modes the merged map
        // (jar name to class path to method list) is written to
        // weaSecondev/secondevDependency.json, replacing any older file, and returned under data.
        long startTime = System.currentTimeMillis();
        //获取在线环境的二开信息
        JSONObject result = new JSONObject();
        result.put("status",0);
        Map<String, JSONObject> resMap = new HashMap<>();
        try {
            // In container mode the single container's tree is analysed against the share lib.
            // Otherwise each distinct secondev server is analysed, locally or by its robot.
            boolean containerDeploy = ContainerUtil.isContainerDeploy();
            if (containerDeploy){
                containerSecDependecy(resMap);
                //对二开的依赖进行操作
                String dependencyfilePath = RuntimeUtil.getWebAppRootPath() + File.separator +
                        "weaSecondev" + File.separator +"secondevDependency.json";
                File file = new File(dependencyfilePath);
                if (file.exists()){
                    FileUtils.delete(file);
                }
                FileUtils.writeStringToFile(file,JSONObject.toJSONString(resMap),"UTF-8");
                result.put("data",resMap);
                result.put("message","成功");
                result.put("status",1);
            }else {
                JarDepencyAnalyzerWithLazy jarDepencyAnalyzerWithLazy = new JarDepencyAnalyzerWithLazy();
                List<ServerInfo> secServerInfos =  ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
                if (CollectionUtil.isNotEmpty(secServerInfos)){
                    //首先获取分析文件
                    List<String> secJarList = null;
                    // Servers are deduplicated by display name, falling back to the server name,
                    // so the first node of each display group does the analysis and the rest are
                    // skipped.
                    Set<String> serverNameSet = new HashSet<>();
                    for (ServerInfo serverInfo : secServerInfos){
                        String serverName = serverInfo.getServerName();
                        String showName = getShowName(serverInfo, serverName);
                        if (StringUtils.isEmpty(showName)){
                            showName = serverName;
                        }
                        if (serverNameSet.contains(showName)){
                            continue;
                        }
                        serverNameSet.add(showName);
                        String installPath = serverInfo.getInstallPath();
                        boolean moniFlag = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                        String libPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib";
                        // The jar list is taken once, from the first analysed server's lib, and
                        // reused for every later server, including remote ones.
                        if (Objects.isNull(secJarList)){
                            secJarList = SecondevUtil.getSecJarList(libPath);
                        }
                        if (moniFlag){
                            for (String libFilePath : secJarList){
                                File secFile = new File(libFilePath);
                                if (!secFile.isFile() || !secFile.exists()){
                                    continue;
                                }
                                Map<String, JSONObject> map = jarDepencyAnalyzerWithLazy.analyzeJar(libFilePath,libPath,"",false);
                                logger.info(libFilePath + "" + JSONObject.toJSONString(map));
                                if (Objects.nonNull(map)){
                                    mergeData(resMap,map);
                                }
                            }
                        }else {
                            String ip = serverInfo.getMachineInfo().getIp();
                            Map<String,Object> params = new HashMap<>();
                            params.put("libPath",libPath);
                            params.put("secJarList",JSONObject.toJSONString(secJarList));
                            long start = System.currentTimeMillis();
                            // The remote node runs the same analysis on its own lib with the
                            // shared jar list. A null reply or a non-true status contributes
                            // nothing, and the run still reports success.
                            String respon = HttpClient.doPostSecurity("getDepList", "e-monitor-robot-e10", ip, params, (int)(6 * 60 * 60 * 1000L), 15 * 1000);
                            logger.info(ip +" costtime "+ (System.currentTimeMillis()-start) +"ms, getDepList response " + respon);
                            JSONObject res = JSONObject.parseObject(respon);
                            Boolean status = Objects.isNull(res) ? null : res.getBoolean("status");
                            if (Boolean.TRUE.equals(status)){
                                Map<String, JSONObject> data = res.getObject("data", new TypeReference<Map<String, JSONObject>>() {});
                                logger.info(serverInfo +"" + JSONObject.toJSONString(data));
                                mergeData(resMap,data);
                            }
                        }
                    }
                    //对二开的依赖进行操作
                    String dependencyfilePath = RuntimeUtil.getWebAppRootPath() + File.separator +
                            "weaSecondev" + File.separator +"secondevDependency.json";
                    // The file is written only after every server has been merged. An exception
                    // before this point leaves the previous file in place and puts the error
                    // message in the result.
                    File file = new File(dependencyfilePath);
                    if (file.exists()){
                        FileUtils.delete(file);
                    }
                    FileUtils.writeStringToFile(file,JSONObject.toJSONString(resMap),"UTF-8");
                    result.put("data",resMap);
                    result.put("message","成功");
                    result.put("status",1);
                }else {
                    result.put("message","未查询到二开服务信息，请检查是否部署二开服务");
                }
            }
        }catch (Exception e){
            logger.info("secondevDependency error "+ e.getMessage());
            e.printStackTrace();
            result.put("message","获取依赖失败，异常信息为： " + e.getMessage());
        }
        logger.info("secondevDependency costtime : "+(System.currentTimeMillis() - startTime) + "ms");
        return result;
    }

    /**
     * 容器环境二开依赖
     * @param resMap
     */
    public static void containerSecDependecy(Map<String, JSONObject> resMap) throws Exception {
        // Uses the first secondev service only. Jars listed from the share copy of its lib are
        // analysed against the local container tree's lib, with the share lib path and the true
        // flag passed on. A blank share path or an empty jar list leaves resMap unchanged, and
        // exceptions go to the caller.
        List<ServerInfo> secServerInfos =  ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        if (CollectionUtil.isNotEmpty(secServerInfos)){
            ServerInfo serverInfo = secServerInfos.get(0);
            String serverName = serverInfo.getServerName();
            String serverRootPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator +"versionupgrade"
                    + File.separator +"dockerserver" + File.separator + "ecology" +
                    File.separator + serverName ;
            String libPath = serverRootPath + File.separator + "webapps" + File.separator
                    + "ROOT" + File.separator
                    + "WEB-INF" + File.separator + "lib";
            logger.info("containerSecDependecy libPath "+ libPath);
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).
                    getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            String sharePath = SecondevUtil.getSharePath(serverInfoList.get(0).getId());
            if (StringUtils.isNotEmpty(sharePath)){
                String shareLibPath = sharePath + File.separator +
                        serverInfo.getServerName() + File.separator + "WEB-INF" + File.separator + "lib";
                logger.info("containerSecDependecy shareLibPath "+ shareLibPath);
                // The jar list comes from the share folder, not from the container tree, so only
                // jars present on the share are analysed.
                List<String> secJarList = SecondevUtil.getSecJarList(shareLibPath);
                JarDepencyAnalyzerWithLazy jarDepencyAnalyzerWithLazy = new JarDepencyAnalyzerWithLazy();
                if (CollectionUtil.isNotEmpty(secJarList)){
                    for (String libFilePath : secJarList){
                        File secFile = new File(libFilePath);
                        if (!secFile.isFile() || !secFile.exists()){
                            continue;
                        }
                        Map<String, JSONObject> map = jarDepencyAnalyzerWithLazy.analyzeJar(libFilePath,libPath,shareLibPath,true);
                        logger.info(libFilePath + "" + JSONObject.toJSONString(map));
                        if (Objects.nonNull(map)){
                            mergeData(resMap,map);
                        }
                    }
                }
            }
        }
    }

    /**
     * 合并
     * @param resMap
     * @param map
     * @return
     */
    public static Map<String, JSONObject> mergeData(Map<String, JSONObject> resMap, Map<String, JSONObject> map) {
        // Folds one analysis result into the accumulated map, keyed by jar name, then class path,
        // then method list. A known jar has its class methods merged; a new jar is copied in so
        // later merges do not change the caller's lists. A null argument throws
        // IllegalArgumentException.
        if (resMap == null || map == null) {
            throw new IllegalArgumentException("参数不能为null");
        }
        // 遍历newData中的每个键值对
        for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
            String jarName = entry.getKey();
            JSONObject newClassMethods = entry.getValue();

            // 检查existingData中是否已存在相同的jar名称
            if (resMap.containsKey(jarName)) {
                JSONObject existingClassMethods = resMap.get(jarName);
                // 合并类方法对象
                mergeClassMethods(existingClassMethods, newClassMethods);
            } else {
                // 不存在则创建深拷贝添加到existingData
                resMap.put(jarName, deepCopyJSONObject(newClassMethods));
            }
        }
        return resMap;
    }

    /**
     * 合并类方法对象
     */
    private static void mergeClassMethods(JSONObject existing, JSONObject newObj) {
        // 遍历新对象的所有类路径
        for (Map.Entry<String, Object> entry : newObj.entrySet()) {
            // Union per class path, keeping first-seen order: existing [a, b] merged with new [b,
            // c] gives [a, b, c]. Every merged value is stored as a new ArrayList of strings,
            // whatever type it had before.
            String classPath = entry.getKey();
            Object value = entry.getValue();
            // 转换为方法列表（处理可能的类型不一致问题）
            List<String> newMethods = convertToList(value);
            // 如果存在相同的类路径
            if (existing.containsKey(classPath)) {
                Object existingValue = existing.get(classPath);
                List<String> existingMethods = convertToList(existingValue);
                // 使用LinkedHashSet保持原始顺序并去重
                Set<String> mergedSet = new LinkedHashSet<>(existingMethods);
                mergedSet.addAll(newMethods);
                existing.put(classPath, new ArrayList<>(mergedSet));
            } else {
                // 不存在则直接添加新的方法列表
                existing.put(classPath, new ArrayList<>(newMethods));
            }
        }
    }

    /**
     * 将对象转换为List<String>
     */
    private static List<String> convertToList(Object obj) {
        // Converts any value to a string list. Null gives an empty list, a list keeps the toString
        // of its non-null items, and any other value becomes a one-element list of its string
        // form.
        if (obj == null) {
            return new ArrayList<>();
        }
        // 已经是List类型
        if (obj instanceof List) {
            List<?> list = (List<?>) obj;
            List<String> stringList = new ArrayList<>();
            for (Object item : list) {
                if (item != null) {
                    stringList.add(item.toString());
                }
            }
            return stringList;
        }
        // 单个字符串转换为List
        if (obj instanceof String) {
            return new ArrayList<>(Collections.singletonList((String) obj));
        }
        // 其他类型转换为字符串
        return new ArrayList<>(Collections.singletonList(obj.toString()));
    }

    /**
     * 深拷贝JSONObject
     */
    private static JSONObject deepCopyJSONObject(JSONObject source) {
        // Copies one level only. List values get a new ArrayList with the same elements, while
        // other values, nested objects included, are shared with the source.
        JSONObject copy = new JSONObject();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object value = entry.getValue();
            // 复制List类型的值
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                copy.put(entry.getKey(), new ArrayList<>(list));
            } else {
                copy.put(entry.getKey(), value);
            }
        }
        return copy;
    }


    /**
     * Same ordered union as mergeClassMethods, but on a plain class-to-method-list map. New
     * classes are deduplicated too, so [x, x, y] is stored as [x, y].
     */
    public static void mergeDependencyResults(Map<String, List<String>> existingMap, Map<String, List<String>> newMap) {
        // 遍历新Map中的每个类
        for (Map.Entry<String, List<String>> entry : newMap.entrySet()) {
            String className = entry.getKey();
            List<String> methodSignatures = entry.getValue();

            // 检查现有Map中是否已存在该类
            if (existingMap.containsKey(className)) {
                // 获取现有方法列表
                List<String> existingMethods = existingMap.get(className);
                // 使用LinkedHashSet自动去重并保留顺序
                Set<String> mergedSet = new LinkedHashSet<>(existingMethods);
                // 添加新方法
                mergedSet.addAll(methodSignatures);
                // 替换为合并后的列表
                existingMap.put(className, new ArrayList<>(mergedSet));
            } else {
                // 类不存在，直接添加（创建副本确保数据安全）
                Set<String> uniqueMethods = new LinkedHashSet<>(methodSignatures);
                existingMap.put(className, new ArrayList<>(uniqueMethods));
            }
        }
    }

    /**
     * 重新初始化二开的依赖分析缓存数据
     */
    public static void rebuildDepCache(){
        // Rebuilds the lazy class cache for the same jar sources used by the analysis. In
        // container mode the local container tree's lib is scanned first. Every distinct display
        // name is then handled as well, locally on the master node or through the robot's
        // rebuildDepCache on other nodes, so a container setup triggers both passes.
        List<ServerInfo> secServerInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).
                getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        boolean containerDeploy = ContainerUtil.isContainerDeploy();
        if (containerDeploy && CollectionUtil.isNotEmpty(secServerInfos)){
            ServerInfo serverInfo = secServerInfos.get(0);
            String serverName = serverInfo.getServerName();
            String serverRootPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator +"versionupgrade"
                    + File.separator +"dockerserver" + File.separator + "ecology" +
                    File.separator + serverName ;
            String libPath = serverRootPath + File.separator + "webapps" + File.separator
                    + "ROOT" + File.separator
                    + "WEB-INF" + File.separator + "lib";
            logger.info("containerSecDependecy libPath "+ libPath);
            JarDepencyAnalyzerWithLazy.initClassesInLib(new File(libPath));
        }
        if (CollectionUtil.isNotEmpty(secServerInfos)){
            Set<String> serverNameSet = new HashSet<>();
            for (ServerInfo serverInfo : secServerInfos){
                String serverName = serverInfo.getServerName();
                String showName = getShowName(serverInfo, serverName);
                if (StringUtils.isEmpty(showName)){
                    showName = serverName;
                }
                if (serverNameSet.contains(showName)){
                    continue;
                }
                serverNameSet.add(showName);
                String installPath = serverInfo.getInstallPath();
                boolean moniFlag = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                String libPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib";
                // Deduplication by display name matches secondevDependency, so each cache is built
                // for the same server that the analysis reads.
                if (moniFlag){
                    JarDepencyAnalyzerWithLazy.initClassesInLib(new File(libPath));
                }else{
                    String ip = serverInfo.getMachineInfo().getIp();
                    Map<String,Object> params = new HashMap<>();
                    params.put("libPath",libPath);
                    HttpClient.doPostSecurity("rebuildDepCache", "e-monitor-robot-e10", ip, params, (int)(6 * 60 * 60 * 1000L), 15 * 1000);
                }
            }
        }
    }
}
