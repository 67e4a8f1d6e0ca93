/*
 * Scans one directory, without recursing, for rotated compressed log files named
 * prefix-yyyy-MM-dd-seq.log.gz or .out.gz, and counts them by date, by prefix, or by both. Every
 * counting and listing method sends each regular file's name through extractInfoFromFilename. That
 * method's regex splits the name into prefix and date, and any name that does not match completely
 * is skipped. Each directory method repeats the same guard: a missing path or a non-directory
 * returns an empty result, and a null listing returns early. The only shared state is the compiled
 * pattern, so the methods are independent and can be called in any order. main only parses fixed
 * names and prints a hand-built map; it does not read the disk.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志文件统计分析工具类
 * 支持多种文件名前缀，如 sys-err, sys-http, error, app 等
 */
public class LogFileCounterUtils {
    
    // 匹配文件名的模式：支持各种前缀，格式：{prefix}-{yyyy-MM-dd}-{序号}.log.gz 或 {prefix}-{yyyy-MM-dd}-{序号}.out.gz
    private static final Pattern FILENAME_PATTERN = Pattern.compile("([a-zA-Z0-9-]+)-(\\d{4}-\\d{2}-\\d{2})-\\d+\\.(?:log|out)\\.gz");
    
    /**
     * 将字符串重复指定次数后拼接返回
     */
    private static String repeatString(String str, int count) {
        // Returns an empty string when count is zero or negative, because the loop body never
        // runs.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }
    
    /**
     * 从文件名中解析前缀和日期
     * 
     * @param filename 完整的文件名
     * @return 包含前缀和日期的数组，格式：[前缀, 日期]，如果解析失败返回null
     */
    public static String[] extractInfoFromFilename(String filename) {
        // The filename must be non-null. matches() requires the whole name to fit the pattern. The
        // prefix group is greedy and allows '-' and digits, so it backtracks to the last position
        // where "-yyyy-MM-dd-digits." can follow. For example, "sys-err-yyyy-MM-dd-1.log.gz" gives
        // prefix "sys-err". A name without the .gz suffix, or with a .txt extension, returns null.
        Matcher matcher = FILENAME_PATTERN.matcher(filename);
        if (matcher.matches()) {
            String prefix = matcher.group(1);
            String date = matcher.group(2);
            return new String[]{prefix, date};
        }
        return null;
    }
    
    /**
     * 从文件名中提取日期
     * 
     * @param filename 完整的文件名
     * @return 提取出的日期，如果解析失败返回null
     */
    public static String extractDateFromFilename(String filename) {
        // The date and prefix helpers both run the full match, so for any name they are either
        // both null or both non-null. A caller that needs both fields runs the regex twice.
        String[] info = extractInfoFromFilename(filename);
        return info != null ? info[1] : null;
    }
    
    /**
     * 从文件名中提取前缀
     * 
     * @param filename 完整的文件名
     * @return 提取出的前缀，如果解析失败返回null
     */
    public static String extractPrefixFromFilename(String filename) {
        String[] info = extractInfoFromFilename(filename);
        return info != null ? info[0] : null;
    }
    
    /**
     * 按日期和前缀一起统计指定目录下的文件
     * 
     * @param directoryPath 要统计的目录路径
     * @return Map<String(日期), Map<String(前缀), Integer(文件数量)>>
     */
    public static Map<String, Map<String, Integer>> countFilesByDateAndPrefix(String directoryPath) {
        // The outer key is the date and the inner key is the prefix. Both levels are HashMaps, so
        // iteration order is unspecified; the printing method below sorts before printing.
        Map<String, Map<String, Integer>> datePrefixCountMap = new HashMap<String, Map<String, Integer>>();
        File directory = new File(directoryPath);
        
        // An invalid path yields an empty map rather than an exception. Callers cannot tell that
        // case apart from a directory that has no matching files.
        if (!directory.exists() || !directory.isDirectory()) {
            System.err.println("目录不存在或不是一个有效的目录: " + directoryPath);
            return datePrefixCountMap;
        }
        
        File[] files = directory.listFiles();
        // The directory check has already passed at this point, so null here means the listing
        // itself failed. An empty directory gives a zero-length array and simply falls through to
        // an empty result.
        if (files == null) {
            System.out.println("目录为空或无法读取: " + directoryPath);
            return datePrefixCountMap;
        }
        
        System.out.println("开始按日期和前缀统计目录: " + directoryPath);
        System.out.println("找到 " + files.length + " 个文件");
        System.out.println(repeatString("=", 80));
        
        int matchedCount = 0;
        for (File file : files) {
            // Subdirectories are skipped, not searched, so only files directly inside the
            // directory are counted.
            if (file.isFile()) {
                String filename = file.getName();
                String date = extractDateFromFilename(filename);
                String prefix = extractPrefixFromFilename(filename);
                
                if (date != null && prefix != null) {
                    // 获取该日期的前缀计数Map
                    Map<String, Integer> prefixCountMap = datePrefixCountMap.get(date);
                    // The inner map for a date is created only when the first matching file for
                    // that date appears, so no date ever maps to an empty inner map.
                    if (prefixCountMap == null) {
                        prefixCountMap = new HashMap<String, Integer>();
                        datePrefixCountMap.put(date, prefixCountMap);
                    }
                    
                    // 更新该前缀的计数
                    prefixCountMap.put(prefix, prefixCountMap.getOrDefault(prefix, 0) + 1);
                    matchedCount++;
                }
            }
        }
        
        System.out.println("统计完成: " + matchedCount + " 个文件匹配模式");
        
        return datePrefixCountMap;
    }
    
    /**
     * 按日期和前缀统计并格式化输出
     * 
     * @param directoryPath 要统计的目录路径
     */
    public static void printDateAndPrefixStatistics(String directoryPath) {
        // The counting call prints its own progress lines before any of the output below.
        Map<String, Map<String, Integer>> statistics = countFilesByDateAndPrefix(directoryPath);
        
        // This also covers an invalid or unreadable directory, because those cases return an empty
        // map.
        if (statistics.isEmpty()) {
            System.out.println("没有找到匹配的文件。");
            return;
        }
        
        System.out.println("\n按日期和前缀的详细统计结果:");
        System.out.println(repeatString("=", 80));
        
        int totalFiles = 0;
        int totalDates = statistics.size();
        
        // 获取所有日期并按升序排列
        statistics.keySet().stream()
            .sorted()
            .forEach(date -> {
                Map<String, Integer> prefixCounts = statistics.get(date);
                int dateTotal = prefixCounts.values().stream().mapToInt(Integer::intValue).sum();
                
                System.out.println("日期: " + date + " (总计: " + dateTotal + " 个文件)");
                System.out.println(repeatString("-", 60));
                
                // 按前缀排序并输出
                prefixCounts.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> System.out.printf("  %-15s: %2d 个文件\n", 
                        entry.getKey(), entry.getValue()));
                
                System.out.println();
            });
        
        // 计算总文件数
        totalFiles = statistics.values().stream()
            .flatMap(map -> map.values().stream())
            .mapToInt(Integer::intValue)
            .sum();
        
        System.out.println(repeatString("=", 80));
        System.out.println("汇总统计:");
        System.out.println("  总日期数: " + totalDates);
        System.out.println("  总文件数: " + totalFiles);
    }
    
