package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Carries an upgrade's jar changes into the pom of the secondary-development project: the jars the
 * upgrade deleted leave its dependencies, the jars it added join them, with the coordinates the
 * product's parent pom (weaver-parent-pom.xml) manages. The added jars go out as deploy commands
 * (deploy.sh beside the pom, for the pipeline) or as a Maven repository zip.
 */
public class JarToPomUpdater {

    public enum JarOutputType {
        DEPLOY_COMMAND,
        MAVEN_REPOSITORY_ZIP
    }

    public static String getMavenRepositoryZipPath() {
        return ConfigPath.GIT_PUSH + "maven-repository.zip";
    }

    /**
     * delJarLines and addFileLines hold jar files (names or paths); lines that are no jar are left out.
     */
    public static void parsePomFile(String gitPomPath, String parentPomPath, List<String> delJarLines, List<String> addFileLines,
                                    JarOutputType jarOutputType) {
        try {
            Map<String, String[]> managed = managedJars(parse(parentPomPath));
            Document pom = parse(gitPomPath);
            Element project = pom.getDocumentElement();
            Element dependencies = child(project, "dependencies");
            if (dependencies == null) {
                dependencies = (Element) project.appendChild(pom.createElement("dependencies"));
            }
            Map<String, Element> present = new HashMap<>();
            NodeList nodes = dependencies.getElementsByTagName("dependency");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element dependency = (Element) nodes.item(i);
                String artifactId = text(dependency, "artifactId");
                String version = text(dependency, "version");
                for (Map.Entry<String, String[]> jar : managed.entrySet()) {
                    if (jar.getValue()[1].equals(artifactId) && (version.isEmpty() || version.equals(jar.getValue()[2]))) {
                        present.put(jar.getKey(), dependency);
                    }
                }
                present.put(artifactId + "-" + version + ".jar", dependency);
            }
            for (String jar : jarNames(delJarLines)) {
                Element dependency = present.remove(jar);
                if (dependency != null && dependency.getParentNode() != null) {
                    dependencies.removeChild(dependency);
                }
            }
            List<String[]> added = new ArrayList<>();
            for (String line : addFileLines) {
                String jar = jarName(line);
                String[] coordinates = jar == null ? null : managed.get(jar);
                if (coordinates == null) {
                    LoggerUtil.writeInfoLog("JarToPomUpdater: 父pom未管理的jar，跳过: " + line);
                    continue;
                }
                added.add(new String[]{coordinates[0], coordinates[1], coordinates[2], line.trim()});
                if (!present.containsKey(jar)) {
                    Element dependency = (Element) dependencies.appendChild(pom.createElement("dependency"));
                    for (String[] field : new String[][]{{"groupId", coordinates[0]}, {"artifactId", coordinates[1]}, {"version", coordinates[2]}}) {
                        dependency.appendChild(pom.createElement(field[0])).setTextContent(field[1]);
                    }
                    present.put(jar, dependency);
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(pom), new StreamResult(new File(gitPomPath)));
            if (jarOutputType == JarOutputType.DEPLOY_COMMAND) {
                writeDeployCommands(new File(new File(gitPomPath).getParentFile(), "deploy.sh"), added);
            } else {
                writeRepositoryZip(new File(getMavenRepositoryZipPath()), added);
            }
        } catch (Exception e) {
            throw new IllegalStateException("更新pom失败: " + e.getMessage(), e);
        }
    }

    /**
     * The jar file name of each line that names a jar.
     */
    private static List<String> jarNames(List<String> lines) {
        List<String> names = new ArrayList<>();
        for (String line : lines) {
            String jar = jarName(line);
            if (jar != null) {
                names.add(jar);
            }
        }
        return names;
    }

    private static String jarName(String line) {
        String name = new File(line.trim().replace('\\', '/')).getName();
        return name.endsWith(".jar") ? name : null;
    }

    /**
     * artifactId-version.jar -> {groupId, artifactId, version} of the parent's dependencyManagement,
     * ${...} versions read from its properties.
     */
    private static Map<String, String[]> managedJars(Document parent) {
        Map<String, String> properties = new HashMap<>();
        Element props = child(parent.getDocumentElement(), "properties");
        if (props != null) {
            for (Node node = props.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    properties.put(node.getNodeName(), node.getTextContent().trim());
                }
            }
        }
        Map<String, String[]> jars = new HashMap<>();
        Element management = child(parent.getDocumentElement(), "dependencyManagement");
        if (management == null) {
            return jars;
        }
        NodeList nodes = management.getElementsByTagName("dependency");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element dependency = (Element) nodes.item(i);
            String version = text(dependency, "version");
            if (version.startsWith("${") && version.endsWith("}")) {
                version = properties.getOrDefault(version.substring(2, version.length() - 1), version);
            }
            String artifactId = text(dependency, "artifactId");
            jars.put(artifactId + "-" + version + ".jar", new String[]{text(dependency, "groupId"), artifactId, version});
        }
        return jars;
    }

    private static void writeDeployCommands(File script, List<String[]> jars) throws Exception {
        StringBuilder commands = new StringBuilder("#!/bin/sh\n");
        for (String[] jar : jars) {
            commands.append("mvn deploy:deploy-file -DgroupId=").append(jar[0]).append(" -DartifactId=").append(jar[1])
                    .append(" -Dversion=").append(jar[2]).append(" -Dpackaging=jar -Dfile=").append(shellQuote(jar[3]))
                    .append(" -Durl=${MAVEN_REPOSITORY_URL} -DrepositoryId=${MAVEN_REPOSITORY_ID}\n");
        }
        Files.write(script.toPath(), commands.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * The added jars that are files here, in the Maven repository layout
     * (group/path/artifactId/version/artifactId-version.jar).
     */
    private static void writeRepositoryZip(File zip, List<String[]> jars) throws Exception {
        zip.getAbsoluteFile().getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String[] jar : jars) {
                File file = new File(jar[3]);
                if (!file.isFile()) {
                    LoggerUtil.writeInfoLog("JarToPomUpdater: jar文件不存在，未放入仓库: " + jar[3]);
                    continue;
                }
                out.putNextEntry(new ZipEntry(jar[0].replace('.', '/') + "/" + jar[1] + "/" + jar[2] + "/" + jar[1] + "-" + jar[2] + ".jar"));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }

    private static Document parse(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element element, String name) {
        Element child = child(element, name);
        return child == null ? "" : child.getTextContent().trim();
    }
}
