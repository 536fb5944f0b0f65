/*
 * Builds one sample Android module with bytecode manipulation switched on, before any test runs,
 * then reads the transformed class files with ASM's tree API to check which calls the transform
 * put in. instrument writes the module, runs transformDebugClassesWithAsm through Launcher and
 * returns the folder of the sample package. method and calls read from the shared instrumented
 * folder, so they only work once instrumentSamples has set it. The last test builds its own module
 * with the switch off and compares bytes with the compiler's output.
 */
package com.sydalio.gradle

import com.sydalio.gradle.Launcher.buildScript
import com.sydalio.gradle.Launcher.module
import com.sydalio.gradle.Launcher.run
import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

class InstrumentationJobsTest {

    companion object {
        /**
         * Internal name of the class that the inserted calls go to, written the way ASM writes
         * owners; the backslash keeps the dollar sign literal instead of starting a Kotlin
         * template.
         */
        private const val plugin = "com/sydalio/android/\$InternalALPlugin"

        /**
         * Each class covers one case: Plain declares neither attachBaseContext nor onCreateView,
         * Wrapping overrides both, and Kept passes a field rather than its parameter to super.
         * local() yields the anonymous class Plain$1, Marked carries the annotation at class
         * level, and Label is a View with a setText(int) of its own.
         */
        private val samples = """
            package sample;
            import android.app.Activity;
            import android.content.Context;
            import android.content.res.TypedArray;
            import android.util.AttributeSet;
            import android.view.View;
            import androidx.appcompat.app.AppCompatActivity;
            import androidx.navigation.NavController;
            import androidx.navigation.ui.AppBarConfiguration;
            import androidx.navigation.ui.NavigationUI;
            import com.sydalio.annotation.NoSydalio;

            class Plain extends Activity {
                String texts(Label label) {
                    label.setText(1);
                    TypedArray array = obtainStyledAttributes(new int[] {1});
                    return getString(1) + array.getString(0);
                }
                @NoSydalio String kept() { return getString(1); }
                Object local() { return new Activity() {}; }
            }
            class Wrapping extends Activity {
                @Override protected void attachBaseContext(Context base) { super.attachBaseContext(base); }
                @Override public View onCreateView(String name, Context context, AttributeSet attrs) { return null; }
            }
            class Kept extends Activity {
                Context saved;
                @Override protected void attachBaseContext(Context base) { super.attachBaseContext(saved); }
            }
            class Navigation {
                void twoArguments(AppCompatActivity activity, NavController controller) {
                    NavigationUI.setupActionBarWithNavController(activity, controller);
                }
                void threeArguments(AppCompatActivity activity, NavController controller) {
                    NavigationUI.setupActionBarWithNavController(activity, controller, new AppBarConfiguration());
                }
            }
            @NoSydalio class Marked extends Activity {}
            class Label extends View {
                Label(Context context) { super(context); }
                void setText(int id) {}
            }
        """

        private lateinit var instrumented: File

        private fun instrument(dir: File, sydalio: String): File {
            // The launcher compiles src/main/java against the Android jar alone, so the androidx
            // types the samples use are written here as minimal sources with just the overloads
            // they call.
            module(dir, mapOf(
                "build.gradle" to buildScript(body = "sydalio { $sydalio }"),
                "src/main/AndroidManifest.xml" to "<manifest/>",
                "src/main/java/sample/Samples.java" to samples,
                "src/main/java/androidx/appcompat/app/AppCompatActivity.java" to
                    "package androidx.appcompat.app; public class AppCompatActivity extends android.app.Activity {}",
                "src/main/java/androidx/navigation/NavController.java" to "package androidx.navigation; public class NavController {}",
                "src/main/java/androidx/navigation/ui/AppBarConfiguration.java" to
                    "package androidx.navigation.ui; public class AppBarConfiguration {}",
                "src/main/java/androidx/navigation/ui/NavigationUI.java" to """
                    package androidx.navigation.ui;
                    import androidx.appcompat.app.AppCompatActivity;
                    import androidx.navigation.NavController;
                    public class NavigationUI {
                        public static void setupActionBarWithNavController(AppCompatActivity a, NavController n) {}
                        public static void setupActionBarWithNavController(AppCompatActivity a, NavController n, AppBarConfiguration c) {}
                    }"""
            ))
            val result = run(dir, "transformDebugClassesWithAsm")
            assertEquals(0, result.exitCode, result.output)
            // Only the sample package is returned, so the androidx classes compiled alongside are
            // never looked at.
            return File(dir, "build/intermediates/asm_instrumented_project_classes/debug/sample")
        }

        /**
         * Under the default per-method lifecycle, JUnit 5 calls a BeforeAll method statically,
         * hence JvmStatic on this companion function.
         */
        @BeforeAll
        @JvmStatic
        fun instrumentSamples(@TempDir dir: File) {
            instrumented = instrument(dir, "bytecodeManipulation = true")
        }

        private fun method(className: String, name: String): MethodNode? {
            val node = ClassNode()
            // Flags 0 parse everything, including method bodies, which the instruction lists below
            // need.
            ClassReader(File(instrumented, "$className.class").readBytes()).accept(node, 0)
            // Matches by name only, taking the first overload; null means the class has no such
            // method, which the assertNull checks rely on.
            return node.methods.firstOrNull { it.name == name }
        }

        /**
         * Each call becomes owner.name plus descriptor, such as
         * android/app/Activity.attachBaseContext(Landroid/content/Context;)V, so the lists compare
         * as plain strings; a missing method fails here through !!.
         */
        private fun calls(className: String, name: String): List<String> =
            method(className, name)!!.instructions.filterIsInstance<MethodInsnNode>().map { "${it.owner}.${it.name}${it.desc}" }
    }

