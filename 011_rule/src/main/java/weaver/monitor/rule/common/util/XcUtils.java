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
}
