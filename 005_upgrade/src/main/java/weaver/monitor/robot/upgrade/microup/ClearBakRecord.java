/*
 * Cleans the shared AUTOBAK_COMMON backup library. Every backup directory under the configured
 * bakRecord root is scanned: jar names listed in each backup's WEB-INF/lib/lib.txt are collected
 * as still in use, and the jars under AUTOBAK_COMMON/lib are indexed by file name. Jars whose name
 * no backup lists are then deleted. The public entry point wraps this work in start and end log
 * lines and returns the result object built by UpHelper.
 */
package weaver.monitor.robot.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

public class ClearBakRecord{

	UpgradeLogger logger = new UpgradeLogger();

	public JSONObject clearBakRecordJarsMain(Map<String, Object> map) {

		writeLog("##开始## 清理AUTOBAK_COMMON目录下失效的jar包 ...");
		JSONObject clearAutoBakRecordJarsRes = clearBakRecordJars();
		writeLog("##结束## 清理AUTOBAK_COMMON目录下失效的jar包已完成！返回的结果为："+clearAutoBakRecordJarsRes.toJSONString()+"\n\n");

		return clearAutoBakRecordJarsRes;
	}

	/*
	 * 清理AUTOBAK_COMMON目录下其它项目不用的jar包
	 */
	private JSONObject clearBakRecordJars() {
		String bakRecordRootPath = GCONSTUClient.bakRecordPath; //bakRecord根路径
		List<String> dirsNameUnderDirectory = UpFileUtil.getDirsNameUnderDirectory(bakRecordRootPath, false); //备份目录列表
		if(Util.isEmpty(dirsNameUnderDirectory)){
			return successed("备份记录目录为空，无需清理！");
		}

		//对比AUTOBAK_COMMON目录下的jar包和所有其它目录下lib.txt中记录的jar包，清理AUTOBAK_COMMON目录下其它项目不用的jar包。
		//1.把当前使用的lib.txt中的jar包，它原来对应在BAK目录的jar包不能给删除了
		//2.一个项目的多次备份，在AUTOBAK_COMMON目录始终只需要保留一份jar包
		Map<String, String> autoBakRecordJars = new HashMap<>(); //AUTOBAK_COMMON目录下的jar包
		Set<String> usefullJars = Collections.synchronizedSet(new HashSet<String>()); //扫描所有lib.txt文件，有用的jar包

		BufferedReader br = null;
		try{

			// find with this lazy pattern takes the text from the start of the line to the first
			// ".jar", e.g. "abc.jar 1024" yields "abc.jar". Lines without ".jar" are skipped.
			String regex = "^.*?\\.jar";
			Pattern pattern = Pattern.compile(regex);
			for(String dir: dirsNameUnderDirectory){
				// Path.endsWith compares whole name elements, so only a directory named exactly
				// AUTOBAK_COMMON is indexed; "X_AUTOBAK_COMMON" is scanned as an ordinary backup.
				if(!Paths.get(dir).endsWith("AUTOBAK_COMMON")){
					writeLog("扫描"+dir+"目录中的lib.txt文件...");
					List<String> libTxtList = UpFileUtil.getAllFilePath(dir, "WEB-INF/lib/lib.txt", false, false);
					if(Util.isEmpty(libTxtList)){
						writeLog("扫描lib.txt文件为空，无需清理！");
						continue;
					}
					writeLog("扫描到lib.txt文件："+libTxtList.size()+"个");

					//读取有用的jar包
					List<String> scanJars = Collections.synchronizedList(new ArrayList<String>());
					for(String libTxt: libTxtList){
						try{
							br = new BufferedReader(new FileReader(libTxt)); //读取lib.txt
							try{
								String line;
								while((line =br.readLine()) != null){
									Matcher matcher = pattern.matcher(line);  
									if(matcher.find()){
										String jarStr = matcher.group();
										scanJars.add(jarStr);
									}
								}
							}finally{
								if (br != null){
									br.close();
								}			
							}
							writeLog("扫描lib.txt文件："+libTxt+"完成，扫描到的jar包："+scanJars.size()+"个");
						}catch(Exception e){
							e.printStackTrace();
							// One unreadable lib.txt ends the whole run with a failure before
							// anything is deleted.
							return failed("扫描lib.txt文件失败，具体原因："+e);
						}
					}

					//添加有用的jar包
					if(!Util.isEmpty(scanJars)){
						usefullJars.addAll(scanJars);
					}
				}else{
					//读取AUTOBAK_COMMON目录下的所有jar包
					writeLog("扫描AUTOBAK_COMMON目录中的jar包（"+dir+"）...");
					String libPath = UpFileUtil.formatLinuxPath(dir + "/lib"); //目录
					List<String> allFilePath = UpFileUtil.getAllFilePath(libPath, ".jar", false, false);
					if(Util.isEmpty(allFilePath)){
						// If AUTOBAK_COMMON holds no jars, the run ends here as a success, even if
						// some backup directories have not been scanned yet.
						return successed("备份记录中AUTOBAK_COMMON目录下没有jar包，无需清理！");
					}
					for(String filePath: allFilePath){
						Path filePathObj = Paths.get(filePath);
						String fileName = filePathObj.getFileName().toString();
						// Jars are keyed by file name only, so when two listed paths share a name
						// the later one replaces the earlier, and only that path can be deleted.
						autoBakRecordJars.put(fileName, filePath);
					}
					writeLog("扫描AUTOBAK_COMMON目录下的jar包完成："+autoBakRecordJars.size()+"个jar包");
				}
			}

			//autoBakRecordJars，usefullJars，只要有一个为空就不做清理，防止引起误删
			writeLog("AUTOBAK_COMMON目录下的jar包(autoBakRecordJars)："+autoBakRecordJars.size());
			writeLog("扫描所有lib.txt文件，有用的jar包(usefullJars)："+usefullJars.size());
			// Requiring both sets to be non-empty keeps the run from deleting every common jar
			// when no lib.txt was found or read.
			if(Util.isEmpty(usefullJars) || Util.isEmpty(autoBakRecordJars)){
				return failed("本次不做清理，userfullJars:"+usefullJars.size()+"， autoBakRecordJars:"+autoBakRecordJars.size()+"必须同时存在有效数据！");
			}

			//删除失效的jar包
			writeLog("失效的jar包...");
			List<String> deletedJars = new ArrayList<>(); //已删除的jar包
			Iterator<String> it = autoBakRecordJars.keySet().iterator();
			while(it.hasNext()){
				String jarName = it.next();
				// Membership is an exact string match between the entry taken from lib.txt and the
				// jar's file name.
				if(!usefullJars.contains(jarName)){
					String jarPath = autoBakRecordJars.get(jarName);
					Path target = Paths.get(jarPath);
					// deleteIfExists does not fail when the file is already gone, and the name is
					// counted as deleted either way.
					Files.deleteIfExists(target); //删除
					deletedJars.add(jarName);
				}
			}
			writeLog("清理失效的jar包完成，删除的jar包："+deletedJars.size()+"个，具体为："+deletedJars);
			return successed("清理AUTOBAK_COMMON目录下失效的jar包已完成，删除的jar包"+deletedJars.size()+"个");
		}catch(Exception e){
			e.printStackTrace();
			return failed("扫描bakRecord目录下的jar包信息出现异常！"+e.getMessage());
		}
	}

	public void writeLog(String msg) {
		logger.info(msg);
	}

	/**
	 * Both helpers are synchronized on the class and only delegate to UpHelper to build the result
	 * object.
	 */
	public static synchronized JSONObject successed(String message){
		return UpHelper.successed(message);
	}

	public static synchronized JSONObject failed(String message) {
		return UpHelper.failed(message);
	}
}
