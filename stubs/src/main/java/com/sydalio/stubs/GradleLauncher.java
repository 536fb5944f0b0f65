// Stand-in for Gradle's command-line launcher, which cannot be had here. It does the host's part
// with Gradle's own implementation (the gradle-api jar) and AGP: evaluates a module's build.gradle
// with ProjectBuilder, then runs the named tasks' actions in the order given. For
// transform<Variant>ClassesWithAsm it does what AGP's task does, with AGP's own classes.
// Usage: GradleLauncher [-p <module dir>] [-D<name>=<value>]... <task>...
package com.sydalio.stubs;

import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.Variant;
import com.android.build.gradle.internal.component.ComponentCreationConfig;
import com.android.build.gradle.internal.component.features.InstrumentationCreationConfig;
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager;
import com.android.build.gradle.internal.instrumentation.ClassesDataCache;
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver;
import com.sydalio.annotation.NoSydalio;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.objectweb.asm.Opcodes;

public final class GradleLauncher {

    private static final Pattern TRANSFORM_TASK = Pattern.compile("transform(\\w+)ClassesWithAsm");

    private GradleLauncher() {
    }

    public static void main(String[] args) {
        File dir = new File(".");
        List<String> tasks = new ArrayList<>();
        // In this stub any argument other than -p and -D is taken as a task name, so a Gradle
        // option such as --info would end as an unknown task. Gradle's launcher, by contrast,
        // parses its options.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p")) {
                dir = new File(args[++i]);
            } else if (args[i].startsWith("-D")) {
                String[] property = args[i].substring(2).split("=", 2);
                System.setProperty(property[0], property.length > 1 ? property[1] : "true");
            } else {
                tasks.add(args[i]);
            }
        }
        int status = 0;
        try {
            run(dir.getCanonicalFile(), tasks);
            System.out.println("BUILD SUCCESSFUL");
        } catch (Throwable e) {
            System.err.println("FAILURE: Build failed with an exception.");
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause.getMessage() != null) {
                    System.err.println("> " + cause.getMessage());
                }
            }
            status = 1;
        }
        System.exit(status); // some Gradle thread outlives the run
    }

    @SuppressWarnings("unchecked")
    private static void run(File dir, List<String> tasks) throws Exception {
        layOutGradleHome();
        // ProjectBuilder sets up the one project in the given folder; unlike Gradle's launcher,
        // this stub reads no settings.gradle, so only single-module builds are run.
        Project project = ProjectBuilder.builder()
                .withProjectDir(dir)
                .withName(dir.getName())
                .withGradleUserHomeDir(new File(System.getProperty("user.home"), ".gradle"))
                .build();
        Map<String, ComponentCreationConfig> variants = new HashMap<>();
        for (String androidPlugin : List.of("com.android.application", "com.android.library")) {
            project.getPlugins().withId(androidPlugin, plugin -> {
                AndroidComponentsExtension<?, ?, ?> components =
                        project.getExtensions().getByType(AndroidComponentsExtension.class);
                Action<Variant> capture = variant -> variants.put(variant.getName(), (ComponentCreationConfig) variant);
                ((AndroidComponentsExtension<?, ?, Variant>) components).onVariants(components.selector().all(), capture);
            });
        }
        ((ProjectInternal) project).evaluate();

        // Each named task runs only its own actions, in the given order, with no dependencies and
        // no up-to-date checks, whereas Gradle runs the task graph with dependencies first.
        for (String name : tasks) {
            try {
                Matcher transform = TRANSFORM_TASK.matcher(name);
                if (transform.matches()) {
                    String variantName = Character.toLowerCase(transform.group(1).charAt(0)) + transform.group(1).substring(1);
                    ComponentCreationConfig variant = variants.get(variantName);
                    if (variant == null) {
                        throw new IllegalArgumentException("Task '" + name + "' not found in project '" + project.getName() + "'.");
                    }
                    instrumentClasses(project, variant);
                } else {
                    Task task = project.getTasks().getByName(name);
                    task.getActions().forEach(action -> action.execute(task));
                }
            } catch (Throwable e) {
                throw new IllegalStateException("Execution failed for task ':" + name + "'.", e);
            }
        }
    }

    /**
     * Gradle takes the folder of the jar that holds its classes for the lib folder of its
     * installation, and looks there for a jar of each of its modules: each is a link to that jar.
     */
    private static void layOutGradleHome() throws IOException {
        Path jar = toFile(Project.class.getProtectionDomain().getCodeSource().getLocation().getPath()).toPath();
        Path lib = jar.getParent();
        if (!lib.getFileName().toString().equals("lib")) {
            throw new IllegalStateException("The gradle-api jar must stand in a folder named lib: " + jar);
        }
        Files.createDirectories(lib.resolve("plugins"));
        String version = "7.6";
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            for (JarEntry entry : (Iterable<JarEntry>) jarFile.stream()::iterator) {
                String entryName = entry.getName();
                if (entryName.contains("/") || !entryName.endsWith("-classpath.properties")) {
                    continue;
                }
                List<String> names = new ArrayList<>();
                names.add(entryName.replace("-classpath.properties", "-" + version + ".jar"));
                Properties properties = new Properties();
                try (InputStream in = jarFile.getInputStream(entry)) {
                    properties.load(in);
                }
                for (String runtime : properties.getProperty("runtime", "").split(",")) {
                    if (!runtime.isEmpty()) {
                        names.add(runtime);
                    }
                }
                for (String name : names) {
                    Path link = lib.resolve(name);
                    if (!Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                        Files.createSymbolicLink(link, jar.getFileName());
                    }
                }
            }
        }
    }

    /**
     * What AGP's transform task does: compiles the module's src/main/java against the Android
     * platform jar, then runs the class visitor factories that were registered on the variant.
     */
    private static void instrumentClasses(Project project, ComponentCreationConfig variant) throws IOException {
        File androidJar = new File(System.getProperty("sydalio.androidJar", "android.jar"));
        File classesDir = project.file("build/intermediates/javac/" + variant.getName() + "/classes");
        File outDir = project.file("build/intermediates/asm_instrumented_project_classes/" + variant.getName());
        File sourceDir = project.file("src/main/java");
        List<String> sources;
        try (Stream<Path> files = Files.walk(sourceDir.toPath())) {
            sources = files.map(Path::toString).filter(path -> path.endsWith(".java")).collect(Collectors.toList());
        }
        Files.createDirectories(classesDir.toPath());
        // Only src/main/java is compiled, against the Android jar and the annotation's jar. AGP's
        // transform instead takes the classes its javac task compiled with the variant's sources
        // and dependencies.
        List<String> arguments = new ArrayList<>(List.of("--release", "8", "-nowarn", "-d", classesDir.getPath(),
                "-classpath", androidJar.getPath() + File.pathSeparator
                        + toFile(NoSydalio.class.getProtectionDomain().getCodeSource().getLocation().getPath())));
        arguments.addAll(sources);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, arguments.toArray(new String[0])) != 0) {
            throw new IllegalStateException("Compilation failed; see the compiler error output for details.");
        }

        InstrumentationCreationConfig instrumentation = variant.getInstrumentationCreationConfig();
        instrumentation.configureAndLockAsmClassesVisitors(project.getObjects());
        try (ClassesDataCache cache = new ClassesDataCache();
             AsmInstrumentationManager manager = new AsmInstrumentationManager(
                     instrumentation.getRegisteredProjectClassesVisitors(),
                     Opcodes.ASM9,
                     new ClassesHierarchyResolver.Builder(cache).addProjectSources(classesDir)
                             .addDependenciesSources(androidJar).build(),
                     instrumentation.getAsmFramesComputationMode(),
                     Set.of(),
                     List.of())) {
            // Only project classes are instrumented here, while in AGP visitors registered for all
            // scopes would also transform dependency classes.
            manager.instrumentClassesFromDirectoryToDirectory(classesDir, outDir);
        }
    }

    private static File toFile(String urlPath) {
        return new File(java.net.URLDecoder.decode(urlPath, java.nio.charset.StandardCharsets.UTF_8));
    }
}
