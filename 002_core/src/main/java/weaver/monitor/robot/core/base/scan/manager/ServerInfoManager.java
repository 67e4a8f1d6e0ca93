/*
 * Keeps a registry of scanned server instances in a lazily created singleton, keyed by server id,
 * and persists it as `serverInfo_`-prefixed keys in `env.properties` under the app config path.
 * Entries enter through `putServerInfo`, which validates them and merges each with any existing
 * entry for the same server. `readEnvFromProp` reloads saved entries at startup, and `syncId`
 * re-keys entries to installed ids. `updateAllServerStatus` and `updateAccessStatusById` probe
 * non-master entries and record a numeric status and message. Persistence uses a static
 * `Properties` object and file shared by every caller, and each save also writes one key per
 * current registry group.
 */
package weaver.monitor.robot.core.base.scan.manager;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.SyncServerId;
import weaver.monitor.robot.core.connect.HttpClient;
import weaver.monitor.robot.core.entity.CheckAccessResult;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.WeaverImHelper;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;

public class ServerInfoManager {
  
  protected static final Logger logger = LogManager.getLogger(ServerInfoManager.class);
  
  /**
   * Keyed by id. `ConcurrentHashMap` lets the lookup methods iterate while `putServerInfo` removes
   * and re-adds keys, without `ConcurrentModificationException`.
   */
  private final ConcurrentHashMap<String, ServerInfo> serverInfos=new ConcurrentHashMap<String, ServerInfo>();
  
  /**
   * 本地扫描
   * 
   */
  public final static String LOCAL = "1";
  
  /**
   * 机器人扫描 
   */
  public final static String ROBOT = "0";
  
  public final static String JOINER = ".";
  
  
  /**
   * Mutates the caller's list in place, so it must support removal. The first loop repairs
   * registry entries, not the list: a redis entry whose directory is missing has the port
   * appended, and the result is adopted if it exists. For example, `/opt/redis` with port `6379`
   * becomes `/opt/redis6379`.
   */
  public void scanAfterOperation(List<ServerInfo> activatedServers){
    
    for(ServerInfo serverInfo:serverInfos.values()){
      if(("around_server".equals(serverInfo.getServertype()))&&("redis".equals(serverInfo.getServerName()))){
        File redisDir = new File(serverInfo.getServerDir());
        if(redisDir.exists()) continue;
        //判断目录是否是全称
        File realRedisDir = new File(redisDir.getAbsolutePath()+serverInfo.getServerport());
        if(realRedisDir.exists()){
          serverInfo.setServerDir(realRedisDir.getAbsolutePath());
        }
      }
    }
    // Runs after the redis repair, so registry objects that also sit in the list survive this
    // filter if their repaired directory exists.
    activatedServers.removeIf(serverInfo -> !(new File(serverInfo.getServerDir()).exists()));
    
    //过滤tongweb容器
    activatedServers.removeIf(serverInfo ->
      (System.getProperty("tongweb.base")!=null) &&
        (new File(serverInfo.getServerDir()).getAbsolutePath().equals((new File(System.getProperty("tongweb.base")).getAbsolutePath())))
    );
  }
	
	/**
	 * The file is rewritten even when the id was unknown. Because the save re-adds a key for every
	 * remaining `ipPortServerName` group, a removed key comes back if another entry shares that
	 * name.
	 */
	public ServerInfo removeServerInfo(String serverId) {
		ServerInfo serverInfo = serverInfos.remove(serverId);
		if(serverInfo!=null) {
			envConfProp.remove("serverInfo_"+serverInfo.getIpPortServerName());
		}
		saveEnvIntoProp();
		return serverInfo;
	}
	
