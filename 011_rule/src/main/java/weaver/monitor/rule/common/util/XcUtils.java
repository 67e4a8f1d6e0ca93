package weaver.monitor.rule.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the UI rules.
 */
public class XcUtils {

    /**
     * A machine's folder as the scripts and remote commands take it: '/' separators and no
     * separator at the end, e.g. "C:\\emonitor\\" gives "C:/emonitor".
     */
    public static String transToDomainsPath(String path) {
        if (path == null) {
            return null;
        }
        return StringUtils.removeEnd(path.replace('\\', '/'), "/");
    }

    /** 路径规范为 '/' 分隔、无重复分隔符，如 "/a//b\\c" 得 "/a/b/c" */
    public static String beautyPath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /** 复制文件到目标路径（目标文件名可不同），目录不存在时创建 */
    public static void copyFileAndRename(String source, String target) {
        cn.hutool.core.io.FileUtil.copy(source, target, true);
    }

    /** 复制文件或整个目录（含子目录）到目标路径，已有文件覆盖 */
    public static void copyFile(String source, String target) {
        java.io.File from = new java.io.File(source);
        if (from.isDirectory()) {
            cn.hutool.core.io.FileUtil.copyContent(from, cn.hutool.core.io.FileUtil.mkdir(target), true);
        } else {
            copyFileAndRename(source, target);
        }
    }

    /** 异常及其堆栈的文本，用于写日志 */
    public static String getExceptionString(Exception e) {
        java.io.StringWriter sw = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }

    /** host 的 port 端口是否有服务在监听（能连上即为占用） */
    public static boolean isPortUsing(String host, int port) {
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new java.net.InetSocketAddress(host, port), 3000);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** 读出文件全部内容（UTF-8） */
    public static String readContent2String(String path) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** 内容写入文件（UTF-8，覆盖），上级目录不存在时创建 */
    public static void writeContent2File(String path, String content) throws java.io.IOException {
        java.io.File file = new java.io.File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        java.nio.file.Files.write(file.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** 每个元素一行写入文件（UTF-8，覆盖） */
    public static void writeContent2File(String path, java.util.List<String> lines) throws java.io.IOException {
        writeContent2File(path, String.join("\n", lines) + "\n");
    }

    /**
     * The tool jars in use (package/tools/jars/cur): those of the newest folder under
     * package/tools/jars.
     */
    public void updateToolJarsCur() {
        java.io.File jars = new java.io.File(weaver.monitor.rule.common.constant.InstallConstant.XC_TOOLS_XC + "jars");
        java.io.File[] dirs = jars.listFiles(f -> f.isDirectory() && !"cur".equals(f.getName()));
        if (dirs == null || dirs.length == 0) {
            return;
        }
        java.io.File newest = java.util.Collections.max(java.util.Arrays.asList(dirs), java.util.Comparator.comparingLong(java.io.File::lastModified));
        java.io.File cur = new java.io.File(jars, "cur");
        cur.mkdirs();
        for (java.io.File old : cur.listFiles(f -> f.getName().endsWith(".jar") && !new java.io.File(newest, f.getName()).isFile())) {
            old.delete();
        }
        for (java.io.File jar : newest.listFiles(f -> f.getName().endsWith(".jar"))) {
            copyFileAndRename(jar.getAbsolutePath(), new java.io.File(cur, jar.getName()).getAbsolutePath());
        }
    }
}
