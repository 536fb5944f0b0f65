package com.sydalio.gradle.android.bytecode.build;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;
import com.sydalio.gradle.android.ALLog;
import com.sydalio.gradle.android.bytecode.BytecodeModifier;
import com.sydalio.gradle.android.bytecode.ManagedClassPool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.CtClass;

import org.gradle.api.Project;

/**
 * Steps of one transform run. They must be called in this order: prepareOutputClasses,
 * prepareReferencedClasses, transformClasses, copyResourceFiles.
 */
public abstract class BuildTemplate {

	final Project project;
	final TransformOutputProvider outputProvider;
	final Transform transform;
	protected Collection<TransformInput> inputs;
	protected ManagedClassPool classPool;

	/* classes to be processed */
	protected Set<String> outputClassNames = new HashSet<>();
	/* classes used for sub-classing checks */
	protected Set<String> outputReferencedClassNames = new HashSet<>();
	/* CtClass equivalents for transform classes */
	protected List<CtClass> outputTransformClasses = new ArrayList<>();


	BuildTemplate(Project project, TransformOutputProvider outputProvider, Transform transform) {
		this.project = project;
		this.outputProvider = outputProvider;
		this.transform = transform;
	}

	public abstract void prepareOutputClasses(Collection<TransformInput> inputs);

	/**
	 * Categorizes classes from transform input into two sets
	 * out - classes that will be transformed
	 * inOrOut - set of classes necessary for isSubClass calculation
	 * 		at the moment this includes both classes that will be
	 * 		transformed and referenced classes in the project
	 * @param inputs
	 * @param out
	 * @param inOrOut
	 */
	protected abstract void categorizeClassNames(Collection<TransformInput> inputs, Set<String> out, Set<String> inOrOut);

	public boolean hasNoOutput() {
		return outputClassNames.isEmpty();
	}

	public void prepareReferencedClasses(Collection<TransformInput> referencedInputs) {
		// The same set is passed for both roles, so every class from referenced inputs lands in
		// outputReferencedClassNames.
		categorizeClassNames(referencedInputs, outputReferencedClassNames, outputReferencedClassNames);
		// Relies on this.inputs having been set by prepareOutputClasses.
		classPool = new ManagedClassPool(this.inputs, referencedInputs);
		// Platform classes from the android extension's boot classpath let isSubClass resolve
		// framework types such as Activity and View.
		addBootClassesToClassPool(classPool);
		filterForTransformClasses(outputClassNames, outputReferencedClassNames);
	}

	/**
	 * Creates transformationTargets from class names
	 * and sets CtClass transform target list
	 */
	protected abstract void filterForTransformClasses( Set<String> classNames, Set<String> referenceClassNames);

	public void transformClasses() {

		try {
			ALLog.debug("canonical path : " + getOutputFile(outputProvider, Format.DIRECTORY).getCanonicalPath());
		} catch (IOException e) {}

		// A class that cannot be written is only logged; the other classes still go to output.
		for (CtClass clazz : outputTransformClasses) {
			BytecodeModifier.modifyMethods(clazz,  classPool);
			try {
				clazz.writeFile(getOutputFile(outputProvider, Format.DIRECTORY).getCanonicalPath());
			} catch (Exception e) {
				ALLog.debug("Failed to write class: " + clazz.getName() + ", " + e.toString());
			}
		}
	}


	public void copyResourceFiles() {
		copyResourceFiles(inputs);
		try {
			classPool.close();
		} catch (IOException e) {
			ALLog.debug("couldn't close managed pool");
		}
	}

	private void copyResourceFiles(Collection<TransformInput> inputs) {
		for (TransformInput input : inputs) {
			for ( DirectoryInput directoryInput : input.getDirectoryInputs() ) {
				final String dirPath = directoryInput.getFile().getAbsolutePath();
				try (Stream<Path> files = Files.walk(directoryInput.getFile().toPath())) {
					files
							.forEach(fpath -> {
								File f = fpath.toFile();
								File dest = new File(getOutputFile(outputProvider, Format.DIRECTORY),
										f.getAbsolutePath().substring(dirPath.length()));
								// Classes that transformClasses did not write are copied as they are.
								if (f.isFile() && !dest.exists()
										&& f.getAbsolutePath().endsWith(".class")) {
									ALLog.debug("  Copying resource " + fpath.toString());
									dest.getParentFile().mkdirs();
									try {
										Files.copy(f.toPath(), dest.toPath());
									} catch (IOException e1) {
										ALLog.debug("couldn't copy file: " + fpath.toAbsolutePath() + " to " + dest.getAbsolutePath()
												+ " error: " + e1.toString());
									}
								}
							});
				} catch (IOException e) {
					ALLog.debug("couldn't 'walk' on files: " + directoryInput.getFile().getAbsolutePath());
				}
			}

			/*
			 * Jar inputs are copied to the output without changing them.
			 * */
			for ( JarInput jarInput : input.getJarInputs() ) {
				// Walking a jar file yields only the jar itself, so the whole jar is copied to
				// the JAR output location of its own name, replacing the copy of an earlier run.
				try (Stream<Path> files = Files.walk(jarInput.getFile().toPath())) {
					files
							.forEach(fpath -> {
								File f = fpath.toFile();
								if (f.isFile() && f.getAbsolutePath().endsWith(".jar")) {
									ALLog.debug("  Copying jar file: " + fpath.toString());
									File dest = outputProvider.getContentLocation(jarInput.getName(),
											transform.getInputTypes(), transform.getScopes(), Format.JAR);
									dest.getParentFile().mkdirs();
									try {
										Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
									} catch (IOException e1) {
										ALLog.debug("couldn't copy jar file: " + fpath.toAbsolutePath() + " to " + dest.getAbsolutePath());
									}
								}
							});
				} catch (IOException e) {
					ALLog.debug("could'nt 'walk' on files: " + jarInput.getFile().getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Every call uses the same "sydalio" name, types and scopes, so each format maps to one
	 * shared location.
	 */
	protected File getOutputFile(TransformOutputProvider outputProvider, Format format) {
		return outputProvider
				.getContentLocation("sydalio", transform.getInputTypes(),
						transform.getScopes(), format);
	}

	private void addBootClassesToClassPool( ClassPool classPool) {
		try {
			// Any failure, including a missing "android" extension, is logged and the pool goes on
			// without boot classes.
			final BaseExtension android = (BaseExtension) project.getExtensions().getByName("android");
			for ( File f : android.getBootClasspath() ) {
				String path = f.getAbsolutePath();
				ALLog.debug("Add boot class " + path + " to class pool.");
				classPool.appendClassPath(path);
			}
		} catch (Exception e) {
			ALLog.debug("Cannot get bootClasspath caused by: " + e.toString());
		}
	}

	Set<CtClass> getOutputModelClasses() {
		return new HashSet<>(outputTransformClasses); // copy
	}

	/**
	 * Converts class names to CtClass
	 * @param classNames
	 * @return
	 */
	protected abstract Collection<CtClass> findTransformClasses(Set<String> classNames);
}