	/**
	 * Iterates a snapshot because `putServerInfo` removes and re-adds map keys. The lookup key is
	 * `ipPortServerName` + `-` + absolute directory. On a miss it retries with the `-service`
	 * suffix toggled: `foo-service` is looked up as `foo`, and on a hit the entry is renamed
	 * `foo`. Found ids get a `sync_` prefix so `putServerInfo` takes its sync branch. Entries
	 * without a match are still re-put.
	 */
	public void syncId() {
		List<ServerInfo> serverInfosTmp = new ArrayList<ServerInfo>(serverInfos.values());
		for(ServerInfo serverInfo:serverInfosTmp) {
			try {
				String syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(serverInfo.getIpPortServerName()+"-"+new File(serverInfo.getServerDir()).getAbsolutePath());
				if(syncServerId==null) {
					if(serverInfo.getServerName().trim().endsWith("-service")) {
						String ipPortServerName = serverInfo.getIpPortServerName().replace("-service", "");
						syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(ipPortServerName+"-"+new File(serverInfo.getServerDir()).getAbsolutePath());
						if(syncServerId!=null) {
							serverInfo.setServerName(serverInfo.getServerName().trim().replace("-service", ""));
						}
					}else {
						String ipPortServerName = serverInfo.getIpPortServerName()+"-service";
						syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(ipPortServerName+"-"+new File(serverInfo.getServerDir()).getAbsolutePath());
						if(syncServerId!=null) {
							serverInfo.setServerName(serverInfo.getServerName().trim()+"-service");
						}
					}
				}
				if(syncServerId!=null) {
					serverInfo.setId("sync_"+syncServerId);
				}
			} catch (Exception e) {
				// A failed lookup skips re-putting only this entry. An exception thrown by
				// `putServerInfo` below is outside the try and propagates.
				e.printStackTrace();
				continue;
			}
			putServerInfo(serverInfo);
		}
		
	}
	
	
	/**
	 * The JVM initializes this holder class once, on the first `getInstance` call, so exactly one
	 * registry is created without explicit locking.
	 */
	private static class ServerInfoManagerHolder {  
        private static final ServerInfoManager SERVER_INFO_MANAGER = new ServerInfoManager();  
    }
	
	public static ServerInfoManager getInstance() {  
        return ServerInfoManagerHolder.SERVER_INFO_MANAGER;  
    }  
  
    /**
     * Static initializers run in textual order, so `envFile` is built after `envFilePath` is set.
     */
    public static String envFilePath = RuntimeUtil.getAppConfPath() + File.separator + "env.properties";
    
    public static File envFile = new File(envFilePath);
    
    /**
     * Holds `serverInfo_`+`ipPortServerName` keys whose values are each entry's `toString` text.
     * `readEnvFromProp` parses these values as JSON, so only JSON text reloads.
     */
    private static Properties envConfProp = new Properties();
	
	/**
	 * @Description 保存serverInfo
	 * @param serverInfo
	 */
	public void putServerInfo(ServerInfo serverInfo){
		// Forces the master flag to 0 before validation, so that null check never fires here and
		// every entry starts as non-master for the status probes.
		serverInfo.setIsMasterNode(0);
		checkParams(serverInfo);
		// Sync branch. It strips the prefix (`sync_42` becomes `42`), then drops an older entry
		// with the same port, name, absolute directory and IP so the synced id replaces it.
		if(serverInfo.getId().startsWith("sync_")) {
			String sid = serverInfo.getId().replace("sync_", "");
			serverInfo.setId(sid);
			String oldId=null;
			for(String id:serverInfos.keySet()) {
				ServerInfo oldServerInfo = serverInfos.get(id);
				if(oldServerInfo.getServerport().equals(serverInfo.getServerport()) && 
						oldServerInfo.getServerName().equals(serverInfo.getServerName()) &&
						new File(oldServerInfo.getServerDir()).getAbsolutePath().equals((new File(serverInfo.getServerDir()).getAbsolutePath())) &&
						oldServerInfo.getMachineInfo().getIp().equals(serverInfo.getMachineInfo().getIp())) {
					oldId=id;
					break;
				}
			}
			if(oldId!=null) {
				serverInfos.remove(oldId);
			}
		}else {
			// Non-sync branch. When an old entry matches on `ipPortServerName` and absolute
			// directory, the new entry takes the old id, so the put overwrites it. The old group
			// name and URL are kept when present.
			for(String id:serverInfos.keySet()) {
				ServerInfo oldServerInfo = serverInfos.get(id);
				if(oldServerInfo.getIpPortServerName().equals(serverInfo.getIpPortServerName()) && 
						new File(oldServerInfo.getServerDir()).getAbsolutePath().equals((new File(serverInfo.getServerDir()).getAbsolutePath()))) {
					if(oldServerInfo.getScanGroupName() != null) {
						serverInfo.setScanGroupName(oldServerInfo.getScanGroupName());
					}
					//保存原serverUrl
					if(oldServerInfo.getServerUrl()!=null){
						serverInfo.setServerUrl(oldServerInfo.getServerUrl());
					}
					serverInfo.setId(id);
					break;
				}
			}
		}
		// An id with no match is added as a new key.
		serverInfos.put(serverInfo.getId(), serverInfo);
	}
	
	/**
	 * Unchecked, so callers need no `throws`. `readEnvFromProp` catches it for each key.
	 */
	private static class ServerInfoException extends RuntimeException{
		public ServerInfoException(){
			super("ServerInfoList only ServerInfoType!");
		}
		
