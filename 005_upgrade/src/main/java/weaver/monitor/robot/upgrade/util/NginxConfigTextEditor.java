package weaver.monitor.robot.upgrade.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按文本改写nginx配置：把新配置中的location块写进业务server块（第一个非SSL的server块，没有时取第一个server块）。
 * 同路径的location整块替换，其余追加在该server块末尾，配置的其它部分原样保留。
 */
public class NginxConfigTextEditor {

    public static String upsertLocationsIntoBusinessServer(String config, String newConfig) {
        int[] server = businessServer(config);
        if (server == null) {
            throw new IllegalArgumentException("nginx配置中未找到server块");
        }
        Map<String, String> newLocations = new LinkedHashMap<>();
        for (int[] block : blocks(newConfig, "location", 0, newConfig.length())) {
            newLocations.put(locationPath(newConfig, block), newConfig.substring(block[0], block[2] + 1));
        }
        StringBuilder result = new StringBuilder();
        int last = 0;
        for (int[] block : blocks(config, "location", server[1] + 1, server[2])) {
            String replacement = newLocations.remove(locationPath(config, block));
            if (replacement != null) {
                result.append(config, last, block[0]).append(replacement);
                last = block[2] + 1;
            }
        }
        result.append(config, last, server[2]);
        for (String block : newLocations.values()) {
            result.append("\n    ").append(block).append("\n");
        }
        result.append(config.substring(server[2]));
        return result.toString();
    }

    private static int[] businessServer(String config) {
        List<int[]> servers = blocks(config, "server", 0, config.length());
        for (int[] server : servers) {
            String text = config.substring(server[0], server[2] + 1).toLowerCase();
            if (!text.contains("ssl_certificate") && !Pattern.compile("listen[^;]*(ssl|\\b443\\b)").matcher(text).find()) {
                return server;
            }
        }
        return servers.isEmpty() ? null : servers.get(0);
    }

    /**
     * location后到{之间的路径（含修饰符），去掉末尾的/
     */
    private static String locationPath(String text, int[] block) {
        String path = text.substring(block[0] + "location".length(), block[1]).trim().replaceAll("\\s+", " ");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * [from,to)中同一层的"keyword ... {...}"块，每块为{起点, {的位置, 对应}的位置}；跳过注释、引号和更深层的块
     */
    private static List<int[]> blocks(String text, String keyword, int from, int to) {
        List<int[]> rs = new ArrayList<>();
        Matcher matcher = Pattern.compile("(?<![\\w-])" + keyword + "\\b[^{;]*\\{").matcher(text);
        matcher.useTransparentBounds(true);
        int i = from;
        while (i < to) {
            char c = text.charAt(i);
            if (c == '#' || c == '"' || c == '\'') {
                i = skip(text, i);
                continue;
            }
            if (c == '{') {
                int close = closingBrace(text, i);
                i = close < 0 ? to : close + 1;
                continue;
            }
            matcher.region(i, to);
            if (matcher.lookingAt()) {
                int open = matcher.end() - 1;
                int close = closingBrace(text, open);
                if (close < 0) {
                    break;
                }
                rs.add(new int[]{i, open, close});
                i = close + 1;
                continue;
            }
            i++;
        }
        return rs;
    }

    private static int closingBrace(String text, int open) {
        int depth = 0;
        int i = open;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '#' || c == '"' || c == '\'') {
                i = skip(text, i);
                continue;
            }
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * 注释跳到行尾，引号跳到配对的引号之后
     */
    private static int skip(String text, int i) {
        char c = text.charAt(i);
        int end = c == '#' ? text.indexOf('\n', i) : text.indexOf(c, i + 1);
        return end < 0 ? text.length() : end + 1;
    }
}
