/*
 * Checks that the microservice instances returned by ServerInfoManager do not share rpc, shutdown
 * or tomcat port values, and reports progress and problems through the MigrationWsUtil given to
 * the constructor. checkPortDistinct filters the server list and then gets each server's three
 * ports in one of two ways: it reads catalina.sh and server.xml under the install path with
 * readFileToString and regular expressions, or, for other machines, it makes an HTTP call whose
 * JSON reply carries the ports. All servers feed the same three port-to-server maps, and a server
 * whose port is already a key goes into a matching list instead. Once every server is processed,
 * each listed server gets a conflict message.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * 检查各微服务rpc、tomcat、shutdown端口是否重复的服务
 */
public class CheckPortDistinctService {

    /**
     * Static, so each constructor call replaces the util for every instance, and checkPortDistinct
     * sends through whichever util was passed most recently.
     */
    private static MigrationWsUtil wsUtil = null;

    /**
     * 构造函数
     */
    public CheckPortDistinctService(MigrationWsUtil wsUtil) {

        this.wsUtil = wsUtil;
    }

    public void checkPortDistinct(){
        // 通过接口获取server信息
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // A null or empty list yields a single message and no port check at all.
        if(null == infoList || infoList.size() < 1){
            wsUtil.sendWsMessage("\u65e0\u6cd5\u83b7\u53d6ServerInfo\u4fe1\u606f\uff0c\u4e0d\u505a\u7aef\u53e3\u51b2\u7a81\u6821\u9a8c\uff0c\u8fc1\u79fb\u5f02\u5e38",0);
        } else {
            // Each map keeps the first server seen for a port value, and later servers with the
            // same value go into the paired list, so the final report names those later servers
            // but not the first holder. Keys are the port text alone, without the ip, so equal
            // ports on different machines also count as conflicts.
            Map<String, ServerInfo> rpcMap = new HashMap<>();
            List<ServerInfo> rpcList = new ArrayList<>();
            Map<String, ServerInfo> shutdownMap = new HashMap<>();
            List<ServerInfo> shutdownList = new ArrayList<>();
            Map<String, ServerInfo> tomcatPortMap = new HashMap<>();
            List<ServerInfo> tomcatPortList = new ArrayList<>();
            // 拿到节点所有微服务组件的信息
            for (ServerInfo info : infoList) {
                String server_type = info.getServertype();
                // 只校验微服务类型
                if (null != server_type && server_type.contains("E10_MICRO") && !info.getServerName().contains("gateway") && !info.getServerName().contains("weaver-im") ) {
                    String ip = info.getMachineInfo().getIp();
                    String installPath = info.getInstallPath();
                    // Servers on the machine with the fixed id checked below are read from the
                    // local filesystem, and every other machine is queried over HTTP. An exception
                    // in either branch that the inner HTTP catch does not handle ends the checks
                    // for this server only and is logged, and the loop moves on; ports already put
                    // into the maps stay there.
                    try {
                        // rpc端口在catalina.sh中，shutdown和tomcat端口在server.xml中，需要分别读取
                        // 来源是当前节点的
                        if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                            // 拿rpc端口
                            Pattern pattern = Pattern.compile("(Ddubbo.protocol.port=).*?(rpcport).*?(Dweaver)");
                            // A missing file yields an empty string, so none of this server's rpc,
                            // shutdown or tomcat ports are recorded and a message is sent for it.
                            String catalinaStr = readFileToString(installPath + File.separator + "bin" + File.separator + "catalina.sh");
                            if (catalinaStr.isEmpty()) {
                                wsUtil.sendWsMessage("\u5f02\u5e38\uff0c\u65e0\u6cd5\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6:" + info.getServerName() + " catalina.sh",0);
                            }
                            // An empty file still runs the matcher, which finds nothing. Because
                            // readFileToString joins lines without separators, a match may span
                            // what were several lines.
                            Matcher m = pattern.matcher(catalinaStr);
                            while (m.find()) {
                                String sourceStr = m.group();
                                if (null != sourceStr) {
                                    // dubboPort runs from just after the first '=' to the first
                                    // '-Dwea' in the match, and rpcPort from just after the last
                                    // '=' to the last '-Dwea'. When the match holds one '=' and
                                    // one '-Dwea', the two are the same text, trailing space
                                    // included. If the match has no '-Dwea' (the regex only needs
                                    // Dweaver), indexOf returns -1 and substring throws, which the
                                    // outer catch handles.
                                    String  dubboPort = sourceStr.substring(sourceStr.indexOf("=")+1, sourceStr.indexOf("-Dwea"));
                                    String   rpcPort = sourceStr.substring(sourceStr.lastIndexOf("=")+1, sourceStr.lastIndexOf("-Dwea"));
                                    if (null == dubboPort || rpcPort == null || dubboPort.length() < 1 || rpcPort.length() < 1){
                                        wsUtil.sendWsMessage("\u5f02\u5e38,\u8bfb\u53d6\u8be5\u670d\u52a1\u7684rpc\u7aef\u53e3\u5f02\u5e38:"+ info.getServerName(),0);
                                    } else {
                                        // Unequal values only produce a message, and the port is
                                        // then not recorded in rpcMap.
                                        if(!dubboPort.equals(rpcPort)){
                                            wsUtil.sendWsMessage("\u5f02\u5e38"+ info.getServerName() + "\u4e2dcatalina.sh\u4e2d\u7684rpc\u7aef\u53e3\u548cdubbo\u7aef\u53e3\u4e0d\u4e00\u81f4\uff0c\u9700\u8981\u6392\u67e5",0);
                                        } else {
                                            // Duplicates found in the local branch are reported
                                            // only in the final loop, while the HTTP branch also
                                            // sends an immediate message.
                                            if (null != rpcMap && rpcMap.size() > 0 && rpcMap.containsKey(rpcPort)) {
                                                rpcList.add(info);
                                            } else {
                                                rpcMap.put(rpcPort, info);
                                            }
                                        }
                                    }
                                }
                            }
                            // 拿shutdown端口
                            Pattern pattern2 = Pattern.compile("(Server port=).*?(shutdown=\"SHUTDOWN)");
                            String serverxmlStr = readFileToString(installPath + File.separator + "conf" + File.separator + "server.xml");
                            if (serverxmlStr.isEmpty()) {
                                wsUtil.sendWsMessage("\u5f02\u5e38\uff0c\u65e0\u6cd5\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6:" + info.getServerName() + " server.xml",0);
                            }
                            Matcher serverMatcher = pattern2.matcher(serverxmlStr);
                            while (serverMatcher.find()) {
                                String sourceStr = serverMatcher.group();
                                if (null != sourceStr) {
                                    // The start skips '=' and the opening quote, and the end stops
                                    // before the space ahead of shutdown. For Server port="8005"
                                    // shutdown="SHUTDOWN the result is 8005 followed by the
                                    // closing quote, and that whole text is the map key.
                                    String shutdownPort = sourceStr.substring(sourceStr.indexOf("=")+2, sourceStr.indexOf("shutd")-1);
                                    if (null == shutdownPort || shutdownPort.length() < 1){
                                        wsUtil.sendWsMessage("\u5f02\u5e38\uff0c\u8bfb\u53d6\u8be5\u670d\u52a1\u7684shutdown\u7aef\u53e3\u5f02\u5e38:"+ info.getServerName(),0);
                                    } else {
                                        if (null != shutdownMap && shutdownMap.size() > 0 && shutdownMap.containsKey(shutdownPort)) {
                                            shutdownList.add(info);
                                        } else {
                                            shutdownMap.put(shutdownPort, info);
                                        }
                                    }
                                }
                            }
                            // 拿tomcatPort端口
                            Pattern pattern3 = Pattern.compile("gt.*?(port=).*?(URIEncoding)");
                            // The tomcat pattern runs on the same server.xml text as the shutdown
                            // pattern, so an unreadable server.xml produces only the one message
                            // above.
                            Matcher serverMatcher2 = pattern3.matcher(serverxmlStr);
                            while (serverMatcher2.find()) {
                                String sourceStr = serverMatcher2.group();
                                if (null != sourceStr) {
                                    // The start is just after the first '=' in the match, and the
                                    // end is two characters before URIEncoding. For port="8080"
                                    // URIEncoding, with that '=' first, the result is the opening
                                    // quote followed by 8080, which becomes the key. Only the
                                    // first '=' counts, so another '=' between gt and port= would
                                    // shift the start.
                                    String tomcatPort = sourceStr.substring(sourceStr.indexOf("=")+1, sourceStr.indexOf("URIEncoding")-2);
                                    if (null == tomcatPort || tomcatPort.length() < 1){
                                        wsUtil.sendWsMessage("\u5f02\u5e38\uff0c\u8bfb\u53d6\u8be5\u670d\u52a1\u7684tomcatPort\u7aef\u53e3\u5f02\u5e38:"+ info.getServerName(),0);
                                    } else {
                                        if (null != tomcatPortMap && tomcatPortMap.size() > 0 && tomcatPortMap.containsKey(tomcatPort)) {
                                            tomcatPortList.add(info);
                                        } else {
                                            tomcatPortMap.put(tomcatPort, info);
                                        }
                                    }
                                }
                            }
                        } else{
                            // 来源是其他节点的，需要用代理节点信息获取接口拿该节点的内容
                            Map<String, Object> map = new HashMap<>();
                            map.put("ip",ip);
                            map.put("installPath",installPath);
                            // The request body carries this server's ip and install path, and the
                            // reply is parsed below.
                            String respon = HttpClient.doPostSecurity("migrationPortCheck", "e-monitor-robot-e10",ip, map, 6 * 60 * 60 * 1000, 15 * 1000);
                            try {
                                // The reply's data field is itself parsed as a JSON object holding
                                // rpc, tomcatport and shutdown as strings, and a value of "0" for
                                // any of them is reported with a message and not recorded. All
                                // three are read first, and the equals checks then run in that
                                // order. If tomcatport is missing, its null makes equals throw
                                // after the rpc port is already recorded, and the inner catch then
                                // logs and sends one failure message for this server.
                                JSONObject obj  =  JSONObject.parseObject(JSON.parseObject(respon).get("data").toString());
                                String rpcPort = obj.getString("rpc");
                                String tomcatPort = obj.getString("tomcatport");
                                String shutdown = obj.getString("shutdown");
                                if(rpcPort.equals("0")){
                                    wsUtil.sendWsMessage("rpc\u7aef\u53e3\u83b7\u53d6\u5931\u8d25:"+ info.getServerName(),0);
                                } else {
                                    // A duplicate here gets an immediate message as well as a
                                    // place in rpcList, so it is reported twice in total.
                                    if (null != rpcMap && rpcMap.size() > 0 && rpcMap.containsKey(rpcPort)) {
                                        wsUtil.sendWsMessage("\u6709rpc\u7aef\u53e3\u91cd\u590d\u7684\u60c5\u51b5"+ info.getServerName(),0);
                                        rpcList.add(info);
                                    } else {
                                        rpcMap.put(rpcPort, info);
                                    }
                                }
                                if(tomcatPort.equals("0")){
                                    wsUtil.sendWsMessage("tomcatPort\u7aef\u53e3\u83b7\u53d6\u5931\u8d25:"+ info.getServerName(),0);
                                } else {
                                    if (null != tomcatPortMap && tomcatPortMap.size() > 0 && tomcatPortMap.containsKey(tomcatPort)) {
                                        wsUtil.sendWsMessage("\u6709tomcat\u7aef\u53e3\u91cd\u590d\u7684\u60c5\u51b5"+ info.getServerName(),0);
                                        tomcatPortList.add(info);
                                    } else {
                                        tomcatPortMap.put(tomcatPort, info);
                                    }
                                }
                                if(shutdown.equals("0")){
                                    wsUtil.sendWsMessage("shutdown\u7aef\u53e3\u83b7\u53d6\u5931\u8d25:" + info.getServerName(),0);
                                } else {
                                    if (null != shutdownMap && shutdownMap.size() > 0 && shutdownMap.containsKey(shutdown)) {
                                        wsUtil.sendWsMessage("\u6709shutdown\u7aef\u53e3\u91cd\u590d\u7684\u60c5\u51b5" + info.getServerName(), 0);
                                        shutdownList.add(info);
                                    } else {
                                        shutdownMap.put(shutdown, info);
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                SystemMigrationLogger.info("\u8c03\u7528d\u4ee3\u7406\u8282\u70b9\u4fe1\u606f\u83b7\u53d6\u7aef\u53e3\u5f02\u5e38");
                                wsUtil.sendWsMessage("\u5f02\u5e38\uff0c\u4ee3\u7406\u8282\u70b9\u7aef\u53e3\u83b7\u53d6\u5931\u8d25:" + info.getServerName(),0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("\u68c0\u67e5\u7aef\u53e3\u51b2\u7a81\u629b\u51fa\u5f02\u5e38\uff1a" + e.toString());
                    }
                }
            }
            //rpc端口存在冲突
            if(rpcList.size() > 0){
                for(ServerInfo info : rpcList){
                    wsUtil.sendWsMessage(info.getIpPortServerName() + "\u7684rpc\u7aef\u53e3\u53ef\u80fd\u5b58\u5728\u51b2\u7a81",0);
                }
            }
            // tomcatPort端口存在冲突
            if(tomcatPortList.size() > 0){
                for(ServerInfo info : tomcatPortList){
                    wsUtil.sendWsMessage(info.getIpPortServerName() + "\u7684tomcat\u7aef\u53e3\u53ef\u80fd\u5b58\u5728\u51b2\u7a81",0);
                }
            }
            //shutdown端口存在冲突
            if(shutdownList.size() > 0){
                for(ServerInfo info : shutdownList){
                    wsUtil.sendWsMessage(info.getIpPortServerName() + "\u7684shutdown\u7aef\u53e3\u53ef\u80fd\u5b58\u5728\u51b2\u7a81",0);
                }
            }
        }
    }

    // 按行读取文件，去掉换行后拼接为一个字符串
    public static String readFileToString(String fileName) {
        // Reads with Scanner line by line and appends each line with no separator, so "a" and "b"
        // on two lines become "ab". A missing file prints the stack trace and returns an empty
        // string, which checkPortDistinct checks with isEmpty.
        StringBuilder sb = new StringBuilder();
        try {
            Scanner scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
