/*
 * Edits configuration files and distributes them to servers. copyFilesToChangeDir gathers selected
 * files from downloadPath/source into a change directory, replaceFilesInDir rewrites a literal
 * string in every file under a directory tree, and pushChangedFiles sends the results out. The
 * change directory is where these steps meet: files are copied into it, edited in place, then
 * pushed from it. The isStandAlone flag picks the layout at both ends: standalone mode uses one
 * subdirectory per server and pushes to each server's local config-center directory, while the
 * other mode uses flat files pushed to Nacos. No state is kept between calls.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.FileUtil;

public class BaseConfigModifyService {
    /**
     * Reads the whole file into memory in 1024-char chunks, replaces every literal occurrence of
     * sourceStr (String.replace, not a regex) and writes the result back to the same path, using
     * the platform default charset both ways. Returns false after printing the stack trace if
     * reading or writing throws, and true otherwise, even when nothing matched.
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try (FileReader reader = new FileReader(filePath)) {
            char[] data = new char[1024];
            int readCount = 0;
            StringBuilder sb = new StringBuilder();
            while ((readCount = reader.read(data)) > 0) {
                String str = String.valueOf(data, 0, readCount);
                sb.append(str);
            }
            reader.close();
            // The reader is closed before the FileWriter opens the same path, because opening the
            // writer truncates the file.
            String str = sb.toString().replace(sourceStr, targetStr);
            try (FileWriter out = new FileWriter(filePath)) {
                out.write(str.toCharArray());
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 将需要修改的配置文件复制到变更目录
     */
    public static void copyFilesToChangeDir(String downloadPath, Set<String> fileNameSet, String changeFilePath, boolean isStandAlone) {
        if (isStandAlone) {
            // 单体从source目录复制文件
            File sourceDir = new File(downloadPath + File.separator + "source");
            // sourceDir itself is never null, but listFiles returns null when source is missing or
            // not a directory, so nothing is copied in that case.
            if (null == sourceDir || null == sourceDir.listFiles() || sourceDir.listFiles().length < 1) {
                return;
            }
            for (File serverDir : sourceDir.listFiles()) {
                if (serverDir.isDirectory()) {
                    // The server's change directory is created even if none of its files match, so
                    // empty server directories can appear; pushToLocalServers skips them.
                    File serverChangeDir = new File(changeFilePath+File.separator+serverDir.getName());
                    if (!serverChangeDir.exists() || !serverChangeDir.isDirectory()) {
                        serverChangeDir.mkdirs();
                    }
                    File[] subDirs = serverDir.listFiles();
                    if (null != subDirs && subDirs.length >= 1) {
                        for (File subDir : subDirs) {
                            if (subDir.isDirectory()) {
                                File[] propFiles = subDir.listFiles();
                                if (null != propFiles && propFiles.length >= 1) {
                                    for (File propFile : propFiles) {
                                        if (fileNameSet.contains(propFile.getName())) {
                                            FileUtil.copyFileUsingFileChannels(propFile.getAbsolutePath(), serverChangeDir.getAbsolutePath() + File.separator + propFile.getName());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // 微服务直接从对应的文件名进行复制
            for (String filename : fileNameSet) {
                // Names not present as regular files directly under source are skipped without
                // notice.
                String filePath = downloadPath + File.separator + "source" + File.separator + filename;
                File srcFile = new File(filePath);
                if (srcFile.exists() && srcFile.isFile()) {
                    FileUtil.copyFileUsingFileChannels(filePath, changeFilePath + File.separator + filename);
                }
            }
        }
    }

    /**
     * A missing directory is a no-op. Otherwise every regular file in the tree is rewritten, and a
     * failure on one file (false from replaceFileStr) does not stop the rest.
     */
    public static void replaceFilesInDir(String dirPath, String oldStr, String newStr) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return;
        } else {
            replaceFilesInDir(dir,oldStr,newStr);
        }
    }

    private static void replaceFilesInDir(File dir, String oldStr, String newStr){
        File[] files = dir.listFiles();
        if (null == files || files.length < 1) {
            return;
        } else {
            for (File f : files) {
                if (f.isFile()) {
                    replaceFileStr(f.getAbsolutePath(),oldStr,newStr);
                } else if (f.isDirectory()) {
                    replaceFilesInDir(f,oldStr,newStr);
                }
            }
        }
    }

    /**
     * Nothing is pushed unless changeDirPath is an existing directory.
     */
    public static void pushChangedFiles(String changeDirPath, boolean isStandAlone) {
        File pushChangeDir = new File(changeDirPath);
        if (!pushChangeDir.exists() || !pushChangeDir.isDirectory()) {
            return ;
        }
        if (isStandAlone) {
            pushToLocalServers(pushChangeDir);
        } else {
            pushToNacos(pushChangeDir);
        }
    }

    /**
     * Each server subdirectory name is looked up in ServerInfoManager, and every entry in that
     * subdirectory is pushed to every returned instance, so 2 files and 3 instances give 6 pushes.
     * Server names with no instances are skipped.
     */
    private static void pushToLocalServers(File pushChangeDir){
        File[] serverNameDir = pushChangeDir.listFiles();
        if (null == serverNameDir || serverNameDir.length < 1) {
            return;
        } else {
            for (File fileServer : serverNameDir) {
                if (fileServer.isDirectory()) {
                    File[] fileArr = fileServer.listFiles();
                    if (null == fileArr || fileArr.length < 1) {
                        continue;
                    }
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(fileServer.getName());
                    if (null != infoList && infoList.size() >= 1) {
                        for (File file : fileArr) {
                            for (ServerInfo info : infoList) {
                                String propPath = info.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                                // The path is built with forward slashes and then converted to the
                                // platform separator; this also converts any slashes in the
                                // install path.
                                String replace = propPath.replace("/", File.separator);
                                NacosUtil.pushLocalConfig(info.getMachineInfo().getId(), file.getAbsolutePath(), replace);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only top-level regular files whose names end in "properties" are pushed, each with group
     * DEFAULT_GROUP and the file name as the data id. The check has no dot, so "xproperties" also
     * qualifies.
     */
    private static void pushToNacos(File pushChangeDir) {
        File[] files = pushChangeDir.listFiles();
        if (null != files && files.length >= 1) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith("properties")) {
                    NacosUtil.pushConfig("DEFAULT_GROUP", file.getName(), file.getAbsolutePath());
                }
            }
        }
    }



}