		public ServerInfoException(String message){
			super(message);
		}
	}
	
	
	/**
	 * Throws for the first null field in this order. A null machine info surfaces as
	 * `NullPointerException` instead.
	 */
	private void checkParams(ServerInfo serverInfo){
		if(serverInfo.getIsMasterNode()==null){
			throw new ServerInfoException("IsMasterNode must not be null"+serverInfo);
		}else if(serverInfo.getServertype()==null){
			throw new ServerInfoException("ServerType must not be null"+serverInfo);
		}else if(serverInfo.getServerName()==null){
			throw new ServerInfoException("ServerName must not be null"+serverInfo);
		}else if(serverInfo.getMachineInfo().getIp()==null){
			throw new ServerInfoException("Ip must not be null"+serverInfo);
		}else if(serverInfo.getServerport()==null){
			throw new ServerInfoException("Port must not be null:"+serverInfo);
		}else if(serverInfo.getId()==null){
			throw new ServerInfoException("ID must not be null"+serverInfo);
		}
	}
	
	
	/**
	 * @Description key:ipPortServerName, value:服务实例List
	 * @return
	 */
	public Map<String, List<ServerInfo>> getIpPortServerNameKeyMap(){
		Map<String, List<ServerInfo>> rs = new HashMap<String, List<ServerInfo>>();
		for(ServerInfo serverInfo: serverInfos.values()){
			List<ServerInfo> ss = new ArrayList<ServerInfo>();
			if(rs.containsKey(serverInfo.getIpPortServerName()) && rs.get(serverInfo.getIpPortServerName())!=null){
				ss = rs.get(serverInfo.getIpPortServerName());
			}
			ss.add(serverInfo);
			rs.put(serverInfo.getIpPortServerName(), ss);
		}
		return rs;
	}
	
	/**
	 * @Description 本地扫描探针
	 * @return
	 */
	public List<ServerInfo> getLocalServerInfos(){
		List<ServerInfo> rs = new ArrayList<ServerInfo>();
		for(ServerInfo serverInfo:serverInfos.values()){
			if(serverInfo.getIsMasterNode().intValue()==1){
				rs.add(serverInfo);
			}
		}
		return rs;
	}
	
	/**
	 * @Description 
	 * 机器人异步检验功能
	 * @return
	 */
	public List<ServerInfo> getRobotServerInfos(){
		List<ServerInfo> rs = new ArrayList<ServerInfo>();
		for(ServerInfo serverInfo:serverInfos.values()){
			if(serverInfo.getIsMasterNode().intValue()!=1){
				rs.add(serverInfo);
			}
		}
		return rs;
	}
	
	
	/**
	 * A new list, but the elements are the live registry objects.
	 */
	public List<ServerInfo> getAllServerInfos(){
		return new ArrayList<ServerInfo>(serverInfos.values());
	}
	
	
	/**
	 * Exact match. A null argument matches nothing.
	 */
	public List<ServerInfo> getServerInfosByIp(String ip){
		List<ServerInfo> rs = new ArrayList<ServerInfo>();
		for(ServerInfo serverInfo:serverInfos.values()){
			if(serverInfo.getMachineInfo().getIp().equals(ip)){
				rs.add(serverInfo);
			}
		}
		return rs;
	}
	
	public List<ServerInfo> getServerInfosByServerName(String serverName){
		List<ServerInfo> rs = new ArrayList<ServerInfo>();
		for(ServerInfo serverInfo:serverInfos.values()){
			if(serverInfo.getServerName().equals(serverName)){
				rs.add(serverInfo);
			}
		}
		return rs;
	}
	
