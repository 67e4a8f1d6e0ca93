/*
 * Checks four helpers used by the database info page against expected values: cutting a directory
 * from a file path, classifying grant text as write, read or none, turning seconds into
 * days/hours/minutes, and building password troubleshooting text from templates. main passes each
 * expected/actual pair to check, which prints the result and increments the static pass or fail
 * counter. After all cases, main prints the totals and throws if any case failed.
 */
package weaver.monitor.rule.common.ui.services;

/**
 * 数据库信息页面相关逻辑的自测（无需依赖 servlet/容器）。
 * 直接 main 运行，存在失败用例时抛出 AssertionError。
 * 覆盖：取目录、权限分类、秒→天时分、排查指导文案。
 */
public class DbInfoPagePrivParseSelfCheck {
    /**
     * The counters start at zero and are never reset, so they total every check made in one run.
     */
    private static int pass = 0, fail = 0;

    private static String extractDir(String fullPath) {
        if (fullPath == null || fullPath.trim().isEmpty()) {
            return null;
        }
        // Takes the last separator of either kind, so both Unix and Windows paths work. When idx
        // is 0 ("/file") the path is returned unchanged, the same as when there is no separator.
        int idx = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
        return idx > 0 ? fullPath.substring(0, idx) : fullPath;
    }

    /**
     * Expects upper-cased grant text. Matching is by substring and write privileges are tested
     * first, so "SELECT, INSERT" gives "读写". "CREATE SESSION" also matches CREATE, which is why
     * the Oracle case is read-write.
     */
    private static String classify(String grantsUpper) {
        if (grantsUpper == null || grantsUpper.trim().isEmpty()) {
            return "-";
        }
        String[] writePrivs = {"ALL PRIVILEGES", "INSERT", "UPDATE", "DELETE", "CREATE",
                "DROP", "ALTER", "CREATE ANY", "ALTER ANY", "DROP ANY"};
        for (String wp : writePrivs) {
            if (grantsUpper.contains(wp)) {
                return "读写";
            }
        }
        if (grantsUpper.contains("SELECT")) {
            return "只读";
        }
        return "无权限";
    }

    /**
     * Example: 123456 gives 123456/86400 = 1 day, 37056/3600 = 10 hours, (123456 % 3600)/60 =
     * 1056/60 = 17 minutes. Null or non-numeric input throws inside the try and returns "-".
     */
    private static String formatUptime(String secondsStr) {
        try {
            String s = secondsStr.trim();
            int dot = s.indexOf('.');
            // The fractional part is cut off, not rounded, so "123456.9" formats the same as
            // "123456".
            if (dot >= 0) {
                s = s.substring(0, dot);
            }
            long seconds = Long.parseLong(s);
            long days = seconds / 86400;
            long hours = (seconds % 86400) / 3600;
            // seconds % 3600 equals what is left after whole days and hours are removed, because
            // 86400 is a multiple of 3600.
            long minutes = (seconds % 3600) / 60;
            return days + "天" + hours + "小时" + minutes + "分钟";
        } catch (Exception e) {
            return "-";
        }
    }

    private static void check(String name, String expected, String actual) {
        // A null expected value passes only when actual is also null; the empty-path case relies
        // on this.
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        if (ok) {
            pass++;
            System.out.println("PASS [" + name + "] => " + actual);
        } else {
            fail++;
            System.out.println("FAIL [" + name + "] 期望[" + expected + "] 实际[" + actual + "]");
        }
    }

    // 排查指导文案模板
    private static final String T_NACOS = "1.登录nacos；2.查看%1$s配置文件的%2$s配置项的值；3.若值为占位符，则查看weaver-env.properties配置文件的%3$s配置项的值。";
    private static final String T_LOCAL = "1.登录对应服务器，查看服务安装目录下 webapps/ROOT/WEB-INF/classes/weaver/config/config-center/%1$s 文件的 %2$s 配置项；2.若值为占位符，再查看同目录下 weaver-env.properties 的 %3$s。";
    /**
     * The placeholders are positional, and %1$s appears twice so the source service name fills
     * both slots.
     */
    private static final String T_LOCAL_IM = "当前为weaver-im服务，配置来源于%1$s。1.登录对应服务器，查看%1$s安装目录下 webapps/ROOT/WEB-INF/classes/weaver/config/config-center/%2$s 文件的 %3$s 配置项；2.若值为占位符，再查看同目录下 weaver-env.properties 的 %4$s。";

