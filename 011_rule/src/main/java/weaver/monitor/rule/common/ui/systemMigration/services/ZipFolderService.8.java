package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.util.FileUtil;

//压缩文件
public class ZipFolderService {
    /**
     * This is never assigned here and is used without a null check, so the caller must set it
     * before packing starts.
     */
    public MigrationWsUtil wsUtil;

    /**
     * The root path is joined to "migration" with no separator, so emonitorRootPath must already
     * end with one.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath+"migration";

    /**
     * This starts true and this class only ever sets it to false, so one failed archive on any
     * node marks the whole pack as failed.
     */
    public AtomicBoolean serverPackFlag = new AtomicBoolean(true);

    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    private static String fileName = ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt";
    /**
     *
     * 主节点打包：取该ip上的服务，停服后打包到迁移目录，结束时latch减一
     * @param migration_uuid
     * @param latch
     * @param ip
     * @param taskId
     */
    private void masterPackageMethod(String migration_uuid,CountDownLatch latch,String ip,String taskId){
        //master进行打包任务
        //1 先找打包所有的进去
        List<ServerInfo> infoListIp = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
        // With no services on this ip, the latch is counted down here and no packing or thread is
        // started.
        if(null == infoListIp || infoListIp.size() < 1){
            SystemMigrationLogger.info("主节点没有需要备份的服务，减去latch.countDown()");
            latch.countDown();
        }else{
            if(PlatformConfigHelper.isXC()&&!PlatformConfigHelper.isTomcat()) {
                //走信创环境
                try {
                    HashMap<String, String> xcPackageMap = new HashMap<>();
                    for (ServerInfo info : infoListIp) {
                        String serverType = info.getServertype();
                        if (serverType.equalsIgnoreCase("E10_ELK")) {//ELK的数据不备份了，因为现在默认都是重新装的
                            SystemMigrationLogger.info("ELK重新装不参与迁移");
                        } else if (serverType.equalsIgnoreCase("around_server")&&!info.getServerName().toLowerCase().contains("e10-front")) {//周边服务（e10-front除外）不备份
                            SystemMigrationLogger.info("周边服务不备份文件（除zookeeper mongodb外），有单独方案备份数据，周边服务重装，数据后续导入:"+info.getServerName());
                        }  else if(info.getServerName().equals("weaver-serverless")){
                            wsUtil.sendWsMessage("weaver-serverless服务不进行迁移...", 0);
                        } else if(info.getServerName().equals("ide")){
                            wsUtil.sendWsMessage("ide服务不进行迁移...", 0);
                        }
                        else {

                            // The service is stopped before the duplicate checks, so a node whose
                            // service was already packed elsewhere is still stopped.
                            boolean close = closeServer(info);//停服
                            if(!close){
                                SystemMigrationLogger.info("停服失败,清排查:"+info.getIpPortServerName());
                            }
                            if(null!=alreadyPackServer&&alreadyPackServer.contains(info.getServerName())){
                                wsUtil.sendWsMessage("已经打包该服务某个节点,不重复操作："+info.getServerName(), 0);
                                continue;
                            }
                            if(checkDownlaodPackageExists(migration_uuid,info.getServerName())){
                                SystemMigrationLogger.info("已有该服务打包文件:"+info.getServerName());
                                continue;
                            }
                            String handleInstall = ServerNameUtil.getE10ServerInstallPath(info.getInstallPath());
                            // The key is the resolved install root, so services that share a root
                            // go into one archive. Each ip-port-name is appended with "_", for
                            // example "A" then "B" gives "A_B", and the archive becomes "A_B.zip".
                            if(null!=xcPackageMap&&xcPackageMap.size()>0){
                                if(xcPackageMap.containsKey(handleInstall)){
                                    String value = xcPackageMap.get(handleInstall)+"_"+info.getIpPortServerName();
                                    xcPackageMap.put(handleInstall,value);
                                }else{
                                    xcPackageMap.put(handleInstall,info.getIpPortServerName());
                                }
                            }else{
                                xcPackageMap.put(handleInstall,info.getIpPortServerName());
                            }
                        }
                    }
                    //此时map中key为路径，value为该路径要打包的程序名加端口
                    if(xcPackageMap.size()<1){
                        SystemMigrationLogger.info("信创环境主节点获取不到需要打包的服务信息info.size:"+infoListIp.size());
                        // This return is inside the try block, so the finally block still counts
                        // down the latch and waiters are released even when nothing was packed.
                        return;
                    }
                    Set<String> installSet = xcPackageMap.keySet();
                    for(String installPath : installSet) {
                        String zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + xcPackageMap.get(installPath) + ".zip";
                        boolean flag = zipForMigration(installPath, zipName, installPath);
                        if (!flag) {
                            SystemMigrationLogger.info("打包主节点所在的服务失败:" + xcPackageMap.get(installPath) + "///打包路径：" + installPath);
                            serverPackFlag.set(false);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("信创环境主节点打包抛出异常:"+e.toString());
                }finally{
                    SystemMigrationLogger.info("完成一个节点的传输动作"+ip);
                    latch.countDown();
                }
            }else {
                // The non-XC path packs on a new thread, so this method returns at once. Callers
                // must wait on the latch, which the thread counts down in its finally block,
                // success or failure.
                Thread thread = new Thread(() -> {
                    try {
                        //2 扫所有子进程进行打包
                        for (ServerInfo info : infoListIp) {
                            String serverType = info.getServertype();
                            if (serverType.equalsIgnoreCase("E10_ELK")) {//ELK的数据不备份了，因为现在默认都是重新装的
                                SystemMigrationLogger.info("elk不参与迁移");
                                continue;
                            }
                            if (serverType.equalsIgnoreCase("around_server")&&!info.getServerName().toLowerCase().contains("e10-front")&&!info.getServerName().contains("nginx")) {//周边服务（e10-front、nginx除外）不备份
                                continue;
                            }
                            //没有合并则nginx不打包
                            if(!mergeNginxAndFrontFlag()&&info.getServerName().equals("nginx")){
                                continue;
                            }
                            else if(info.getServerName().equals("weaver-serverless")){
                                continue;
                            } else if(info.getServerName().equals("ide")){
                                continue;
                            }
                            // The IM check is skipped when getMasterWeaverImIp returns "success".
                            // Otherwise only the node whose ip matches that value packs weaver-im.
                            if (info.getServerName().equals("weaver-im")&&!"success".equals(getMasterWeaverImIp())) {
                                if(!info.getMachineInfo().getIp().equals(getMasterWeaverImIp())){
                                    SystemMigrationLogger.info("当前不是IM主节点，不打包该节点服务，找主节点打包："+getMasterWeaverImIp());
                                    continue;
                                }
                            }
                            if(alreadyPackServer.size()>0&&alreadyPackServer.contains(info.getServerName())){
                                continue;
                            }
                            boolean close = closeServer(info);//停服
                            if(!close){
                                wsUtil.sendWsMessage(info.getServerName()+"停服失败，不影响迁移，但需反馈给管理员", 0);
                                SystemMigrationLogger.info("停服失败:"+info.getIpPortServerName());
                            }
                            // The systemd unit file is copied into the install path before zipping
                            // so that it ends up inside the archive.
                            if (info.getServerName().equals("weaver-gateway")){
                                String port = info.getServerport();
                                String fileName = "weaver-gateway_"+port+".service";
                                String filePath = "/usr/lib/systemd/system/" + fileName;
                                if(new File(filePath).exists()) {
                                    String destFilePath = info.getInstallPath() +  File.separator  + fileName;
                                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath);
                                    SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:"+copyFlag);
                                }
                            }
                            else if(info.getServerName().equals("weaver-open-gateway")){
                                String port = info.getServerport();
                                String fileName = "weaver-open-gateway_"+port+".service";
                                String filePath = "/usr/lib/systemd/system/" + fileName;
                                if(new File(filePath).exists()) {
                                    String destFilePath = info.getInstallPath() +  File.separator  + fileName;
                                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath);
                                    SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:"+copyFlag);
                                }
                            }
                            String installPath = info.getInstallPath();
                            String zipName = MIGRATION_DIR + File.separator +  migration_uuid + File.separator  +info.getIpPortServerName() + ".zip";
                            // Nginx zips only its build subdirectory, and always into "build.zip"
                            // whatever the ip or port. This allows only one nginx archive per
                            // migration uuid.
                            if (info.getServerName().equals("nginx")){//打包目录目前是build
                                if(installPath.endsWith(File.separator)){
                                    installPath = installPath+"build";
                                }else{
                                    installPath = installPath+File.separator+"build";
                                }
                                zipName = MIGRATION_DIR + File.separator +  migration_uuid + File.separator  + "build.zip";
                            }
                            // This cuts the path to end right after the marker, so
                            // ".../weaver-im-leveldb-install/bin" becomes
                            // ".../weaver-im-leveldb-install".
                            if(installPath.contains("weaver-im-leveldb-install")){
                                installPath = installPath.substring(0,installPath.indexOf("weaver-im-leveldb-install")+"weaver-im-leveldb-install".length());
                            }
                            if(checkDownlaodPackageExists(migration_uuid,info.getServerName())){
                                SystemMigrationLogger.info("已存在打包后的该服务，不重复打包");
                                continue;
                            }
                            SystemMigrationLogger.info("开始打包文件:"+zipName);
                            boolean flag = zipForMigration(installPath, zipName, installPath);
                            File checkFileSize = new File(zipName);
                            if(!checkFileSize.exists()){
                                wsUtil.sendWsMessage("打包的文件"+zipName+"找不到，打包失败，请联系管理员", 0);
                                SystemMigrationLogger.info("打包的文件"+zipName+"找不到，打包失败，请联系管理员");
                                flag = false;
                            }
                            // The threshold is 10 * 1024 * 1024 = 10,485,760 bytes and applies
                            // only to E10_MICRO services whose name lacks "gateway". A missing
                            // file has length 0, so it also trips this check.
                            if(checkFileSize.length()<1024*1024*10&&!info.getServerName().contains("gateway")&&info.getServertype().toUpperCase().equals("E10_MICRO")){
                                wsUtil.sendWsMessage("打包的文件"+zipName+"大小低于10M，打包可能失败，请联系管理员", 0);
                                SystemMigrationLogger.info("打包的文件"+zipName+"大小低于10M，打包可能失败，请联系管理员");
                                flag = false;
                            }
                            if (!flag) {
                                wsUtil.sendWsMessage("打包主节点所在的服务失败:"+info.getIpPortServerName(), 0);
                                SystemMigrationLogger.info("打包主节点所在的服务失败:"+info.getIpPortServerName());
                                serverPackFlag.set(false);
                            }
                            else{
                                // ELK and around_server archives are not written to the table.
                                // e10-front and nginx are still marked as packed so that other
                                // nodes skip them.
                                if(info.getServertype().equalsIgnoreCase("E10_ELK")||info.getServertype().equalsIgnoreCase("around_server")){
                                    SystemMigrationLogger.info("周边服务和elk数据不做记录");
                                    if(info.getServerName().contains("e10-front")||info.getServerName().contains("nginx")){
                                        addAlreadyPackServer(info.getServerName());
                                    }
                                }else{
                                    SystemMigrationLogger.info("主节点文件备份完成，插入基础数据表");
                                    addAlreadyPackServer(info.getServerName());
                                    // The row is inserted only after a successful zip and after
                                    // the name is added to alreadyPackServer.
                                    insertDataPackage(info,taskId,migration_uuid);
                                }
                            }
                        }
                    }catch (Exception e){
                        wsUtil.sendWsMessage("线程打包服务抛出异常"+e.toString(), 0);
                        SystemMigrationLogger.info("线程打包服务抛出异常:"+e.toString());
                    }finally{
                        SystemMigrationLogger.info("完成一个节点的传输动作"+ip);
                        latch.countDown();
                    }
                });
                thread.start();
            }
        }
    }
    /**
     * This returns false when info is null or its ip-port-name is empty. Otherwise it returns the
     * mapper's insert result.
     */
    public boolean insertDataPackage(ServerInfo info,String taskId,String migration_uuid){
        if(null==info||info.getIpPortServerName().length()<1){
            SystemMigrationLogger.info("传入的数据serverinfo为空，插入备份数据表失败");
            return false;
        }
        MigrationServerMessage entity = new MigrationServerMessage();
        entity.setTaskId(taskId);
        entity.setDeleted("0");
        entity.setCreateTime(TimeUtil.getCurrentTimeString());
        entity.setLastIp(info.getMachineInfo().getIp());
        entity.setXmx(info.getXmx());
        entity.setLastMachineId(info.getMachineInfo().getId());
        entity.setLastInstallPath(info.getInstallPath());
        entity.setLastPort(info.getServerport());
        entity.setServerName(info.getServerName());
        entity.setProductName(MicroServerManager.getInstance().getProductByServerName(info.getServerName()));
        // This matches the non-nginx archive name built in the packing thread, so the row points
        // at the file written there.
        entity.setSourceFileName(info.getIpPortServerName()+".zip");
        entity.setMigration_uuid(migration_uuid);
        entity.setIsMasterNode("");
        boolean suc = migrationServerMpper.insertData(entity);
        return suc;
    }
    /**
     * This set is static, so it is shared by every instance and every packing thread, and it is
     * keyed by server name alone. Once any node of a service is packed, that service is skipped on
     * all other nodes.
     */
    public static Set<String> alreadyPackServer = ConcurrentHashMap.newKeySet();

}
