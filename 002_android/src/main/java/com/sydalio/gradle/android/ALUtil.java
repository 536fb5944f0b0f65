package com.sydalio.gradle.android;

import android.app.Fragment;
import android.content.Context;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

public class ALUtil {

	public static boolean isContext(ClassPool classPool, String className) throws NotFoundException{
		CtClass currentClass = null;
		try{
			// Nested and anonymous classes are looked up under their own name, so the answer
			// describes the receiver class itself.
			currentClass = classPool.get(className);
		}catch (NotFoundException e) {
			throw new NotFoundException(e.getMessage());
		}
		return isSubClass(classPool, currentClass, Context.class);
	}

	public static boolean isContext(CtClass clazz) throws NotFoundException{
		return isSubClass(clazz.getClassPool(), clazz, Context.class);
	}

	public static boolean isFragment(ClassPool classPool, String className) throws NotFoundException{
		CtClass currentClass = null;
		try{
			currentClass = classPool.get(className);
		}catch (NotFoundException e) {
			throw new NotFoundException(e.getMessage());
		}
		// Both the framework Fragment and the support-library Fragment count. The support-library
		// lookup, which throws if its class is missing from the pool, runs only for a class that is
		// no framework Fragment.
		boolean f = isSubClass(classPool, currentClass, Fragment.class);
		boolean sf = !f && isSubClass(classPool, currentClass, android.support.v4.app.Fragment.class);
		return f || sf;
	}

	public static boolean isFragment(CtClass clazz) throws NotFoundException{
		boolean f = isSubClass(clazz.getClassPool(), clazz, Fragment.class);
		boolean sf = !f && isSubClass(clazz.getClassPool(), clazz, android.support.v4.app.Fragment.class);
		return f || sf;
	}

	public static boolean isSubClass(ClassPool classPool, CtClass clazz, Class<?> superClass) throws NotFoundException{
		// Javassist's subclassOf also returns true when the class equals superClass.
		return clazz.subclassOf(classPool.get(superClass.getName()));
	}


	public static boolean isSubClass(ClassPool classPool, CtClass clazz, String superClassName) throws NotFoundException{
		return clazz.subclassOf(classPool.get(superClassName));
	}
	
}