	public List<ServerInfo> getServerInfosByIpPortServerName(String ipPortServerName){
		List<ServerInfo> rs = new ArrayList<ServerInfo>();
		for(ServerInfo serverInfo:serverInfos.values()){
			if(serverInfo.getIpPortServerName().equals(ipPortServerName)){
				rs.add(serverInfo);
			}
		}
		return rs;
	}
	
	
	/**
	 * Always a one-element list, which is `[null]` for an unknown id.
	 */
	public List<ServerInfo> getServerInfosByID(String id){
		List<ServerInfo> rs = new ArrayList<ServerInfo>();
		rs.add(serverInfos.get(id));
		return rs;
	}
	
	
	/**
	 * @Description 更新所有server的状态
	 * @param activatedServers
	 */
	public void updateAllServerStatus(List<ServerInfo> activatedServers){
		for(ServerInfo serverInfo:serverInfos.values()){
			try {
				//本地vs远程
				if(serverInfo.getIsMasterNode().intValue()==0){
					boolean flag=true;
					for(ServerInfo activatedServer:activatedServers){
						if(activatedServer.getId().contains(serverInfo.getId()) || 
								(serverInfo.getServerport().equals(activatedServer.getServerport()) && 
										new File(serverInfo.getServerDir()).getAbsolutePath().equals((new File(activatedServer.getServerDir()).getAbsolutePath()))
								)
						) {
							updateAccessStatusById(serverInfo);
							activatedServer.setServerstatus(serverInfo.getServerstatus());
							flag=false;
						}
					}
					//检测E10微服务是否存在，如果不存在，也标识为停止
					if(flag && serverInfo.getServertype().equals("E10_MICRO") && !serverInfo.getServerName().contains("weaver-im")) {
						serverInfo.setServerstatus(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Picks the probe by server name. `code` starts at -1, so an exception before a response keeps
	 * -1. Master entries are returned unchanged.
	 */
	public ServerInfo updateAccessStatusById(ServerInfo serverInfo){
		if(serverInfo.getIsMasterNode().intValue()==0){
		   Integer code = -1;
		   String error = null;
    	   try {
     		  if("weaver-file-online".equals(serverInfo.getServerName()) || serverInfo.getServerName().contains("ecode-ide")) {
     			 Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl(),new HashMap<>(), "utf-8");
     			 code = (Integer) response.get("code");
     			 error = (String) response.get("error");
     		  }
     		 else if(serverInfo.getServerName().contains("weaver-serverless")) {
                // Needs both a status code and a body equal to `health`. Otherwise the code is
                // forced to 405, which falls in the failure range. The error is the response error
                // if present, else the body.
                Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl()+"/api/ecode/serverless/schedule/health",new HashMap<>(), "utf-8");
       			code = (Integer) response.get("code");
       			String content = (String)response.get("content");
       			if(!StringUtils.equals(content,"health")){
       			    logger.error("serverless健康检查接口返回:{}",content);
       				code = 405;
       				error = response.get("error")==null?content:(String)response.get("error");
       			}
     		  }
     		 else if(serverInfo.getServerName().contains("-gateway")) {
     		   Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl(),new HashMap<>(), "utf-8");
     		   code = (Integer) response.get("code");
     		   // Retries on `/actuator/health` when the root URL gives no code or 404. The error
     		   // comes from whichever response was fetched last.
     		   if(code == null || code == 404) {
					response = HttpClient.doGetAndCode(serverInfo.getServerUrl()+"/actuator/health",new HashMap<>(), "utf-8");
					code = (Integer) response.get("code");
     		   }
     		   error = (String) response.get("error");
     		  }
     		 else if("weaver-intunifyauth-backserver".equals(serverInfo.getServerName()) || "weaver-intunifyauth-backserver-service".equals(serverInfo.getServerName())) {
     		   Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl()+"/remote/health.jsp",new HashMap<>(), "utf-8");
     		   code = (Integer) response.get("code");
     		   error = (String) response.get("error");
     		  }
     		 else if("weaver-im".equals(serverInfo.getServerName())) {
				// No HTTP call: a netstat port check maps to 200 or 500, and the error stays null.
				code = WeaverImHelper.checkPortByNetStat(serverInfo.getServerport()) ? 200 : 500;
			}
     		 else{
    		    Map<String, Object> response = HttpClient.doGetAndCode(serverInfo.getServerUrl()+"/remote/emonitor/health",new HashMap<>(), "utf-8");
     		    code = (Integer) response.get("code");
     		    error = (String) response.get("error");
     		 }
     	   } catch (Throwable e) {
     		  error = "检测异常"+e.getMessage();
     		  logger.error("检测访问状态错误!{}:{}",serverInfo.getIpPortServerName(),e);
     	   }
    	   
    	   
    	   
		   // Null, -1 or any code of 402 or above counts as failure. Examples: 200 or 401 gives 6.
		   // 503 gives 5, except for ecode-ide and serverless, where 503 gives 1 and 404 gives 6.
		   if(code==null||code>=402||code==-1){
			  if(serverInfo.getServerName().contains("ecode-ide") || serverInfo.getServerName().contains("weaver-serverless")) {
				  if(code!=null&&code==404) {
					serverInfo.setServerstatus(6);  
				  }else {
					  serverInfo.setServerstatus(1);
				  }
			  }else {
			    serverInfo.setServerstatus(5);
			  }
		   }
		   else{
			   serverInfo.setServerstatus(6);
		   }
		   // Replaces the previous access result on every call, so a success clears an old
		   // message.
		   serverInfo.setAccessStatus(CheckAccessResult.builder()
				   .msg(error)
				   .build());
		}
      return serverInfo;	
	}
    
    
    
    
    /**
     * A missing or unreadable file is ignored. If the stream never opened, `close` throws
     * `NullPointerException`, which is also swallowed. Each `serverInfo_` value is parsed and
     * merged through `putServerInfo`. A parse or validation failure skips only that key.
     */
    public static void readEnvFromProp(){
    	FileInputStream fileInputStream = null;
        try{
          fileInputStream = new FileInputStream(envFile);
          ServerInfoManager.envConfProp.load(fileInputStream);
        } catch (Exception e) {
        }finally {
          try{
            fileInputStream.close();
          }catch (Exception e){
          
          }
        }
    	
    	for(Object key:ServerInfoManager.envConfProp.keySet()){
    		try {
				String keyString = (String)key;
				if(keyString.startsWith("serverInfo_")){
					String value = ServerInfoManager.envConfProp.getProperty(keyString);
					getInstance().putServerInfo(JSON.parseObject(value,ServerInfo.class));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }

  /**
   * @Description 清除缓存中ip异常的服务
   */
  public static void repairEnvProp(){
  
    // Reads into a fresh `Properties`, independent of the shared one.
    FileInputStream fileInputStream = null;
    Properties envProp = new Properties();
    try{
      fileInputStream = new FileInputStream(envFile);
      envProp.load(fileInputStream);
    } catch (Exception e) {
    }finally {
      try{
        fileInputStream.close();
      }catch (Exception e){
      
      }
    }
    List<ServerInfo> correctServers = new ArrayList<>();
    List<ServerInfo> errorServers = new ArrayList<>();
    Properties repairedProp = new Properties();
    for(Object key:envProp.keySet()){
      try {
        String keyString = (String)key;
        if(keyString.startsWith("serverInfo_")){
          String value = envProp.getProperty(keyString);
          ServerInfo serverInfo = JSON.parseObject(value,ServerInfo.class);
          // Only `serverInfo_` keys whose IP passes `IPUtil.decideIp` are copied into
          // `repairedProp`. Other keys are not carried over.
          if(IPUtil.decideIp(serverInfo.getMachineInfo().getIp())){
            correctServers.add(serverInfo);
            repairedProp.put(key,envProp.get(key));
          }else {
            //存在异常数据则直接不添加
            logger.warn("修正env缓存：异常数据清除：{}",serverInfo);
            errorServers.add(serverInfo);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The file is only touched when some entry failed. The backup name is `env.properties.bak`
    // plus `DateUtil.now()` with spaces, dashes and colons removed, leaving digits only. The copy
    // does not overwrite an existing file.
    if(!errorServers.isEmpty()){
      //放入了备份数据
      FileUtil.copy(envFile,new File(envFile.getParentFile().getAbsolutePath(),"env.properties.bak"+ DateUtil.now().replace(" ","").replace("-","").replace(":","")),false);
      
     //重新写入修复后的数据
      saveEnvIntoProp(repairedProp);
    }
  }
  
  
  /**
   * Writes the shared properties, after the registry entries are added to them.
   */
  public void saveEnvIntoProp(){
	  saveEnvIntoProp(envConfProp);
  }
  
  
  /**
   * `FileOutputStream` truncates the file on open. For each `ipPortServerName` group, only the
   * first list element is stored, so one entry per group is persisted and which one depends on map
   * order. Keys are only added here, never removed. Any exception ends the save silently.
   */
  private static void saveEnvIntoProp(Properties properties){

    OutputStreamWriter writer = null;
    FileOutputStream fileOutputStream = null;

    try{

      fileOutputStream = new FileOutputStream(envFile);

      writer = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);

      Map<String,List<ServerInfo>> map = getInstance().getIpPortServerNameKeyMap();

      Set<String> set = map.keySet();

      for(String key:set){
        properties.setProperty("serverInfo_"+key,map.get(key).get(0).toString());
      }

      // The header text includes the charset name, since `StandardCharsets.UTF_8` prints as
      // `UTF-8`.
      properties.store(writer, "GENERATED BY MONITOR WEB " + StandardCharsets.UTF_8);//throws IOException


    } catch (Exception e) {
      return;
    }finally {
      // Closing the writer also closes the underlying file stream.
      IOUtils.closeQuietly(writer);
    }
  }
	
	
}
