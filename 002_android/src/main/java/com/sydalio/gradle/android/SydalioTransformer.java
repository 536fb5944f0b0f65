/*
 * Rewrites compiled classes so that string lookups go through static methods of
 * com.sydalio.android.Sydalio. shouldTransform drops classes marked NoSydalio and generated R
 * classes. applyTransformations walks each declared method not marked NoSydalio and edits the
 * method calls inside it. A getString, getQuantityString or getStringArray call on Resources, a
 * Context subclass or a Fragment subclass becomes the matching Sydalio call.
 */
package com.sydalio.gradle.android;

import com.sydalio.annotation.NoSydalio;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.build.IClassTransformer;
import javassist.build.JavassistBuildException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.gradle.api.Project;
import org.slf4j.LoggerFactory;

public class SydalioTransformer implements IClassTransformer {

	Project project;
	org.slf4j.Logger allog = LoggerFactory.getLogger("allog");

	public SydalioTransformer(Project project){
		this.project = project;
	}

	@Override
	public void applyTransformations(final CtClass ctClass)throws JavassistBuildException{
		try{
			// Only methods declared in this class are visited; constructors and inherited methods
			// are not.
			CtMethod[] methods = getAllClassMethods(ctClass);
			for (final CtMethod method : methods){
				if(method.hasAnnotation(NoSydalio.class)){
					allog.info("ALTransformation -> Method has annotation: " + method.getName() + " Class: " + ctClass.getName());
					continue;
				}
				final String methodName = method.getName();
				// instrument calls edit once for each method call expression in the body, and any
				// replace changes that method's bytecode in place.
				method.instrument(new ExprEditor() {
					@Override
		            public void edit(MethodCall m) throws CannotCompileException {

		            	// Route string lookups on Context, Resources and Fragment calls to Sydalio
						boolean isSydalioCall, isCallFromContext, isGetStringCall, isCallFromResources;
						boolean isGetQuantityString, isGetStringArray, isCallFromFragment;

						// Calls whose target class has this exact name are left untouched before
						// any other check runs.
						isSydalioCall = m.getClassName().equals("com.sydalio.android.SydalioTransformer");
						if(isSydalioCall)
							return;

						isGetStringCall = m.getMethodName().equals("getString");
						isGetQuantityString = m.getMethodName().equals("getQuantityString");
						isGetStringArray = m.getMethodName().equals("getStringArray");

						// Matched by exact name, so a call that names a subclass of Resources is
						// not rerouted by this flag.
						isCallFromResources = m.getClassName().equals("android.content.res.Resources");
						
						isCallFromContext = false;
						// A target class missing from the pool throws NotFoundException, which
						// leaves the flag false and the call unchanged.
						try{isCallFromContext = ALUtil.isContext(ctClass.getClassPool(), m.getClassName());}catch(NotFoundException e1){}
						
						isCallFromFragment = false;
						try{isCallFromFragment = ALUtil.isFragment(ctClass.getClassPool(), m.getClassName());}catch(NotFoundException e1){}
						
						
						
						// Example: activity.getString(id), with activity typed as a class
						// extending Activity, names a Context subclass and becomes
						// Sydalio.getStringNoDefaultValue(id); the receiver object is not passed
						// on.
						if(isCallFromContext || isCallFromResources || isCallFromFragment){
							if(isGetStringCall){
								allog.info("ALTransformation -> " + m.getClassName() + ".getString() routed in Method: " + methodName + " Class: " + ctClass.getName());
								// $$ forwards the original arguments unchanged, so the Sydalio
								// method needs a matching parameter list for every overload used.
								m.replace("{  $_ = com.sydalio.android.Sydalio.getStringNoDefaultValue($$); }");
							}else if(isGetQuantityString){
								allog.info("ALTransformation -> " + m.getClassName() + ".getQuantityString() routed in Method: " + methodName + " Class: " + ctClass.getName());
								m.replace("{ $_ = com.sydalio.android.Sydalio.getQuantityStringNoDefaultValue($$); }");
							}else if(isGetStringArray){
								allog.info("ALTransformation -> " + m.getClassName() + ".getStringArray() routed in Method: " + methodName + " Class: " + ctClass.getName());
								m.replace("{ $_ = com.sydalio.android.Sydalio.getStringArray($$); }");
							}
							// Calls on these types with any other method name fall through
							// unchanged.
							return;
						}

		            }
				});
			}//end for method
		} catch (javassist.NotFoundException e) {
			// Any failure, including CannotCompileException from a replace, reaches the build as a
			// JavassistBuildException.
			throw new JavassistBuildException(e);
		} catch (Exception e){
			throw new JavassistBuildException(e);
		}//end catch

	}

	@Override
	public boolean shouldTransform(CtClass candidateClass)throws JavassistBuildException{
		// Example: com.app.R and com.app.R$string match the pattern and are skipped; com.app.Rx
		// does not match.
		try {
			// Classes marked NoSydalio and generated R classes (R and R$string etc.) are skipped.
			return !(candidateClass.hasAnnotation(NoSydalio.class) || candidateClass.getName().matches(".*\\.R(\\$.*)?"));
		} catch (javassist.NotFoundException e) {
			throw new JavassistBuildException(e);
		} catch (Exception e){
			throw new JavassistBuildException(e);
		}
    }

	/**
	 * Fetches the class again from its own pool by name; a NotFoundException ends the whole
	 * class's transformation.
	 */
	private CtMethod[] getAllClassMethods(CtClass ctClass) throws NotFoundException {
		String className = ctClass.getName();
		ClassPool pool = ctClass.getClassPool();
		CtClass c = pool.get(className);
		return c.getDeclaredMethods();
	}

}
