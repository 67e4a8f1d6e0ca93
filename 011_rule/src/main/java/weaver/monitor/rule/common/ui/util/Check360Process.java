package weaver.monitor.rule.common.ui.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * A process matches when its lowercased image name from Windows tasklist contains any keyword; it
 * does not have to equal it.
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
     * @return 如果有360安全卫士进程运行返回true，否则返回false
     */
    public static boolean is360SecurityRunning() {
        // Checked exceptions are wrapped as RuntimeException, so callers never receive the
        // IOException or InterruptedException named in is360ProcessRunning's throws clause.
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
     * @return 如果有360杀毒软件进程运行返回true，否则返回false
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
     * 检测是否有360相关进程正在运行
     * @return 如果有360进程运行返回true，否则返回false
     */
    public static boolean is360ProcessRunning() throws IOException, InterruptedException {
        // This short-circuits, so the second tasklist run happens only when the first finds no
        // match.
        return is360SecurityRunning() || is360AntivirusRunning();
    }

    /**
     * 检查指定关键字集合中的进程是否在运行
     * @param keywords 进程关键字集合
     * @return 如果有匹配的进程运行返回true，否则返回false
     */
    private static boolean checkProcessRunning(Set<String> keywords) throws IOException, InterruptedException {
        // Windows系统使用tasklist命令获取进程列表
        Process process = new ProcessBuilder("cmd.exe", "/c", "tasklist", "/nh", "/fo", "csv")
                .redirectErrorStream(true)
                .start();

        // 读取命令输出
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(process.getInputStream(), "GBK"))) {
            // /nh drops the header row and /fo csv quotes each field. Once quotes are removed, the
            // first comma-separated field is the image name. Output is decoded as GBK.
            String line;
            while ((line = br.readLine()) != null) {
                // 提取进程名称（CSV格式的第一个字段，去掉引号）
                String[] parts = line.replace("\"", "").split(",");
                // split always returns at least one element, so a blank line gives an empty name.
                // That name matches none of the non-empty keywords.
                if (parts.length > 0) {
                    final String processName = parts[0].toLowerCase();

                    // 检查是否包含任何关键字
                    if (keywords.stream().anyMatch(key -> processName.contains(key.toLowerCase()))) {
                        // Returns on the first match without reading the rest of the output.
                        return true;
                    }
                }
            }
        }

        // 等待命令执行完成
        process.waitFor();
        return false;
    }

    /**
     * Manual check: each call below runs its own tasklist.
     */
    public static void main(String[] args) {
    	try {
            boolean hasSecurity360 = is360SecurityRunning();
            boolean hasAntivirus360 = is360AntivirusRunning();
            if (hasSecurity360) {
                System.out.println("检测到360安全卫士正在运行！");
            }
            if (hasAntivirus360) {
                System.out.println("检测到360杀毒软件正在运行！");
            }
            if (!hasSecurity360 && !hasAntivirus360) {
                System.out.println("未检测到360相关程序运行。");
            }
        } catch (Exception e) {
            System.err.println("检测进程时发生错误：" + e.getMessage());
            e.printStackTrace();
        }
    }
}
