/*
 * Works out which library jars supply the classes that one target jar uses from outside itself.
 * analyzeJar first records every class packed in the target jar, then indexes each lib directory
 * (and, in container mode, a shared lib directory) into static class-to-jar maps. It then walks
 * the target jar's bytecode with ASM, collecting every referenced class that is neither internal
 * nor JDK, plus the methods invoked on such classes. Finally it groups those classes and
 * signatures by the names of the jars that hold them. Each method call is attributed to the class
 * that actually declares the method: class headers are read lazily from the indexed jars (or
 * through reflection for JDK classes), and the results are cached in static maps shared by all
 * instances, while internalClasses belongs to each instance.
 */
package weaver.monitor.rule.common.ui.services.secondev.secDep;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;

/**
 * 类描述：  分析类相关信息，层次关系、方法等.
 */
public class JarDepencyAnalyzerWithLazy {

    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    // ==================== 缓存层 ====================
    // classToJar: 全量加载，O(1)查表
    public static final Map<String, String> classToJar = new ConcurrentHashMap<String, String>();
    /**
     * classToJars lists every indexed jar path that holds each dotted class name, in jar-name
     * order and without repeats; classToJar above keeps only the first of those paths, because
     * initClassesInLib uses putIfAbsent.
     */
    public static final Map<String, List<String>> classToJars = new ConcurrentHashMap<String, List<String>>();

    /**
     * Absolute paths of the directories already indexed; initClassesInLib returns early when add
     * reports the path is present, and a fingerprint change clears the whole set so every
     * directory is indexed again.
     */
    private static final Set<String> scannedLibDirs = ConcurrentHashMap.newKeySet();
    /**
     * Last fingerprint seen for each absolute directory path, compared on every initClassesInLib
     * call to detect added, removed or changed jars.
     */
    private static final Map<String, String> libDirFingerprints = new ConcurrentHashMap<String, String>();

    // 按需加载的缓存（不会在初始化时全量加载）
    private static final Map<String, ClassHierarchy> classHierarchyMap = new ConcurrentHashMap<String, ClassHierarchy>();
    /**
     * For a class name, maps each method name+descriptor visible from that class or its ancestors
     * to the first class in ancestor order that declares it; filled only through
     * findDeclaringClass, while classHierarchyMap above holds the parsed class headers it is built
     * from.
     */
    private static final Map<String, Map<String, String>> methodDeclarationMap = new ConcurrentHashMap<String, Map<String, String>>();

    // ==================== 内部类列表缓存（前置初始化） ====================
    private Set<String> internalClasses = ConcurrentHashMap.newKeySet();

    // 当前处理的lib目录路径
    private static String libDirPath = null;

    // ==================== 需要跳过的类路径 ====================
    private static final Set<String> SKIP_CLASS_PATHS = new HashSet<>(Arrays.asList(
            "org.springframework.web.bind.annotation.GetMapping",
            "org.springframework.web.bind.annotation.RestController",
            "org.springframework.beans.factory.annotation.Value",
            "org.apache.dubbo.config.annotation.DubboService",
            "org.springframework.cloud.context.config.annotation.RefreshScope",
            "org.springframework.stereotype.Service",
            "org.springframework.web.bind.annotation.RequestMapping",
            "org.springframework.web.bind.annotation.RequestParam",
            "org.springframework.stereotype.Component",
            "org.springframework.beans.factory.annotation.Autowired",
            "org.springframework.http.MediaType",
            "com.baomidou.mybatisplus.annotation.TableName",
            "io.swagger.annotations.Api",
            "io.swagger.annotations.ApiModelProperty",
            "org.slf4j.Logger",
            "org.slf4j.LoggerFactory",
            "org.apache.logging.log4j.Logger",
            "org.springframework.cglib.proxy.MethodInterceptor",
            "org.springframework.cglib.proxy.Enhancer",
            "org.springframework.cglib.proxy.MethodProxy",
            "org.springframework.core.ResolvableType",
            "org.springframework.core.env.Environment",
            "org.springframework.core.env.PropertyResolver",
            "org.springframework.core.env.EnvironmentCapable",
            "org.springframework.web.bind.annotation.PostMapping",
            "org.springframework.context.annotation.Configuration",
            "org.springframework.web.bind.annotation.RequestBody",
            "org.springframework.http.HttpEntity",
            "org.springframework.http.HttpMethod",
            "org.springframework.web.client.RestOperations",
            "org.springframework.web.client.RestTemplate",
            "org.apache.commons.logging.Log",
            "org.springframework.context.ConfigurableApplicationContext",
            "org.springframework.context.annotation.Import",
            "org.springframework.context.ApplicationContext",
            "org.springframework.context.ApplicationContextAware",
            "org.springframework.http.ResponseEntity"
    ));

