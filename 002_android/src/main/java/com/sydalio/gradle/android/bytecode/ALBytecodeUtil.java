/*
 * Answers, for bytecode modification, whether a class known to a Javassist ClassPool is one of
 * several Android types, and offers small helpers for annotations, nested class names and call
 * return types. Most checks first resolve the class name in the pool, then call isSubClass, which
 * resolves the target type in the same pool and asks CtClass.subclassOf. AndroidX types are
 * matched instead by walking superclass names. Every lookup failure, whether of the checked class
 * or of the target type, is swallowed and yields false, so a type missing from the pool reads as
 * no match.
 */
package com.sydalio.gradle.android.bytecode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceFragment;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sydalio.annotation.NoSydalio;
import com.sydalio.gradle.android.ALLog;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.NotFoundException;
import javassist.expr.MethodCall;

public class ALBytecodeUtil {

    public static boolean isContext( ClassPool classPool, String cname ) {
        // Returns false when no pool is given rather than looking anything up.
        if (classPool == null) return false;
        boolean result = false;
        try {
            CtClass cc = classPool.get(cname);
            result = isSubClass(classPool, cc, Context.class);
        } catch (NotFoundException e) {
        }
        return result;
    }

    /**
     * Uses the pool that owns cc, so Context must be resolvable there; if it is not, isSubClass
     * returns false.
     */
    public static boolean isContext (CtClass cc) throws NotFoundException {
        return isSubClass(cc.getClassPool(), cc, Context.class);
    }

    public static boolean isActivity( ClassPool classPool, String cname ) {
        CtClass cc = null;
        try {
            // A NotFoundException leaves cc null, which the check below turns into false.
            cc = classPool.get(cname);
        } catch (NotFoundException e) {
        }

        if (cc == null)
            return false;

        boolean isActivity = isSubClass(classPool, cc, Activity.class);
        // The class counts when either check holds; each check on its own gives false if its
        // target type is not in the pool.
        boolean isSupportActivity = isSubClass(classPool, cc, ActivityCompat.class);
    
        return isActivity || isSupportActivity;
    }

    public static boolean isDialog( ClassPool classPool, String cname ) {
        CtClass cc = null;
        try {
            cc = classPool.get(cname);
        } catch (NotFoundException e) {
        }

        if (cc == null)
            return false;

        return isSubClass(classPool, cc, Dialog.class);
    }

    public static boolean isAlertDialogBuilder( ClassPool classPool, String cname ) {
        CtClass cc = null;
        try {
            cc = classPool.get(cname);
        } catch (NotFoundException e) {
        }

        if (cc == null)
            return false;

        boolean isDialog = isSubClass(classPool, cc, AlertDialog.Builder.class);
        // The AndroidX builder is matched by comparing names up the superclass chain, so no
        // CtClass is needed for the AndroidX type itself, only resolvable superclasses of cc; the
        // nested class is written with '$', as CtClass.getName reports it.
        return isDialog || isAndroidXtypeOfClass(cc, "androidx.appcompat.app.AlertDialog$Builder") ;
    }

    /**
     * Same test as the name-based isActivity, run against the pool that owns cc.
     */
    public static boolean isActivity(CtClass cc) {
        boolean isActivity = isSubClass(cc.getClassPool(), cc, Activity.class);
        boolean isSupportActivity = isSubClass(cc.getClassPool(), cc, ActivityCompat.class);
    
        return isActivity || isSupportActivity;
    }

    public static boolean isPreferenceFragment( ClassPool classPool, String cname ) {
        CtClass cc = null;
        try {
            cc = classPool.get(cname);
        } catch (NotFoundException e) {
        }

        if (cc == null)
            return false;

        // The support-library type is named by string, so this check is true only when that class
        // can be resolved from the pool; otherwise it yields false.
        boolean isSupportActivity = isSubClass(classPool, cc, "android.support.v7.preference.PreferenceFragmentCompat");
        boolean isPreferenceFragment = isSubClass(classPool, cc, PreferenceFragment.class);

        return isPreferenceFragment || isSupportActivity || isAndroidXtypeOfClass(cc, "androidx.preference.PreferenceFragmentCompat");
    }

    public static boolean isFragment( ClassPool classPool, String cname ) {
        CtClass cc = null;
        try {
            cc = classPool.get(cname);
        } catch (NotFoundException e) {
        }

        if (cc == null)
            return false;

        boolean isFragment = isSubClass(classPool, cc, Fragment.class);
        boolean isSupportFragment = isSubClass(classPool, cc, android.support.v4.app.Fragment.class);
    
        // Three families are accepted: the platform Fragment, the support-library Fragment, and
        // the AndroidX Fragment matched by superclass name.
        return isFragment || isSupportFragment || isAndroidXtypeOfClass(cc, "androidx.fragment.app.Fragment");
    }

    /**
     * Unlike the name-based overload, this checks only the platform and support-library Fragment
     * classes.
     */
    public static boolean isFragment(CtClass cc) {
        boolean isFragment = isSubClass(cc.getClassPool(), cc, Fragment.class);
        boolean isSupportFragment = isSubClass(cc.getClassPool(), cc, android.support.v4.app.Fragment.class);
    
        return isFragment || isSupportFragment;
    }

    /**
     * Takes an already resolved class; null gives false.
     */
    public static boolean isView( ClassPool classPool, CtClass cc) {
        if (cc == null)
            return false;
        return isSubClass(classPool, cc, View.class);
    }

