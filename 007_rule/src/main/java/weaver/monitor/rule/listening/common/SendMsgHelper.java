/*
 * Pushes a config-change warning over WebSocket to the pages held in MainWarningHelper.targetUser.
 * Unless turned off by a status property, each call starts a task that resends the same one-entry
 * warning every five seconds for thirty minutes.
 */
package weaver.monitor.rule.listening.common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.entity.listening.ServerCoreConfigFileLog;
import weaver.monitor.rule.common.mainWarning.MainWarningHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketServer;

public class SendMsgHelper {

    private static final ExecutorService SEND_EXECUTOR = Executors.newCachedThreadPool();

    public static void sendMsgToClient(String ip,ServerCoreConfigFileLog serverCoreConfigFileLog){
        // The status is read from assConfigListen.properties in the monitor config directory on
        // every call; only "0" stops sending, and a missing value lets it go ahead.
        String status = PropUtil.getProperties(new File(RuntimeUtil.getMonitorConf(), "assConfigListen.properties").getAbsolutePath(), "status");
        if (status!=null&&status.equals("0")){
            return;
        }
        // Each call runs its own task at once on a shared pool that grows as needed.
        ExecutorService executorService = SEND_EXECUTOR;
        executorService.execute(() -> {
            long start = System.currentTimeMillis();
            long runtime = 0L;
            // 1000 * 60 * 30 is 1,800,000 ms; with a 5000 ms sleep per round that is about 360
            // sends to each page.
            while (runtime < 1000 * 60 * 30) {
                try {
                    List<Map<String, Object>> rs = new ArrayList<>();
                    Map<String, Object> rsmap = new HashMap<>();
                    rsmap.put("EVENT_DESC","修改内容:"+serverCoreConfigFileLog.getChangeContents());
                    rsmap.put("warn_name", "金蝶核心配置文件(domain.xml)被修改");
                    rsmap.put("INFO_TIME",serverCoreConfigFileLog.getChangeTime().getTime());
                    rsmap.put("IP",ip);
                    rs.add(rsmap);
                    for (String targetPage : MainWarningHelper.targetUser.keySet()) {
                        // A failure for one page is ignored so the remaining pages still get the
                        // message.
                        try {
                            // Pages whose socket is offline are removed from targetUser, so later
                            // rounds and later calls skip them.
                            if (!WebSocketServer.checkOnline(targetPage)) {
                                MainWarningHelper.targetUser.remove(targetPage);
                                continue;
                            }
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, rs);
                        } catch (Exception ignore) {}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runtime = System.currentTimeMillis() - start;
            }
        });

    }
}