    /**
     * 按日期统计指定目录下的文件
     * 
     * @param directoryPath 要统计的目录路径
     * @return Map<String, Integer> 其中key是日期，value是该日期对应的文件数量
     */
    public static Map<String, Integer> countFilesByDate(String directoryPath) {
        // Prefixes are merged here: every matching file adds to its date's count, whatever its
        // prefix is.
        Map<String, Integer> dateCountMap = new HashMap<String, Integer>();
        File directory = new File(directoryPath);
        
        if (!directory.exists() || !directory.isDirectory()) {
            System.err.println("目录不存在或不是一个有效的目录: " + directoryPath);
            return dateCountMap;
        }
        
        File[] files = directory.listFiles();
        if (files == null) {
            System.out.println("目录为空或无法读取: " + directoryPath);
            return dateCountMap;
        }
        
        int matchedCount = 0;
        for (File file : files) {
            if (file.isFile()) {
                String filename = file.getName();
                String date = extractDateFromFilename(filename);
                String prefix = extractPrefixFromFilename(filename);
                
                if (date != null && prefix != null) {
                    // 更新该日期的计数
                    dateCountMap.put(date, dateCountMap.getOrDefault(date, 0) + 1);
                    matchedCount++;
                }
            }
        }
        
        return dateCountMap;
    }
    
    /**
     * 按前缀统计指定目录下的文件
     * 
     * @param directoryPath 要统计的目录路径
     * @return Map<String, Integer> 其中key是前缀，value是该前缀对应的文件数量
     */
    public static Map<String, Integer> countFilesByPrefix(String directoryPath) {
        // A non-null prefix means the whole pattern matched, so the date part is checked here as
        // well, even though only the prefix is counted.
        Map<String, Integer> prefixCountMap = new HashMap<String, Integer>();
        File directory = new File(directoryPath);
        
        if (!directory.exists() || !directory.isDirectory()) {
            System.err.println("目录不存在或不是一个有效的目录: " + directoryPath);
            return prefixCountMap;
        }
        
        File[] files = directory.listFiles();
        // Unlike the other methods, this one returns the empty map without printing anything when
        // the listing fails.
        if (files == null) {
            return prefixCountMap;
        }
        
        for (File file : files) {
            if (file.isFile()) {
                String filename = file.getName();
                String prefix = extractPrefixFromFilename(filename);
                
                if (prefix != null) {
                    // 更新该前缀的计数
                    prefixCountMap.put(prefix, prefixCountMap.getOrDefault(prefix, 0) + 1);
                }
            }
        }
        
        return prefixCountMap;
    }
    