    public static boolean isTypedArray( ClassPool classPool, String cname) {
        CtClass cc = null;
        try {
            cc = classPool.get(cname);
        } catch (NotFoundException e) {
        }

        if (cc == null)
            return false;
        return isSubClass(classPool, cc, TypedArray.class);
    }

    public static boolean isLayoutInflater( ClassPool classPool, String cname) {
        CtClass cc = null;
        try {
            cc = classPool.get(cname);
        } catch (NotFoundException e) {
        }

        if (cc == null)
            return false;
        return isSubClass(classPool, cc, LayoutInflater.class);
    }

    public static boolean isMenuInflater(ClassPool classPool, String cname) {
        return isSubClassFromName(classPool, cname,  MenuInflater.class);
    }

    public static boolean isPopupMenu( ClassPool classPool, String cname) {
        return isSubClassFromName(classPool, cname,  PopupMenu.class);
    }

    public static boolean isTextView( ClassPool classPool, String cname) {
        CtClass cc = null;
        try {
            cc = classPool.get(cname);
        } catch (NotFoundException e) {
        }

        if (cc == null)
            return false;
        return isSubClass(classPool, cc, TextView.class);
    }

    public static boolean isRecyclerViewHolder( ClassPool classPool, CtClass cc) {
        if (cc == null)
            return false;
        // The nested type uses the '$' binary name under which Javassist lists it in the pool.
        return isSubClass(classPool, cc, "android.support.v7.widget.RecyclerView$ViewHolder");
    }

    /**
     * Shared form of the resolve-then-check pattern that the other is* methods repeat inline.
     */
    public static boolean isSubClassFromName(ClassPool classPool, String cname, Class<?> clazz) {
        CtClass cc = null;
        try {
            cc = classPool.get(cname);
        } catch (NotFoundException e) {
        }

        if (cc == null)
            return false;

        return isSubClass(classPool, cc, clazz);
    }

    /**
     * The target is resolved by clazz.getName() in the given pool, so the comparison uses the
     * pool's bytecode for that type, not the class loaded in the plugin. CtClass.subclassOf is
     * also true when cc is the target itself, and it does not consider interfaces.
     */
    public static boolean isSubClass(ClassPool classPool, CtClass cc, Class<?> clazz) {
        boolean result = false;
        try {
            CtClass superCc = classPool.get(clazz.getName());
            result = cc.subclassOf(superCc);
        } catch (NotFoundException e) {
        }
        return result;
    }


    /**
     * String variant for targets named only by text, with the same false-on-missing rule.
     */
    public static boolean isSubClass(ClassPool classPool, CtClass cc, String superClassName) {
        boolean result = false;
        try {
            CtClass superCc = classPool.get(superClassName);
            result = cc.subclassOf(superCc);
        } catch (NotFoundException e) {
        }
        return result;
    }

    /**
     * Despite the name, only tests for NoSydalio, and logs the hit even when it is absent.
     */
    public static boolean hasSydalioAnnotation(CtBehavior ctBehavior, CtClass cc) {
        boolean b = ctBehavior.hasAnnotation(NoSydalio.class);
        // Used only to label the log line: constructors are reported as Constructor, everything
        // else as Method.
        String method = "Method";
        if (ctBehavior instanceof CtConstructor) method = "Constructor";
        ALLog.info("ALTransformation -> " + method + " has annotation: " + ctBehavior.getName() + " Class: " + cc.getName());
        return b;
    }

    /**
     * Strips a nested-class suffix at the first '$': com.a.Outer$Inner$Deep becomes com.a.Outer. A
     * name with no '$', or with '$' at index 0 as in $Foo, is returned unchanged.
     */
    public static String getCorrectClassName(String cname) {
        int index = cname.indexOf("$");
        if(index <= 0) return cname;
        return cname.substring(0, index);
    }

    /**
     * Returns the return type of the called method, or null if it cannot be resolved.
     */
    public static CtClass getMethodReturnTypeOrNull( MethodCall m ) {
        // getMethod resolves the callee through the class pool, so both the declaring class and
        // its return type must be present there.
        try {
            // returns the return type
            return m.getMethod().getReturnType();

        } catch (NotFoundException e1) {
        }
        return null;
    }

    /**
     * Matches by name on the class and each superclass. Interfaces are not examined.
     */
    private static boolean isAndroidXtypeOfClass(CtClass theClass, String androidXClassName) {
        // Example: MyFragment extends BaseFragment extends androidx.fragment.app.Fragment.
        // MyFragment fails here, BaseFragment fails just below, and the first loop pass reaches
        // Fragment and returns true. Any superclass that cannot be resolved ends the walk with
        // false.
        if (theClass.getName().equals(androidXClassName))
            return true; // no need to look deeper in the interfaces and superclasses

        CtClass superClass = null;
        try {
            superClass = theClass.getSuperclass();
            if (superClass == null)
                return false;
            else if (superClass.getName().equals(androidXClassName))
                return true;
        } catch (NotFoundException e) {
            return false; // class cannot be found in bytecode - no need to look deeper
        }

        // walk further up the inheritance chain
        try {
            // Each pass steps one level up; java.lang.Object has no superclass, so getSuperclass
            // eventually returns null and the next pass returns false.
            do {
                if (superClass == null)
                    return false; // we reached the top of the inheritance tree
                else {
                    superClass = superClass.getSuperclass();
                    if (superClass != null && superClass.getName().equals(androidXClassName))
                        return true;
                }
            } while (true);
       } catch(NotFoundException e) {
           return false;
       }
   }
}