    @Test
    fun attachBaseContextWrapsTheBaseContext() {
        // Plain declares no attachBaseContext, so this method exists only because the transform
        // added it: it wraps the context and then calls ContextWrapper's version. In Wrapping, the
        // existing super call to Activity stays and gets the wrap in front of it.
        assertEquals(listOf("$plugin.wrap(Landroid/content/Context;)Lcom/sydalio/android/ALContextWrapper;",
            "android/content/ContextWrapper.attachBaseContext(Landroid/content/Context;)V"),
            calls("Plain", "attachBaseContext"))
        assertEquals(listOf("$plugin.wrap(Landroid/content/Context;)Lcom/sydalio/android/ALContextWrapper;",
            "android/app/Activity.attachBaseContext(Landroid/content/Context;)V"),
            calls("Wrapping", "attachBaseContext"))
        // Slot 0 is this and slot 1 the base parameter. A single store into slot 1 means the
        // wrapped context is written over the parameter, even though this super call reads the
        // field saved instead.
        assertEquals(listOf(1), method("Kept", "attachBaseContext")!!.instructions.filterIsInstance<VarInsnNode>()
            .filter { it.opcode == Opcodes.ASTORE }.map { it.`var` })
        // Neither the anonymous subclass nor the class marked NoSydalio gets the method added.
        assertNull(method("Plain\$1", "attachBaseContext"))
        assertNull(method("Marked", "attachBaseContext"))
    }

    @Test
    fun onCreateViewCallsTheSdkFirst() {
        val hook = "$plugin.onCreateView(Ljava/lang/String;Landroid/content/Context;Landroid/util/AttributeSet;)V"
        // In Plain the added method calls the hook and then Activity's onCreateView. In Wrapping,
        // whose body returns null with no super call, the hook is the only call, so no super call
        // is added where the override has none.
        assertEquals(listOf(hook, "android/app/Activity.onCreateView(Ljava/lang/String;Landroid/content/Context;Landroid/util/AttributeSet;)Landroid/view/View;"),
            calls("Plain", "onCreateView"))
        assertEquals(listOf(hook), calls("Wrapping", "onCreateView"))
    }

    @Test
    fun stringCallsGoThroughTheSdk() {
        val texts = calls("Plain", "texts")
        // label.setText(1) is replaced by a call to a proxy generated in the calling class, which
        // takes the receiver and the id.
        assertTrue(texts.contains("sample/Plain.glstringsProxyMethod0(Lsample/Label;I)V"), texts.toString())
        // The activity's getString goes to the plugin with the receiver typed as Object, and
        // TypedArray.getString goes to a method of its own.
        assertTrue(texts.contains("$plugin.getStringNoDefaultValue(Ljava/lang/Object;I)Ljava/lang/String;"), texts.toString())
        assertTrue(texts.contains("$plugin.getStringTypedArray(Landroid/content/res/TypedArray;I)Ljava/lang/String;"), texts.toString())
        // The generated proxy is private and static, with no other access flags.
        assertEquals(Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC, method("Plain", "glstringsProxyMethod0")!!.access)
        // kept carries NoSydalio, so its getString call is left as compiled.
        assertEquals(listOf("sample/Plain.getString(I)Ljava/lang/String;"), calls("Plain", "kept"))
    }

    @Test
    fun navigationSetupHandsTheActivityAndController() {
        // The controller is passed on typed as Object.
        val setup = "$plugin.setupNavController(Landroidx/appcompat/app/AppCompatActivity;Ljava/lang/Object;)V"
        assertEquals(setup, calls("Navigation", "twoArguments").last())
        // Locals 1 and 2 are loaded twice: once for the original two-argument call and again for
        // the setup call, which the check above shows comes last. So the original call stays and
        // the hook follows it.
        assertEquals(listOf(1, 2, 1, 2), method("Navigation", "twoArguments")!!.instructions.filterIsInstance<VarInsnNode>().map { it.`var` })
        // The overload with an AppBarConfiguration gets no such call.
        assertFalse(calls("Navigation", "threeArguments").contains(setup))
    }

    @Test
    fun switchedOffLeavesTheClassesAsCompiled(@TempDir dir: File) {
        val out = instrument(dir, "bytecodeManipulation = false")
        val compiled = File(dir, "build/intermediates/javac/debug/classes/sample")
        // Names and bytes are compared class by class against the javac output, so switching off
        // must leave every class byte-identical.
        val names = compiled.list()!!.sorted()
        assertEquals(names, out.list()!!.sorted())
        names.forEach { assertArrayEquals(File(compiled, it).readBytes(), File(out, it).readBytes(), it) }
    }
}