    /**
     * 统计指定目录下特定前缀和特定日期的文件
     * 
     * @param directoryPath 要统计的目录路径
     * @param prefix 目标文件前缀（如"sys-err", "err", "sys"等），为null时不限前缀
     * @param targetDate 目标日期（格式为 yyyy-MM-dd），为null时不限日期
     * @return 找到的匹配文件数量
     */
    public static int countFiles(String directoryPath, String prefix, String targetDate) {
        File directory = new File(directoryPath);
        
        if (!directory.exists() || !directory.isDirectory()) {
            System.err.println("目录不存在或不是一个有效的目录: " + directoryPath);
            return 0;
        }
        
        File[] files = directory.listFiles();
        if (files == null) {
            return 0;
        }
        
        int count = 0;
        for (File file : files) {
            if (file.isFile()) {
                String filename = file.getName();
                String filePrefix = extractPrefixFromFilename(filename);
                String fileDate = extractDateFromFilename(filename);
                
                // 检查前缀和日期是否都匹配
                boolean prefixMatch = (prefix == null || (filePrefix != null && filePrefix.equals(prefix)));
                boolean dateMatch = (targetDate == null || (fileDate != null && fileDate.equals(targetDate)));
                
                // The non-null checks keep non-matching names out even when both filters are null.
                // For example, "application.log" gets prefixMatch and dateMatch both true, but it
                // is still not counted because it has no prefix.
                if (filePrefix != null && fileDate != null && prefixMatch && dateMatch) {
                    count++;
                }
            }
        }
        
        return count;
    }
    
    /**
     * 列出指定目录下所有文件，并标出能解析到前缀和日期的文件
     * 
     * @param directoryPath 要查看的目录路径
     */
    public static void listAllMatchingFiles(String directoryPath) {
        File directory = new File(directoryPath);
        
        if (!directory.exists() || !directory.isDirectory()) {
            System.err.println("目录不存在或不是一个有效的目录: " + directoryPath);
            return;
        }
        
        File[] files = directory.listFiles();
        if (files == null) {
            System.out.println("目录为空或无法读取: " + directoryPath);
            return;
        }
        
        System.out.println("目录 " + directoryPath + " 下的匹配文件:");
        System.out.println(repeatString("-", 80));
        
        int matchingCount = 0;
        int nonMatchingCount = 0;
        
        // Only regular files get a ✓ or ✗ line. Subdirectories are silently skipped.
        for (File file : files) {
            if (file.isFile()) {
                String filename = file.getName();
                String[] info = extractInfoFromFilename(filename);
                
                if (info != null) {
                    matchingCount++;
                    System.out.println("✓ 匹配: " + filename + " | 前缀: " + info[0] + " | 日期: " + info[1]);
                } else {
                    nonMatchingCount++;
                    System.out.println("  ✗ 不匹配: " + filename);
                }
            }
        }
        
        System.out.println(repeatString("-", 80));
        System.out.println("统计结果:");
        System.out.println("  匹配的文件数量: " + matchingCount);
        System.out.println("  不匹配的文件数量: " + nonMatchingCount);
        // This total is files.length, which includes subdirectories, so it can be larger than the
        // matching and non-matching counts added together.
        System.out.println("  文件总数: " + files.length);
    }
    