    /** 类层次结构：包含类的继承关系和方法列表 */
    private static class ClassHierarchy {
        String superName;                  // 父类名称，null表示Object
        Set<String> interfaces = new HashSet<>(); // 实现的接口列表
        /**
         * Entries are name plus descriptor, e.g. "size()I", with constructors and static
         * initializers left out by both loaders.
         */
        Set<String> methods = new HashSet<>();    // 类中定义的方法
        boolean resolved = false;           // 是否已解析

        ClassHierarchy() {
            this.interfaces = new HashSet<>();
            this.methods = new HashSet<>();
        }
    }

    /**
     * 检查类路径是否需要跳过
     * @param classPath 类路径（点分隔的全限定名）
     * @return true表示需要跳过，false表示需要处理
     */
    private static boolean shouldSkipClassPath(String classPath) {
        // Exact match only, so a nested class or a sub-package of a listed name is still reported.
        return SKIP_CLASS_PATHS.contains(classPath);
    }

    /**
     * 初始化：只扫描jar建立class->jar映射（快速，不分析内容）
     * 已扫描过的目录直接跳过；目录内容变化时清空缓存并重建映射
     */
    public static void initClassesInLib(File libDir) {

        // A missing or non-directory path leaves every cache untouched.
        if (libDir == null || !libDir.isDirectory() || !libDir.exists()) {
            return;
        }

        String absDirPath = libDir.getAbsolutePath();
        List<File> jarFiles = new ArrayList<File>();
        // findJarFiles recurses, so jars in nested folders are both indexed and counted in the
        // fingerprint.
        findJarFiles(libDir, jarFiles);

        String fingerprint = buildFingerprint(jarFiles);
        String lastFingerprint = libDirFingerprints.get(absDirPath);
        List<String> otherDirs = new ArrayList<String>();
        // A first-seen directory has no stored fingerprint and never triggers this reset; a
        // changed one clears all maps, for every directory, because entries do not record which
        // directory they came from, and clearing scannedLibDirs lets the add below succeed so this
        // directory is rescanned at once.
        if (lastFingerprint != null && !lastFingerprint.equals(fingerprint)) {
            logger.info(">>>>>lib目录内容发生变化，重建class->jar映射: " + absDirPath);
            classToJar.clear();
            classToJars.clear();
            classHierarchyMap.clear();
            methodDeclarationMap.clear();
            scannedLibDirs.clear();
            otherDirs.addAll(libDirFingerprints.keySet());
            otherDirs.remove(absDirPath);
        }

        // 已处理过，直接返回
        if (!scannedLibDirs.add(absDirPath)) {
            // Reached only when the directory was indexed before and its fingerprint is unchanged,
            // so the stored value is simply rewritten.
            libDirFingerprints.put(absDirPath, fingerprint);
            return;
        }
        // 保存当前目录路径
        libDirPath = absDirPath;
        libDirFingerprints.put(absDirPath, fingerprint);

        // Sorting by file name fixes which jar wins putIfAbsent and the order of classToJars,
        // independent of listFiles order; if a.jar and b.jar both hold com.x.Foo, classToJar gets
        // a.jar's path and classToJars lists a.jar then b.jar.
        jarFiles.sort(Comparator.comparing(File::getName));

        int totalClasses = 0;

        int processedJars = 0;


        // 快速扫描，只建立映射，不分析内容
        for (File jarFile : jarFiles) {
            processedJars++;

            // The jar is closed after its entries are read; a jar that cannot be opened is printed
            // and skipped, keeping any classes recorded from it before the failure.
            try (JarFile jar = new JarFile(jarFile)) {

                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        // An entry "com/x/Foo$Bar.class" becomes "com.x.Foo$Bar", the same dotted
                        // form ASM's getClassName produces and that collectInternalClasses uses,
                        // so later lookups match directly.
                        String className = entry.getName().substring(0, entry.getName().length() - ".class".length()).replace("/", ".");
                        classToJar.putIfAbsent(className, jarFile.getAbsolutePath());
                        List<String> candidates = classToJars.computeIfAbsent(className, k -> new ArrayList<>());
                        // Keeps one jar path from being listed twice, for example when the shared
                        // lib directory sits inside the lib directory and both scans find the same
                        // jar.
                        if (!candidates.contains(jarFile.getAbsolutePath())) {
                            candidates.add(jarFile.getAbsolutePath());
                        }

                        totalClasses++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Directories whose entries were cleared by the reset above are indexed again.
        for (String otherDir : otherDirs) {
            initClassesInLib(new File(otherDir));
        }
    }

    /** 构造指纹用于检测lib目录内容变化。 */
    private static String buildFingerprint(List<File> jarFiles) {
        // Each jar contributes name|length|lastModified, e.g. "a.jar|1024|T"; the parts are sorted
        // and joined with ";", so adding, removing, resizing or touching any jar changes the
        // string while listing order does not.
        List<String> parts = new ArrayList<String>(jarFiles.size());
        for (File jarFile : jarFiles) {
            parts.add(jarFile.getName() + "|" + jarFile.length() + "|" + jarFile.lastModified());
        }
        Collections.sort(parts);
        return String.join(";", parts);
    }

    /**
     * 递归查找目录下的jar包
     *
     * @param dir 查找的目录
     * @param jarFiles 存储找到的jar包
     */
    private static void findJarFiles(File dir, List<File> jarFiles) {
        // Directories that cannot be listed yield null and are skipped; the .jar suffix and the
        // two excluded name prefixes are matched case-insensitively, and excluded jars count
        // neither in the index nor in the fingerprint.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        findJarFiles(file, jarFiles);
                    } else {
                        if (file.getName().toLowerCase().endsWith(".jar")
                                && !file.getName().toLowerCase().startsWith("weaver-") && !file.getName().toLowerCase().startsWith("_secondev-")) {
                            jarFiles.add(file);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断是否是Java标准库类
     * 只过滤 JDK 标准库，第三方 jar 包不过滤
     */
    private static boolean isJavaStandardLibrary(String className) {
        // 基本包前缀，无需循环
        if (className.startsWith("java.")) {
            return true;
        }
        // The check is purely by prefix, with no class loading, so any javax. class shipped inside
        // a lib jar is still treated as JDK and never reported as a dependency.
        if (className.startsWith("javax.")) {
            return true;
        }
        if (className.startsWith("sun.")) {
            return true;
        }

        // com.sun 需要精确匹配 JDK 包
        if (className.startsWith("com.sun.")) {
            // 明确的 JDK com.sun 子包
            String[] jdkComSunPackages = {
                    "com.sun.java.", "com.sun.jmx.", "com.sun.management.", "com.sun.net.httpserver.", "com.sun.nio.",
                    "com.sun.security.", "com.sun.image.", "com.sun.rowset.", "com.sun.org.apache.",
                    "com.sun.source.", "com.sun.tools."
            };
            // Only the listed com.sun subpackages count as JDK; any other com.sun. name, e.g.
            // com.sun.foo.Bar, returns false and is handled as a third-party class.
            for (String pkg : jdkComSunPackages) {
                if (className.startsWith(pkg)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * 主入口：分析jar包依赖关系
     *
     * @param jarPath 要分析的jar包路径
     * @param libPath lib目录路径
     * @return 依赖信息，格式为 Map(jar包名 -> JSONObject(类名 -> 方法签名列表))
     * @throws IOException 读取jar时可能抛出IO异常
     */
    public Map<String, JSONObject> analyzeJar(String jarPath, String libPath, String sharePathLib, boolean isContainer) throws IOException {
        logger.info(">>>>>Starting analyzeJar");

        // Maps each dotted external class name to the name+descriptor signatures called on it;
        // classes that are only referenced map to empty lists.
        Map<String, List<String>> result = new HashMap<>();

        // 步骤1：收集jar包内的所有类（内部类）
        logger.info(">>>>>Step 1: Collecting internal classes...");
        // Must run before step 3, since isExternalClass consults internalClasses while bytecode is
        // visited; the set is never cleared, so one analyzer reused across jars keeps the internal
        // classes of earlier jars.
        collectInternalClasses(jarPath);

        // 步骤2：初始化class->jar映射（只建立索引，不分析内容）
        logger.info(">>>>>Step 2: Initializing lib classes (lazy mode)...");
        File libDir = new File(libPath);
        // The index must exist before step 3 because findDeclaringClass reads classToJar for every
        // external method call.
        initClassesInLib(libDir);

        if (isContainer) {
            File sharePathLibFir = new File(sharePathLib);
            // The shared directory is indexed into the same maps; its jars are appended after the
            // lib jars in classToJars and lose putIfAbsent ties to them in classToJar.
            initClassesInLib(sharePathLibFir);
        }
        // 步骤3：分析jar包中的外部调用
        logger.info(">>>>>Step 3: Analyzing external method calls...");
        analyzeExternalMethodCalls(jarPath, result);

        // 步骤4：从lib中查找依赖
        logger.info(">>>>>Step 4: Finding classes in lib...");
        Map<String, JSONObject> dependencies = findClassesInLib(result);

        return dependencies;
    }

    /**
     * 从lib中查找依赖的类
     *
     * @param classesMap 外部类及方法调用映射
     * @return 依赖jar包映射 Map(jar包名 -> JSONObject(类名 -> 方法列表))
     */
    public static Map<String, JSONObject> findClassesInLib(Map<String, List<String>> classesMap) {
        // Keyed by jar file name rather than path, so same-named jars from different directories
        // merge into one JSONObject.
        Map<String, JSONObject> dependencies = new HashMap<>();
        List<String> notFound = new ArrayList<>();

        // 遍历所有需要查找的类
        for (Map.Entry<String, List<String>> entry : classesMap.entrySet()) {
            String className = entry.getKey();

            // Names listed in SKIP_CLASS_PATHS are dropped even when a jar holds them.
            if (shouldSkipClassPath(className)) { continue; }

            List<String> methodList = entry.getValue();

            List<String> jarPaths = classToJars.get(className);
            if (jarPaths != null && !jarPaths.isEmpty()) {
                // A class found in several jars is reported under each of them, all sharing the
                // same method list object.
                for (String jarPath : jarPaths) {
                    String jarName = new File(jarPath).getName();
                    JSONObject classJson = dependencies.computeIfAbsent(jarName, k -> new JSONObject());
                    // 直接保存方法列表（避免Set的随机输出）
                    classJson.put(className, methodList);
                }
            } else if (!isJavaStandardLibrary(className)) {
                notFound.add(className);
            }
        }

        if (!notFound.isEmpty()) {
        }
        return dependencies;
    }

    /**
     * 收集jar包内的所有类（内部类）
     */
    private void collectInternalClasses(String jarPath) throws IOException {
        try (JarFile jarFile = new JarFile(jarPath)) {
            // 跳过以_devLib开头的jar包
            if (new File(jarFile.getName()).getName().startsWith("_devLib")) {
                return;
            }

            jarFile.stream()
                    .filter(entry -> entry.getName().endsWith(".class"))
                    .forEach(entry -> {
                        String className = entry.getName()
                                .substring(0, entry.getName().length() - ".class".length())
                                .replace("/", ".");
                        // Uses the same dotted conversion as the lib index, e.g.
                        // com/x/Foo$Bar.class becomes com.x.Foo$Bar, so isExternalClass can
                        // compare names taken from bytecode against this set.
                        internalClasses.add(className);
                    });
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 分析jar包中的外部方法调用
     * 只收集类名和方法签名，不立即在lib中查找jar
     */
    private void analyzeExternalMethodCalls(String jarPath, Map<String, List<String>> result) throws IOException {
        // Every class of the jar writes into the one shared result map; a class that fails to read
        // or parse is printed and the remaining classes are still processed.
        try (JarFile jarFile = new JarFile(jarPath)) {
            final int[] processed = {0};
            final int[] lastLog = {0};

            jarFile.stream()
                    .filter(entry -> entry.getName().endsWith(".class"))
                    .forEach(entry -> {
                        try (InputStream is = jarFile.getInputStream(entry)) {
                            byte[] classBytes = readAllBytes(is);
                            // 分析class内容，收集外部调用
                            analyzeClassMethods(classBytes, result);

                            processed[0]++;
                            if (processed[0] - lastLog[0] >= 100) {
                                lastLog[0] = processed[0];
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
        }
    }

    /**
     * 分析class文件的方法，收集外部方法调用
     * 只收集外部方法调用记录，不立即查找jar
     */
    private void analyzeClassMethods(byte[] classBytes, Map<String, List<String>> result) {
        try {
            // Two per-class sets: currentExternalMethods holds "class:name+descriptor" strings and
            // allExternalClasses holds plain class names; neither reaches result until visitEnd,
            // after ASM has visited every member.
            ClassReader cr = new ClassReader(classBytes);
            Set<String> currentExternalMethods = new HashSet<>();
            Set<String> allExternalClasses = new HashSet<>(); // 收集所有外部类引用，包括注解

            cr.accept(new ClassVisitor(Opcodes.ASM7) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // 处理类级别注解
                    checkDescriptorForExternalClasses(descriptor, allExternalClasses);

                    // 递归处理注解值中的类引用
                    return new AnnotationVisitor(Opcodes.ASM7) {
                        @Override
                        public void visit(String name, Object value) {
                            if (value instanceof Type) {
                                String className = ((Type) value).getClassName();
                                if (isExternalClass(className)) {
                                    allExternalClasses.add(className);
                                }
                            }
                        }

                        @Override
                        public void visitEnum(String name, String descriptor, String value) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses);
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String name, String descriptor) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses);
                            return this;
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return this;
                        }
                    };
                }

                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    // 检查父类
                    if (superName != null) {
                        // ASM gives internal names with slashes; converting to dots matches the
                        // form used by internalClasses and the lib index.
                        String superClass = superName.replace("/", ".");
                        if (isExternalClass(superClass)) {
                            allExternalClasses.add(superClass);
                        }
                    }

                    // 检查接口
                    if (interfaces != null) {
                        for (String iface : interfaces) {
                            String interfaceClass = iface.replace("/", ".");
                            if (isExternalClass(interfaceClass)) {
                                allExternalClasses.add(interfaceClass);
                            }
                        }
                    }
                }

                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    // 检查字段类型
                    Type fieldType = Type.getType(descriptor);
                    // Array field types are unwrapped to their element type and primitives are
                    // ignored.
                    checkTypeForExternalClasses(fieldType, allExternalClasses);

                    // 检查泛型签名
                    if (signature != null) {
                        // The generic signature adds type arguments that the erased descriptor
                        // omits, e.g. the element class of a List<org.x.Foo> field.
                        checkSignatureForExternalClasses(signature, allExternalClasses);
                    }

                    return new FieldVisitor(Opcodes.ASM7) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses);
                            // With no delegate visitor, super returns null, so only the annotation
                            // type of a field is recorded, not the values inside it.
                            return super.visitAnnotation(descriptor, visible);
                        }
                    };
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    // 检查方法描述符中的类型
                    Type methodType = Type.getMethodType(descriptor);
                    checkTypeForExternalClasses(methodType.getReturnType(), allExternalClasses);

                    for (Type argType : methodType.getArgumentTypes()) {
                        checkTypeForExternalClasses(argType, allExternalClasses);
                    }

                    // 检查异常声明
                    if (exceptions != null) {
                        for (String exception : exceptions) {
                            String exceptionClass = exception.replace("/", ".");
                            if (isExternalClass(exceptionClass)) {
                                allExternalClasses.add(exceptionClass);
                            }
                        }
                    }

                    // 检查泛型签名
                    if (signature != null) {
                        checkSignatureForExternalClasses(signature, allExternalClasses);
                    }

                    return new MethodVisitor(Opcodes.ASM7) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses);
                            return super.visitAnnotation(descriptor, visible);
                        }

                        @Override
                        public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses);
                            return super.visitParameterAnnotation(parameter, descriptor, visible);
                        }

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String name,
                                                    String descriptor, boolean isInterface) {
                            String ownerClass = owner.replace("/", ".");

                            if (isExternalClass(ownerClass)) {
                                // Example: a call to org.x.Child.foo()V where foo is declared by
                                // org.x.Base from a lib jar resolves to org.x.Base, so
                                // "org.x.Base:foo()V" is recorded; when no declarer is found the
                                // owner name comes back and is recorded instead.
                                String declaringClass = findDeclaringClass(ownerClass, name, descriptor);

                                // 1. 声明类存在且为外部类时，按声明类记录
                                if (declaringClass != null && isExternalClass(declaringClass)) {
                                    allExternalClasses.add(declaringClass);
                                    String methodSignature = name + descriptor;
                                    currentExternalMethods.add(declaringClass + ":" + methodSignature);
                                }
                                // 2. 否则只要声明类不是JDK标准库，按ownerClass记录
                                else if (declaringClass == null || !isJavaStandardLibrary(declaringClass)) {
                                    // 只有当ownerClass不是内部类时才记录
                                    if(isExternalClass(ownerClass)) {
                                        // Reached when the declarer is a class from the target
                                        // jar; the call is then kept under the owner. A JDK
                                        // declarer, e.g. java.util.List for size()I, records
                                        // nothing for this call.
                                        allExternalClasses.add(ownerClass);
                                        String methodSignature = name + descriptor;
                                        currentExternalMethods.add(ownerClass + ":" + methodSignature);
                                    }
                                }
                            }
                        }

                        @Override
                        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                            // 处理字段访问
                            String ownerClass = owner.replace("/", ".");
                            if (isExternalClass(ownerClass)) {
                                // Field access records only the owner class, never the field name.
                                allExternalClasses.add(ownerClass);
                            }
                        }

                        @Override
                        public void visitTypeInsn(int opcode, String type) {
                            // 处理类型指令（new, instanceof, checkcast等）

                            String typeClass = type.replace("/", ".");
                            if (isExternalClass(typeClass)) {
                                // For array types such as checkcast to "[Lorg/x/Foo;", the
                                // converted name starts with "[" and isExternalClass rejects it.
                                allExternalClasses.add(typeClass);
                            }
                        }

                        @Override
                        public void visitLdcInsn(Object value) {
                            // 处理常量池中的类引用
                            if (value instanceof Type) {
                                String typeClass = ((Type) value).getClassName();
                                if (isExternalClass(typeClass)) {
                                    // Catches class literals such as org.x.Foo.class loaded as
                                    // constants.
                                    allExternalClasses.add(typeClass);
                                }
                            }
                        }

                        // A multi-dimensional array descriptor like "[[Lorg/x/Foo;" is unwrapped
                        // to its element class.
                        @Override
                        public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
                            // 处理多维数组创建
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses);
                        }

