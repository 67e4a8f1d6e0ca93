package weaver.monitor.robot.e10.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * 检测360安全卫士与杀毒软件进程（Windows tasklist，进程名包含关键字即匹配）
 */
public class Check360Process {
    // 定义360安全卫士和杀毒软件的进程名关键字
    private static final Set<String> SECURITY_360_KEYWORDS = new HashSet<String>() {{
        add("360safe");
    }};

    private static final Set<String> ANTIVIRUS_360_KEYWORDS = new HashSet<String>() {{
        add("360sd");
    }};

    /**
     * 检测是否有360安全卫士正在运行
     */
    public static boolean is360SecurityRunning() {
        try {
            return checkProcessRunning(SECURITY_360_KEYWORDS);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 检测是否有360杀毒软件正在运行
     */
    public static boolean is360AntivirusRunning() {
        try {
            return checkProcessRunning(ANTIVIRUS_360_KEYWORDS);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 检查指定关键字集合中的进程是否在运行
     */
    private static boolean checkProcessRunning(Set<String> keywords) throws IOException, InterruptedException {
        // Windows系统使用tasklist命令获取进程列表
        Process process = new ProcessBuilder("cmd.exe", "/c", "tasklist", "/nh", "/fo", "csv")
                .redirectErrorStream(true)
                .start();

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(process.getInputStream(), "GBK"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // 提取进程名称（CSV格式的第一个字段，去掉引号）
                String[] parts = line.replace("\"", "").split(",");
                if (parts.length > 0) {
                    final String processName = parts[0].toLowerCase();
                    if (keywords.stream().anyMatch(key -> processName.contains(key.toLowerCase()))) {
                        return true;
                    }
                }
            }
        }

        process.waitFor();
        return false;
    }
}