    public static void main(String[] args) {
        System.out.println("=== 日志文件统计分析工具（支持多种前缀） ===" );
        System.out.println();
        
        // 演示文件名解析
        System.out.println("=== 文件名解析演示 ===");
        // The first twelve names fit the pattern. The last three show the rejected cases: no .gz
        // suffix, a .txt extension, and no date segment at all.
        String[] testFilenames = {
            "sys-err-2026-04-17-1.log.gz",
            "sys-err-2026-04-17-2.log.gz",
            "sys-http-2026-04-17-1.log.gz",
            "sys-app-2026-04-17-1.log.gz",
            "sys-err-2026-04-18-1.log.gz",
            "sys-http-2026-04-18-1.log.gz",
            "sys-http-2026-04-18-2.log.gz",
            "sys-app-2026-04-19-1.log.gz",
            "sys-db-2026-04-19-1.log.gz",
            "sys-db-2026-04-19-2.log.gz",
            "sys-err-2026-04-20-1.log.gz",
            "sys-app-2026-04-20-1.log.gz",
            "error-2026-04-17-1.log",      // 无gz的情况
            "sys-err-2026-04-17.txt",      // 非.log/.out文件
            "application.log"              // 不匹配模式的文件
        };
        
        System.out.println("测试文件名解析:");
        for (String filename : testFilenames) {
            String[] info = extractInfoFromFilename(filename);
            if (info != null) {
                System.out.println("  " + filename + " -> 前缀: " + info[0] + ", 日期: " + info[1]);
            } else {
                System.out.println("  " + filename + " -> 格式不匹配");
            }
        }
        System.out.println();
        
        // 模拟数据演示
        System.out.println("=== 按日期和前缀一起统计演示 ===");
        
        // 模拟的多层级统计结果
        Map<String, Map<String, Integer>> datePrefixStats = new HashMap<String, Map<String, Integer>>();
        
        // 2026-04-17 的统计
        Map<String, Integer> day1 = new HashMap<String, Integer>();
        day1.put("sys-err", 2);      // sys-err-2026-04-17-1.log.gz, sys-err-2026-04-17-2.log.gz
        day1.put("sys-http", 1);     // sys-http-2026-04-17-1.log.gz
        day1.put("sys-app", 1);      // sys-app-2026-04-17-1.log.gz
        datePrefixStats.put("2026-04-17", day1);
        
        // 2026-04-18 的统计
        Map<String, Integer> day2 = new HashMap<String, Integer>();
        day2.put("sys-err", 1);      // sys-err-2026-04-18-1.log.gz
        day2.put("sys-http", 2);     // sys-http-2026-04-18-1.log.gz, sys-http-2026-04-18-2.log.gz
        datePrefixStats.put("2026-04-18", day2);
        
        // 2026-04-19 的统计
        Map<String, Integer> day3 = new HashMap<String, Integer>();
        day3.put("sys-app", 1);      // sys-app-2026-04-19-1.log.gz
        day3.put("sys-db", 2);       // sys-db-2026-04-19-1.log.gz, sys-db-2026-04-19-2.log.gz
        datePrefixStats.put("2026-04-19", day3);
        
        // 2026-04-20 的统计
        Map<String, Integer> day4 = new HashMap<String, Integer>();
        day4.put("sys-err", 1);      // sys-err-2026-04-20-1.log.gz
        day4.put("sys-app", 1);      // sys-app-2026-04-20-1.log.gz
        datePrefixStats.put("2026-04-20", day4);
        
        System.out.println("模拟的按日期和前缀统计结果:");
        System.out.println(repeatString("=", 60));
        
        int totalFiles = 0;
        // This loop iterates the HashMaps directly, so the order of dates and prefixes in this
        // printout is unspecified, unlike printDateAndPrefixStatistics, which sorts both.
        for (Map.Entry<String, Map<String, Integer>> dateEntry : datePrefixStats.entrySet()) {
            String date = dateEntry.getKey();
            Map<String, Integer> prefixCounts = dateEntry.getValue();
            
            int dateTotal = prefixCounts.values().stream().mapToInt(Integer::intValue).sum();
            totalFiles += dateTotal;
            
            System.out.println("日期: " + date + " (总计: " + dateTotal + " 个文件)");
            for (Map.Entry<String, Integer> prefixEntry : prefixCounts.entrySet()) {
                System.out.println("  " + prefixEntry.getKey() + ": " + prefixEntry.getValue() + " 个文件");
            }
            System.out.println();
        }
        
        System.out.println(repeatString("=", 60));
        System.out.println("总文件数: " + totalFiles);
        
        System.out.println();
        System.out.println("=== 使用示例 ===");
        System.out.println("1. 按日期和前缀一起统计:");
        System.out.println("   Map<String, Map<String, Integer>> stats = LogFileCounter.countFilesByDateAndPrefix(\".\");");
        System.out.println();
        System.out.println("2. 按日期和前缀统计并格式化输出:");
        System.out.println("   LogFileCounter.printDateAndPrefixStatistics(\".\");");
        System.out.println();
        System.out.println("3. 列出当前目录下所有匹配文件:");
        System.out.println("   LogFileCounter.listAllMatchingFiles(\".\");");
        System.out.println();
        System.out.println("4. 统计特定日期和前缀的文件:");
        System.out.println("   int count = LogFileCounter.countFiles(\".\", \"sys-err\", \"2026-04-17\");");
    }
}
