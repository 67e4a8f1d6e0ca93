/*
 * Copies an unpacked upgrade tree onto a server's install directory and lists the backup paths of
 * the files it would overwrite. Each FileOperation is bound to one server record at construction.
 * copyDirectory walks the source tree, resolves each subdirectory target through translateLink,
 * and hands every file to copyFile. The counters filecount and filecurrent and the errorfiles map
 * belong to the instance and keep growing across calls until they are reset through their setters,
 * so callers read them after a run for progress and failures. getFiles does not copy anything; it
 * only builds paths.
 */
package weaver.monitor.upgrade.microup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.DirFilter;
import weaver.monitor.rule.common.upgrade.util.FileLink;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.util.Util;

/**
 * File operations used while applying an upgrade.
 */
public class FileOperation {

	/**
	 * Lower-cased file names that copyDirectory skips; the list is static, so every instance
	 * shares it.
	 */
	private static List<String> nocheckfiles = new ArrayList<String>();
    
    private static UpgradeLogger uplogger=new UpgradeLogger();
    
    private static Logger logger=LogManager.getLogger(FileOperation.class);

    /**
     * Grows by the entry count of each directory that copyDirectory lists, subdirectories
     * included: a source with two files and one subdirectory holding three files gives 3 + 3 = 6.
     */
    private int filecount=0;
    private String label_temp="";
    /**
     * Numbers each file that copyFile starts; a copy that finally fails takes its increment back.
     */
    private int filecurrent=0;
    private String labelid="";
    /**
     * Maps the source path to the target path of each file whose copy finally failed; a repeated
     * source path overwrites its earlier entry.
     */
    private HashMap<String, String> errorfiles = new HashMap<String, String>();
    private UpServerInfo upServerInfo;
    private boolean checktoolfile=true;
    private SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
    private String upgradeFileLogExists=null;
    private WSMsgBody wsMsgBody;
    private UpServerInfoManager upServerInfoManager=new UpServerInfoManager();

