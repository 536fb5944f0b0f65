/*
 * Incremental strategy: only directory class files reported as added or changed are modified,
 * while every class from jar inputs that were not removed is kept as a reference name. Removed and
 * unchanged directory files are skipped, so the set of classes to rewrite shrinks to what changed
 * in this run. filterForTransformClasses ignores the reference names and resolves only the changed
 * classes.
 */
package com.sydalio.gradle.android.bytecode.build;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.sydalio.gradle.android.ALLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import javassist.CtClass;

import org.gradle.api.Project;

public class IncrementalBuild extends BuildTemplate {

	public IncrementalBuild( Project project, TransformOutputProvider outputProvider, Transform transform) {
		super(project, outputProvider, transform);
	}

	@Override
	public void prepareOutputClasses(Collection<TransformInput> inputs) {
		this.inputs = inputs;

		// Fills the same target sets as a full build; only the choice of files differs.
		categorizeClassNames(inputs, outputClassNames, outputReferencedClassNames);

		ALLog.debug("Incremental build. Files being processed: " + outputClassNames.size() + ".");
		ALLog.debug("Incremental files: " + outputClassNames.toString());
	}

	@Override
	protected void categorizeClassNames(Collection<TransformInput> inputs, Set<String> directoryFiles, Set<String> referencedFiles) {
		for (TransformInput input : inputs) {
			for ( DirectoryInput directoryInput : input.getDirectoryInputs() ) {
				final String dirPath = directoryInput.getFile().getAbsolutePath();
				for (Map.Entry<File, Status> entry : directoryInput.getChangedFiles().entrySet()) {
					// Skips unchanged and removed files, so a run containing only removals leaves
					// outputClassNames empty and transform stops early.
					if (entry.getValue() != Status.NOTCHANGED && entry.getValue() != Status.REMOVED) {
						String filePath = entry.getKey().getAbsolutePath();
						if (filePath.endsWith(".class")) {
							// Same path-to-name mapping as a full build:
							// /b/classes/com/a/Main.class under /b/classes gives com.a.Main.
							String className = filePath.substring(dirPath.length()+1, filePath.length() - ".class".length())
									.replace(File.separatorChar, '.');
							directoryFiles.add(className);
						}
					}
				}
			}
			for (JarInput jarInput : input.getJarInputs()) {
				// Jar status is checked for the whole jar, so any jar still present contributes
				// all its classes, changed or not.
				if (jarInput.getStatus() != Status.REMOVED) {
					try {
						JarFile jarFile = new JarFile(jarInput.getFile());
						Collections.list(jarFile.entries()).stream()
								.filter(jarEntry -> !jarEntry.isDirectory() && jarEntry.getName().endsWith(".class"))
								.forEach(jarEntry -> {
									String path = jarEntry.getName();
									String className = path.substring(0, path.length()-".class".length())
											.replace('/', '.')
											.replace('\\', '.');
									referencedFiles.add(className);
								});
						jarFile.close();
					} catch (IOException e) {
						ALLog.debug("could'nt open JarFile: " + jarInput.getFile().getAbsolutePath());
					}
				}
			}
		}
	}

	@Override
	protected void filterForTransformClasses(Set<String> classNames, Set<String> referencedClassNames) {
		// Only the changed project classes are resolved; this strategy does not use
		// referencedClassNames.
		outputTransformClasses.addAll(findTransformClasses(classNames));
	}

	@Override
	protected Collection<CtClass> findTransformClasses(Set<String> classNames) {
		Collection<CtClass> result = new ArrayList<>();
		for (String className : classNames) {
			try {
				// Unlike the full build, a class that cannot be resolved is left out rather than
				// stored as null, and any exception type is caught.
				result.add(classPool.getCtClass(className));
			} catch (Exception e) {
				ALLog.debug(" couldn't get CtClass for " + className);
			}
		}
		return result;
	}


}