                        @Override
                        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                            // 处理try-catch块
                            if (type != null) {
                                // A null type marks a finally handler, so only typed catch blocks
                                // add a class.
                                String exceptionClass = type.replace("/", ".");
                                if (isExternalClass(exceptionClass)) {
                                    allExternalClasses.add(exceptionClass);
                                }
                            }
                        }
                    };
                }

                @Override
                public void visitEnd() {
                    // 将当前类的外部方法调用记录加入结果（不立即查找jar）
                    for (String methodCall : currentExternalMethods) {
                        // The limit of 2 splits at the first colon, which separates class from
                        // signature because neither contains one: "org.x.Base:foo(I)V" gives
                        // "org.x.Base" and "foo(I)V".
                        String[] parts = methodCall.split(":", 2);
                        if (parts.length == 2) {
                            String className = parts[0];
                            String methodSignature = parts[1];

                            List<String> list = result.computeIfAbsent(className, k -> new ArrayList<>());
                            // Deduplicates signatures across all classes of the jar; within one
                            // class the order follows HashSet iteration.
                            if (!list.contains(methodSignature)) {
                                list.add(methodSignature);
                            }
                        }

                    }

                    // 将所有外部类添加到结果中 (即使没有方法调用)
                    for (String externalClass : allExternalClasses) {
                        // putIfAbsent keeps any method list already present, and classes with no
                        // calls still get an empty list so they appear in the dependency output.
                        result.putIfAbsent(externalClass, new ArrayList<>());

                    }
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        } catch (Exception e) {
            // A malformed class contributes nothing, because result is filled only in visitEnd.
            e.printStackTrace();
        }


    }
    /**
     * 核心优化：按需加载声明类
     */
    private String findDeclaringClass(String className, String methodName, String methodDescriptor) {
        // The first lookup runs without the lock; on a miss the check is repeated under the lock
        // on methodDeclarationMap before loading and resolving, so two threads do not build the
        // same class's map at once.
        String methodSig = methodName + methodDescriptor;

        // 首先检查缓存
        Map<String, String> declarations = methodDeclarationMap.get(className);
        if (declarations != null && declarations.containsKey(methodSig)) {
            return declarations.get(methodSig);
        }

        // 按需加载：如果缓存中没有，才去加载类结构
        synchronized (methodDeclarationMap) {
            declarations = methodDeclarationMap.get(className);
            if (declarations != null && declarations.containsKey(methodSig)) {
                return declarations.get(methodSig);
            }

            // 加载类层次结构并解析方法声明
            if (!classHierarchyMap.containsKey(className)) {
                loadClassHierarchyLazy(className);
            }
            // Runs on every miss, even for classes already resolved; a signature no indexed
            // ancestor declares, e.g. toString()Ljava/lang/String; on a class that inherits it
            // from java.lang.Object, is not cached as a miss and rebuilds the map each time before
            // falling back.
            resolveMethodDeclarationsForClassLazy(className);

            declarations = methodDeclarationMap.get(className);
            if (declarations != null && declarations.containsKey(methodSig)) {
                return declarations.get(methodSig);
            }
        }

        // 找不到声明类，返回原类名
        return className;
    }

    /**
     * 按需加载类层次结构（只在需要时加载）
     */
    private void loadClassHierarchyLazy(String className) {
        // 优先从 classToJar 查
        String jarPath = classToJar.get(className);

        // Only the first indexed jar for the class is read. A non-JDK class missing from the index
        // gets no hierarchy entry, so method lookups on it fall back to the owner name.
        if (jarPath == null) {
            // 如果没找到，尝试作为 JDK 类通过反射
            if (isJavaStandardLibrary(className)) {
                loadJdkClassHierarchyByReflection(className);
            }
            return;
        }

        try (JarFile jar = new JarFile(jarPath)) {
            // "org.x.Foo$Bar" becomes the entry name "org/x/Foo$Bar.class".
            String classPath = className.replace(".", "/") + ".class";
            JarEntry entry = jar.getJarEntry(classPath);

            if (entry == null) {
                return;
            }

            try (InputStream is = jar.getInputStream(entry)) {
                byte[] classBytes = readAllBytes(is);
                ClassReader cr = new ClassReader(classBytes);
                ClassHierarchy hierarchy = new ClassHierarchy();

                // Skipping code parses only the header and the method table, which is all a
                // hierarchy needs.
                cr.accept(new ClassVisitor(Opcodes.ASM7) {
                    @Override
                    public void visit(int version, int access, String name, String signature,
                                      String superName, String[] interfaces) {
                        // java.lang.Object 不记录为父类
                        if (superName != null && !superName.equals("java/lang/Object")) {
                            hierarchy.superName = superName.replace("/", ".");
                        }
                        if (interfaces != null) {
                            for (String iface : interfaces) {
                                hierarchy.interfaces.add(iface.replace("/", "."));
                            }
                        }
                    }

                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                     String signature, String[] exceptions) {
                        if (!"<init>".equals(name) && !"<clinit>".equals(name)) {
                            hierarchy.methods.add(name + descriptor);
                        }
                        // Returning null skips method bodies and annotations.
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

                hierarchy.resolved = true;
                // Stored only after a successful parse; on failure no entry exists, so containsKey
                // stays false and later calls try again.
                classHierarchyMap.put(className, hierarchy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 通过反射加载 JDK 类的层次结构
     */
    private void loadJdkClassHierarchyByReflection(String className) {
        if (classHierarchyMap.containsKey(className)) {
            return;
        }

        try {
            // A null loader means the bootstrap loader and false skips static initialisation;
            // classes it cannot see throw and are ignored, leaving no entry.
            Class<?> clazz = Class.forName(className, false, null);  // false = 不触发初始化
            ClassHierarchy hierarchy = new ClassHierarchy();

            // 获取父类
            Class<?> superClazz = clazz.getSuperclass();
            if (superClazz != null && !"java.lang.Object".equals(superClazz.getName())) {
                hierarchy.superName = superClazz.getName();
            }

            // 获取接口
            for (Class<?> iface : clazz.getInterfaces()) {
                hierarchy.interfaces.add(iface.getName());
            }

            // 获取方法列表
            for (Method m : clazz.getDeclaredMethods()) {
                if (!"<init>".equals(m.getName()) && !"<clinit>".equals(m.getName())) {
                    // Type.getMethodDescriptor gives the same name+descriptor form as the bytecode
                    // path, e.g. "size()I", so both sources of hierarchy compare directly.
                    hierarchy.methods.add(m.getName() + Type.getMethodDescriptor(m));
                }
            }

            hierarchy.resolved = true;
            classHierarchyMap.put(className, hierarchy);

        } catch (Throwable e) {
        }
    }

    /**
     * 按需解析方法声明：只在需要时构建
     */
    private void resolveMethodDeclarationsForClassLazy(String className) {
        Map<String, String> methodToDeclaringClass = new HashMap<>();

        // 收集所有父类（包括接口）
        Set<String> allParents = new LinkedHashSet<>();
        allParents.add(className);
        allParents.addAll(getAllParentsLazy(className));

        // 按顺序遍历父类，确保最具体的实现优先
        for (String parentClass : allParents) {
            // 按需加载父类的层次结构
            if (!classHierarchyMap.containsKey(parentClass)) {
                // getAllParentsLazy loads every class it expands, but parents found at its last
                // allowed level are never expanded, so they are loaded here.
                loadClassHierarchyLazy(parentClass);
            }

            ClassHierarchy hierarchy = classHierarchyMap.get(parentClass);
            if (hierarchy != null) {
                for (String methodSig : hierarchy.methods) {
                    if (!methodToDeclaringClass.containsKey(methodSig)) {
                        methodToDeclaringClass.put(methodSig, parentClass);
                    }
                }
            }
        }

        // The class's map is replaced as a whole on each resolve.
        methodDeclarationMap.put(className, methodToDeclaringClass);
    }

    /**
     * 获取所有父类（按需加载）
     */
    private Set<String> getAllParentsLazy(String className) {
        Set<String> parents = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();

        queue.add(className);
        visited.add(className);

        // At most 20 levels are expanded; parents discovered at the last level are returned but
        // not explored, and visited stops cycles and repeated diamond interfaces.
        int maxDepth = 20;
        int depth = 0;

        while (!queue.isEmpty() && depth < maxDepth) {
            // Taking the size first processes exactly one level per depth step while newly found
            // parents wait for the next one.
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                String current = queue.poll();

                // 按需加载当前类的层次结构
                if (!classHierarchyMap.containsKey(current)) {
                    loadClassHierarchyLazy(current);
                }

                ClassHierarchy hierarchy = classHierarchyMap.get(current);
                if (hierarchy != null) {
                    if (hierarchy.superName != null && !visited.contains(hierarchy.superName)) {
                        parents.add(hierarchy.superName);
                        visited.add(hierarchy.superName);
                        queue.add(hierarchy.superName);
                    }
                    for (String iface : hierarchy.interfaces) {
                        if (!visited.contains(iface)) {
                            parents.add(iface);
                            visited.add(iface);
                            queue.add(iface);
                        }
                    }
                }
            }
            depth++;
        }

        return parents;
    }

    /**
     * 检查类型描述符中的外部类引用
     */
    private void checkDescriptorForExternalClasses(String descriptor, Set<String> externalClasses) {
        // Type.getType also parses method descriptors such as "(Lorg/x/Foo;)V", which come back
        // with METHOD sort; a descriptor it cannot parse is dropped through the catch.
        try {
            Type type = Type.getType(descriptor);
            if (type.getSort() == Type.OBJECT) {
                String className = type.getClassName();
                if (isExternalClass(className)) {
                    externalClasses.add(className);
                }
            } else if (type.getSort() == Type.ARRAY) {
                checkDescriptorForExternalClasses(type.getElementType().getDescriptor(), externalClasses);
            } else if (type.getSort() == Type.METHOD) {
                // 递归处理方法描述符
                Type methodType = Type.getMethodType(descriptor);
                checkTypeForExternalClasses(methodType.getReturnType(), externalClasses);
                for (Type argType : methodType.getArgumentTypes()) {
                    checkTypeForExternalClasses(argType, externalClasses);
                }
            }
        } catch (IllegalArgumentException e) {
            // 可能是无效的描述符，忽略
        }
    }

    /**
     * 检查Type对象中的外部类引用
     */
    private void checkTypeForExternalClasses(Type type, Set<String> externalClasses) {
        // Primitive and void types are ignored; arrays recurse to their element type.
        if (type.getSort() == Type.OBJECT) {
            String className = type.getClassName();
            if (isExternalClass(className)) {
                externalClasses.add(className);
            }
        } else if (type.getSort() == Type.ARRAY) {
            checkTypeForExternalClasses(type.getElementType(), externalClasses);
        }
    }

    /**
     * 检查泛型签名中的外部类引用
     */
    private void checkSignatureForExternalClasses(String signature, Set<String> externalClasses) {
        // visitClassType is called for each outer class type in the signature, including type
        // arguments and bounds; inner-class suffixes go to visitInnerClassType, which is not
        // overridden, so "Lorg/x/Outer<TT;>.Inner;" yields only org.x.Outer.
        try {
            SignatureReader sigReader = new SignatureReader(signature);
            sigReader.accept(new SignatureVisitor(Opcodes.ASM7) {
                @Override
                public void visitClassType(String name) {
                    String className = name.replace("/", ".");
                    if (isExternalClass(className)) {
                        externalClasses.add(className);
                    }
                }
            });
        } catch (Exception e) {
            // 签名解析失败，忽略
        }
    }

    /**
     * 判断是否为外部类（不在jar包内，不包括JDK标准库）
     */
    private boolean isExternalClass(String className) {
        // External means neither JDK nor in the target jar, not that a lib jar holds it:
        // "com.x.Foo" absent from internalClasses is external, "java.util.List" is not, and
        // anything from the target jar is not.
        if (className == null || className.isEmpty()) {
            return false;
        }

        // 数组类型不算外部类
        if (className.startsWith("[")) {
            return false;
        }
        if (isJavaStandardLibrary(className)) {
            return false;
        }

        // 不在内部类列表中，且不是 JDK 类，则认为是外部类（从 lib 中）
        return !internalClasses.contains(className);
    }

    /**
     * 读取流的所有字节
     */
    private static byte[] readAllBytes(InputStream is) throws IOException {
        // Reads in 8 KB chunks until end of stream; closing the stream is left to the caller's
        // try-with-resources.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * 支持清理缓存
     */
    public static void clearCache() {
        // Unlike the fingerprint reset, fingerprints are cleared too, so the next initClassesInLib
        // treats every directory as first seen; the per-instance internalClasses set is not
        // touched.
        classToJar.clear();
        classToJars.clear();
        classHierarchyMap.clear();
        methodDeclarationMap.clear();
        scannedLibDirs.clear();
        libDirFingerprints.clear();
        logger.info(">>>>>Cache cleared");
    }
}