    public FileOperation(String serverId) throws Exception {
        // Binds to the first record for the id; get(0) throws when no record matches, so the
        // object is never built without a server.
        upServerInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);
    }

    /**
     * Collects, recursively, the backup paths of all files below a directory.
     */
    public Set<String> getFiles(String updatepath, String roopath, String patchpath){
    	// A HashSet, so duplicate paths collapse and order is lost; a missing updatepath yields an
    	// empty set.
    	Set<String> fileList = new HashSet<String>();
    	File sourcefile = new File(updatepath);
    	if(sourcefile.exists()){
    	File[] file = sourcefile.listFiles();
    	for (int i = 0; i < file.length; i++) {
    		if(file[i].isFile()){
    			try {
    				File sourceFile = file[i];
    				uplogger.info("---\u9700\u8981\u5907\u4efd\u7684\u6587\u4ef6\u8def\u5f84\u4e3a\uff1a"+patchpath+sourceFile.getAbsolutePath().substring(roopath.length()));
    				// Swaps the roopath prefix for patchpath by cutting roopath.length()
    				// characters, so every file must lie under an absolute roopath: with roopath
    				// /u/pkg, patchpath /bak and file /u/pkg/a/b.txt the entry is /bak/a/b.txt.
    				fileList.add(patchpath+sourceFile.getAbsolutePath().substring(roopath.length()));
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("", e);
				}
        	}
    		if(file[i].isDirectory()){
    			String newSourceDir = file[i].getAbsolutePath();
    			// The recursive call passes the same roopath and patchpath, so deeper files keep
    			// their full relative path.
    			fileList.addAll(getFiles(newSourceDir, roopath, patchpath));
    		}
    	}
	}
    return fileList;
    }

    /**
     * Recursively copies the files of a directory over the target directory.
     */
    public void copyDirectory(String sourceDir, String targetDir,WebSocketUtil webSocket,String targetPage) throws Exception {
    	// A blank target is rejected before anything is created, while a missing source further
    	// down ends the call silently.
    	if(Util.isBlank(targetDir)){
    		throw new Exception("\u76ee\u6807\u76ee\u5f55\u4e0d\u80fd\u4e3a\u7a7a!");
    	}
		File targetfile = new File(targetDir);
		if(!targetfile.exists()){
			targetfile.mkdirs();
		}
		// Making the path absolute here keeps the child paths built below absolute on every level
		// of recursion.
		targetDir = targetfile.getAbsolutePath();
        File sourcefile = new File(sourceDir);
        if (!sourcefile.exists()) {
            return ;
        }

        sourceDir = sourcefile.getAbsolutePath();
        File[] file = sourcefile.listFiles();
        if(null==file){
           	uplogger.info("e==========\u83b7\u53d6sourceDir\uff1a"+sourceDir+"\u5931\u8d25!",true);
           	return;
        }else{
        	// Counted before the loop, so the total includes skipped names and subdirectories.
        	this.filecount=this.filecount+file.length;
        }
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
            	File sourceFile = file[i];
            	// The skip test ignores case because the name is lowered before the lookup.
            	if(nocheckfiles.indexOf(sourceFile.getName().toLowerCase())==-1){
                String filename=file[i].getName();
                File targetFile = new File(targetDir + File.separatorChar + filename);
                File f=new File(targetDir + File.separatorChar);
                if (!f.exists()){
                	f.mkdirs();
                }
							this.copyFile(sourceFile, targetFile,webSocket,targetPage);
						}
                }
            if (file[i].isDirectory()) {
                String filename=file[i].getName();
                String newSourceDir = sourceDir + File.separatorChar
                        + file[i].getName();
                String newTargetDir = targetDir + File.separatorChar
                        + file[i].getName();
                // The child target is redirected when the current target holds a shortcut entry
                // named after this subdirectory plus .lnk.
                newTargetDir = this.translateLink(targetfile, filename,newTargetDir);
                this.copyDirectory(newSourceDir, newTargetDir,webSocket,targetPage);
            }
        }
    }
    
    public void copyFile(File sourceFile, File targetFile,WebSocketUtil webSocket,String targetPage) throws Exception {
		FileInputStream input = null;
		BufferedInputStream inBuff = null;
		FileOutputStream output = null;
		BufferedOutputStream outBuff = null;
		if (!sourceFile.exists()) {
			return;
		}
		// Counted before copying, so the log line below shows this file's ordinal.
		filecurrent++;
		// show the target path relative to the install directory
		String path_tip = UpFileUtil.formatPath(targetFile.getPath());
		String installDir_tip=UpFileUtil.formatPath(upServerInfo.getInstallPath());
		// Strips the install path from the displayed path after both have gone through
		// UpFileUtil.formatPath: with install /opt/app, target /opt/app/lib/x.jar is shown as
		// /lib/x.jar.
		if(path_tip.indexOf(installDir_tip)>=0){
			path_tip=path_tip.replace(installDir_tip , "");
		}

		uplogger.info("\u6b63\u5728\u8986\u76d6\u7b2c" + filecurrent + "\u4e2a\u6587\u4ef6\uff1a" + path_tip, true);
			try {
				 		// On Windows a hidden target first has its DOS hidden, system and
				 		// read-only flags cleared; if that fails, the error is only logged and the
				 		// copy still runs.
				 		if(targetFile.exists() && targetFile.isHidden() && Util.isWin()){
					 		try {
								Path targetPath = targetFile.toPath();
								Files.setAttribute(targetPath, "dos:hidden", false);
								Files.setAttribute(targetPath, "dos:system", false);
								Files.setAttribute(targetPath, "dos:readonly", false);
							}catch (Exception e) {
								e.printStackTrace();
								logger.error("",e);
							}
						}
						// make read-only targets writable before overwriting
						if(targetFile.exists() && !targetFile.canWrite()){
							targetFile.setWritable(true);  
						}

				try {
			    	FileUtils.copyFile(sourceFile, targetFile);
				} catch (Exception e1) {
           			// retry the copy up to three times
           			int count = 0;
					// After the first failure, up to three retries follow, each after a 3-second
					// pause; the first success returns, and the third failure rethrows into the
					// outer catch.
					while (count < 3) {
						try {
							Thread.sleep(3000);
							uplogger.info("\u8986\u76d6\u6587\u4ef6\uff1a" + path_tip + "\u5931\u8d25\uff0c\u91cd\u8bd5\u7b2c" + (count + 1) + "\u6b21\uff01", true);
							FileUtils.copyFile(sourceFile, targetFile);
							return;
						} catch (Exception e) {
							count++;
							if (count >= 3) {
								uplogger.info("\u8986\u76d6\u6587\u4ef6\uff1a" + path_tip + "\u5931\u8d25\uff0c\u5df2\u91cd\u8bd53\u6b21\uff01\u9519\u8bef\u4fe1\u606f\uff1a" + e, true);
								throw e;
							}
						}
					}
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
				// Undoes the increment and records the pair so the caller can see the failure,
				// then rethrows.
				filecurrent--;
				errorfiles.put(sourceFile.getPath(), targetFile.getPath());
				uplogger.info("\u8986\u76d6\u6587\u4ef6\u5931\u8d25\uff1a" + sourceFile);
				throw e;
           	} finally {
           		 try {
           			 if (null != inBuff) {
		                    inBuff.close();
		                }
           		 } catch (Exception e) {
           			e.printStackTrace();
           			 logger.error("" , e);
           		 }
           		try {
           			if (null != outBuff) {
	                    outBuff.close();
                }
                } catch (Exception e) {
                	e.printStackTrace();
                	logger.error("" , e);
                }
                try {
                	 if (null != output) {
		                    output.close();
		                }
                } catch (Exception e) {
                	e.printStackTrace();
                	logger.error("" , e);
                }
                try {
                	 if (null != input) {
		                    input.close();
		                }
                } catch (Exception e) {
                	e.printStackTrace();
                	logger.error("" , e);
                }


            }
    }

	/**
	 * Searches the .lnk entries of targetfile for one whose name without .lnk equals filename, and
	 * if it finds one, returns the path FileLink reports for it; when nothing matches or FileLink
	 * throws, newTargetDir comes back unchanged.
	 */
	public String translateLink(File targetfile,String filename,String newTargetDir){
		File[] files=targetfile.listFiles(new DirFilter(".lnk"));
		for(int k=0;k<files.length;k++){
			String tname=files[k].getName();
			tname=tname.replace(".lnk", "");
			if(tname.equals(filename)){
				try {
					FileLink fileLink=new FileLink(files[k]);
					newTargetDir=fileLink.getRealFilename();
					return newTargetDir;
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("" , e);
				}
			}
		}
		return newTargetDir;
	}

	public boolean isChecktoolfile() {
		return checktoolfile;
	}


	public void setChecktoolfile(boolean checktoolfile) {
		this.checktoolfile = checktoolfile;
	}


	public int getFilecount() {
		return filecount;
	}


	/**
	 * Setting this and filecurrent back to zero restarts progress counting for a new run.
	 */
	public void setFilecount(int filecount) {
		this.filecount = filecount;
	}


	public int getFilecurrent() {
		return filecurrent;
	}


	public void setFilecurrent(int filecurrent) {
		this.filecurrent = filecurrent;
	}


	/**
	 * Returns the live map held by this instance, so changes made by the caller show up here.
	 */
	public HashMap<String, String> getErrorfiles() {
		return errorfiles;
	}


	public void setErrorfiles(HashMap<String, String> errorfiles) {
		this.errorfiles = errorfiles;
	}


	public String getLabelid() {
		return labelid;
	}


	public void setLabelid(String labelid) {
		this.labelid = labelid;
	}

	public WSMsgBody getWsMsgBody() {
		return wsMsgBody;
	}

	public void setWsMsgBody(WSMsgBody wsMsgBody) {
		this.wsMsgBody = wsMsgBody;
	}
}
