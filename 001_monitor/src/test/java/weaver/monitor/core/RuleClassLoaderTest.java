package weaver.monitor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleClassLoaderTest {

    @TempDir
    Path tmp;

    /**
     * Compiles one Supplier class and puts it, with a text resource, into dir/name.
     */
    private File buildJar(File dir, String name, String className, String value) throws Exception {
        Path src = tmp.resolve("src-" + name);
        Path classes = tmp.resolve("classes-" + name);
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        String pkg = className.substring(0, className.lastIndexOf('.'));
        Path javaFile = src.resolve(simpleName + ".java");
        Files.createDirectories(src);
        Files.createDirectories(classes);
        Files.write(javaFile, ("package " + pkg + ";\npublic class " + simpleName
                + " implements java.util.function.Supplier<String> { public String get() { return \"" + value + "\"; } }\n")
                .getBytes(StandardCharsets.UTF_8));
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, compiler.run(null, null, null, "-d", classes.toString(), javaFile.toString()));

        dir.mkdirs();
        File jar = new File(dir, name);
        String entryName = className.replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entryName));
            out.write(Files.readAllBytes(classes.resolve(entryName)));
            out.closeEntry();
            out.putNextEntry(new JarEntry("rule-info.txt"));
            out.write(value.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return jar;
    }

    @SuppressWarnings("unchecked")
    private static String call(Class<?> clazz) throws Exception {
        return ((Supplier<String>) clazz.getDeclaredConstructor().newInstance()).get();
    }

    @Test
    void definesClassFromJarInDirectoryAndServesItsResources() throws Exception {
        File ruleDir = tmp.resolve("rule-demo").toFile();
        buildJar(ruleDir, "demo.jar", "weaver.monitor.rule.demo.Hello", "hello from jar");

        RuleClassLoader loader = new RuleClassLoader(getClass().getClassLoader(), null, new String[]{ruleDir.getAbsolutePath()});
        Class<?> clazz = loader.loadClass("weaver.monitor.rule.demo.Hello");

        assertSame(loader, clazz.getClassLoader());
        assertEquals("hello from jar", call(clazz));
        // loaded once, then served from the loader's cache
        assertSame(clazz, loader.loadClass("weaver.monitor.rule.demo.Hello"));
        // classes the parent knows come from the parent
        assertSame(String.class, loader.loadClass("java.lang.String"));

        URL resource = loader.getResource("rule-info.txt");
        assertNotNull(resource);
        try (InputStream in = resource.openStream()) {
            assertEquals("hello from jar", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void findsClassesOfDependenciesAndOfJarsAddedLater() throws Exception {
        File baseDir = tmp.resolve("rule-base").toFile();
        buildJar(baseDir, "base.jar", "weaver.monitor.rule.base.Base", "from base");
        RuleClassLoader base = new RuleClassLoader(getClass().getClassLoader(), null, new String[]{baseDir.getAbsolutePath()});

        File ruleDir = tmp.resolve("rule-x").toFile();
        File libDir = new File(ruleDir, "lib");
        buildJar(ruleDir, "x.jar", "weaver.monitor.rule.x.X", "from x");
        buildJar(libDir, "lib.jar", "weaver.monitor.rule.x.lib.L", "from lib");
        RuleClassLoader loader = new RuleClassLoader(getClass().getClassLoader(), Collections.singletonList(base),
                new String[]{ruleDir.getAbsolutePath(), libDir.getAbsolutePath()});

        Class<?> fromBase = loader.loadClass("weaver.monitor.rule.base.Base");
        assertSame(base, fromBase.getClassLoader());
        assertEquals("from base", call(fromBase));
        assertEquals("from lib", call(loader.loadClass("weaver.monitor.rule.x.lib.L")));
        assertEquals("from x", call(loader.loadClass("weaver.monitor.rule.x.X")));

        // a jar dropped into the directory later is found once the directory changed
        buildJar(ruleDir, "later.jar", "weaver.monitor.rule.x.Later", "added later");
        assertTrue(ruleDir.setLastModified(ruleDir.lastModified() + 2000));
        assertEquals("added later", call(loader.loadClass("weaver.monitor.rule.x.Later")));
    }

    @Test
    void aClassInTwoJarsIsDefinedOnceAndAClassInNoJarIsNotFound() throws Exception {
        File ruleDir = tmp.resolve("rule-twice").toFile();
        buildJar(ruleDir, "a.jar", "weaver.monitor.rule.twice.Twice", "from a");
        buildJar(ruleDir, "b.jar", "weaver.monitor.rule.twice.Twice", "from b");

        RuleClassLoader loader = new RuleClassLoader(getClass().getClassLoader(), null, new String[]{ruleDir.getAbsolutePath()});
        assertSame(loader, loader.loadClass("weaver.monitor.rule.twice.Twice").getClassLoader());
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("weaver.monitor.rule.twice.Missing"));
    }
}