    /**
     * When local is false the Nacos template is used, whatever isIm and useSecret are. isCommonDb
     * selects the commondb keys, and dataId then only fills the file slot. Otherwise the env key
     * embeds dataId, e.g. ecology.properties gives
     * env.ecology.properties.spring.datasource.password.
     */
    private static String formatPassGuide(boolean local, boolean isIm, boolean useSecret,
                                          boolean isCommonDb, String dataId) {
        String pwdKey = isCommonDb ? "commondb.spring.datasource.password" : "spring.datasource.password";
        String envKey = isCommonDb ? "env.commondb.spring.datasource.password"
                : "env." + dataId + ".spring.datasource.password";
        if (!local) {
            return String.format(T_NACOS, dataId, pwdKey, envKey);
        }
        if (isIm) {
            // useSecret picks which service name fills both source slots of the IM template.
            String serviceDir = (useSecret) ? "E10服务" : "weaver-im服务";
            return String.format(T_LOCAL_IM, serviceDir, dataId, pwdKey, envKey);
        }
        return String.format(T_LOCAL, dataId, pwdKey, envKey);
    }

    public static void main(String[] args) {
        // --- extractDir ---
        check("oracle数据文件目录", "/u01/oradata/orcl", extractDir("/u01/oradata/orcl/system01.dbf"));
        check("windows路径目录", "D:\\oracle\\data", extractDir("D:\\oracle\\data\\system01.dbf"));
        check("无分隔符原样", "system01.dbf", extractDir("system01.dbf"));
        check("空路径返回null", null, extractDir(""));

        // --- classify ---
        check("mysql写权限", "读写", classify("GRANT ALL PRIVILEGES ON *.* TO 'u'@'%' "));
        check("oracle写权限", "读写", classify("CREATE SESSION CREATE ANY TABLE UPDATE ANY TABLE "));
        check("只读", "只读", classify("SELECT "));
        check("无实权", "无权限", classify("USAGE CONNECT "));
        check("空串", "-", classify(""));

        // --- formatUptime ---
        check("整数秒", "1天10小时17分钟", formatUptime("123456"));
        check("小数秒兼容", "1天10小时17分钟", formatUptime("123456.0"));
        check("非法秒返回-", "-", formatUptime("abc"));

        // --- formatPassGuide ---
        check("微服务走nacos", String.format(T_NACOS, "ecology.properties",
                        "spring.datasource.password", "env.ecology.properties.spring.datasource.password"),
                formatPassGuide(false, false, false, false, "ecology.properties"));
        check("单体普通服务",
                String.format(T_LOCAL, "ecology.properties", "spring.datasource.password",
                        "env.ecology.properties.spring.datasource.password"),
                formatPassGuide(true, false, false, false, "ecology.properties"));
        check("单体im useSecret=true来源E10",
                String.format(T_LOCAL_IM, "E10服务", "weaver-im.properties",
                        "spring.datasource.password", "env.weaver-im.properties.spring.datasource.password"),
                formatPassGuide(true, true, true, false, "weaver-im.properties"));
        check("单体im useSecret=false来源weaver-im",
                String.format(T_LOCAL_IM, "weaver-im服务", "weaver-im.properties",
                        "spring.datasource.password", "env.weaver-im.properties.spring.datasource.password"),
                formatPassGuide(true, true, false, false, "weaver-im.properties"));
        check("微服务公共库",
                String.format(T_NACOS, "weaver.properties",
                        "commondb.spring.datasource.password", "env.commondb.spring.datasource.password"),
                formatPassGuide(false, false, false, true, "weaver.properties"));
        check("单体公共库",
                String.format(T_LOCAL, "weaver.properties",
                        "commondb.spring.datasource.password", "env.commondb.spring.datasource.password"),
                formatPassGuide(true, false, false, true, "weaver.properties"));

        System.out.println("========== 汇总: PASS=" + pass + " FAIL=" + fail + " ==========");
        // Failures are still printed and counted first, so all results are visible before the
        // AssertionError ends the run.
        if (fail > 0) {
            throw new AssertionError("存在失败用例，FAIL=" + fail);
        }
    }
}
