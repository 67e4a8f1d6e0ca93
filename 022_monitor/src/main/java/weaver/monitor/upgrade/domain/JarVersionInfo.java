package weaver.monitor.upgrade.domain;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * A jar file by its parts: "weaver-common-1.2.3.jar" is the jar weaver-common in version 1.2.3
 * (the version begins at the first "-" followed by a digit; none for a jar without one).
 */
@Data
public class JarVersionInfo {
    private static final Pattern NAME = Pattern.compile("^(.+?)(?:-(\\d.*))?\\.jar$");

    private String jarName;
    private String jar;
    private String originalVersion;

    public static JarVersionInfo of(String jarName) {
        JarVersionInfo info = new JarVersionInfo();
        info.setJarName(jarName);
        Matcher m = NAME.matcher(jarName);
        if (m.matches()) {
            info.setJar(m.group(1));
            info.setOriginalVersion(m.group(2) == null ? "" : m.group(2));
        } else {
            info.setJar(jarName);
            info.setOriginalVersion("");
        }
        return info;
    }
}
