package weaver.monitor.rule.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * A cluster as a rule part ships it, rules/rule-tiny/{rule.properties, rule-tiny.jar}, with one
 * examine rule built on rule-base's template that hands out rule-base's bus rule.
 */
final class TinyCluster {

    static final String RULE = "weaver.monitor.rule.tiny.TinyRule";

    private static final String SOURCE = "package weaver.monitor.rule.tiny;\n"
            + "public class TinyRule extends weaver.monitor.rule.template.ExamineExecutableTemplate {\n"
            + "  public String getName() { return \"tiny\"; }\n"
            + "  public String getDesc() { return \"tiny\"; }\n"
            + "  public weaver.monitor.common.ExamineType getExamineType() { return weaver.monitor.common.ExamineType.服务器; }\n"
            + "  public weaver.monitor.rule.ExamineResult examine(java.util.Map<String, Object> data) {\n"
            + "    weaver.monitor.rule.ExamineResult result = new weaver.monitor.rule.ExamineResult();\n"
            + "    result.setData(weaver.monitor.rule.common.bus.complexOpe.ServerAction.getInstance());\n"
            + "    return result;\n"
            + "  }\n"
            + "  public weaver.monitor.rule.RepairResult repair(java.util.Map<String, Object> data) { return null; }\n"
            + "  public weaver.monitor.rule.RepairResult rollback(java.util.Map<String, Object> data) { return null; }\n"
            + "}\n";

    private static boolean built;

    private TinyCluster() {
    }

    /**
     * Builds the cluster into rules/ of the laid-out home once (the monitor moves loaded clusters
     * out of rules/): called from the ITs' static blocks, before the monitor they share starts.
     */
    static synchronized void build(Path rules) {
        if (built) {
            return;
        }
        built = true;
        try {
            layOut(rules);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void layOut(Path rules) throws Exception {
        Path stage = Files.createTempDirectory(rules.getParent(), "tiny-build");
        Path src = Files.createDirectories(stage.resolve("src")).resolve("TinyRule.java");
        Files.writeString(src, SOURCE);
        Path classes = Files.createDirectories(stage.resolve("classes"));
        File[] ruleBaseJars = rules.resolve("rule-base").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        String cp = System.getProperty("java.class.path") + File.pathSeparator + ruleBaseJars[0];
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-encoding", "UTF-8", "-d", classes.toString(), "-cp", cp, src.toString()));
        Path dir = Files.createDirectories(rules.resolve("rule-tiny"));
        Files.writeString(dir.resolve("rule.properties"), "id=rule-tiny\nversion=1.0\n");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir.resolve("rule-tiny.jar").toFile()));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file));
                jar.closeEntry();
            }
        }
    }
}
