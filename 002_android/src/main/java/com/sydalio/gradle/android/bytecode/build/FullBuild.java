/*
 * Full-build strategy: every class file in the directory inputs is a candidate for modification,
 * and every class in jar inputs, consumed or referenced, is kept only as a name for type
 * resolution. Class names are built from file paths, so they must match the names the class pool
 * resolves. Once the pool exists, filterForTransformClasses looks up all known names and keeps the
 * resolved classes that came from directory inputs.
 */
package com.sydalio.gradle.android.bytecode.build;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.sydalio.gradle.android.ALLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.CtClass;
import javassist.NotFoundException;

import org.gradle.api.Project;

public class FullBuild extends BuildTemplate {

	/**
	 * Holds the looked-up CtClass for every known name, including nulls for names the pool could
	 * not resolve.
	 */
	private final List<CtClass> allTransformClasses = new ArrayList<>();

	public FullBuild(Project project,
			TransformOutputProvider outputProvider,
			Transform transform) {
		super(project, outputProvider, transform);
	}

	@Override
	public void prepareOutputClasses(Collection<TransformInput> inputs) {
		this.inputs = inputs;
		// Directory classes go to outputClassNames and jar classes to outputReferencedClassNames;
		// referenced inputs are added later through prepareReferencedClasses.
		categorizeClassNames(inputs, outputClassNames, outputReferencedClassNames);
		ALLog.debug("Full build. Files being processed: " + outputClassNames.size());
	}

	@Override
	protected void categorizeClassNames(Collection<TransformInput> inputs, Set<String> directoryFiles, Set<String> referencedFiles) {
		for (TransformInput input : inputs) {
			for ( DirectoryInput directoryInput : input.getDirectoryInputs() ) {
				final String dirPath = directoryInput.getFile().getAbsolutePath();
				try (Stream<Path> files = Files.walk(directoryInput.getFile().toPath())) {
					files
							.forEach(fpath -> {
								File f = fpath.toFile();
								if (f.isFile() && f.getAbsolutePath().endsWith(".class")) {
									// Example: with dirPath /b/classes and file
									// /b/classes/com/a/Main.class, the +1 skips the separator to
									// give com/a/Main, which then becomes com.a.Main.
									String className = f.getAbsolutePath()
											.substring(dirPath.length() + 1, f.getAbsolutePath().length() - ".class".length())
											.replace(File.separatorChar, '.');
									directoryFiles.add(className);
								}
							});
				} catch (IOException e) {
					ALLog.debug("couldn't 'walk' on files: " + directoryInput.getFile().getAbsolutePath());
				}
			}

			for ( JarInput jarInput : input.getJarInputs() ) {
				try {
					JarFile jarFile = new JarFile(jarInput.getFile());
					Collections.list(jarFile.entries()).stream()
							.filter(jarEntry -> !jarEntry.isDirectory() && jarEntry.getName().endsWith(".class"))
							.forEach(jarEntry -> {
								String path = jarEntry.getName();
								// Jar entry names use '/', so com/a/Util.class becomes com.a.Util;
								// backslashes are mapped too, in case an entry uses them.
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

	@Override
	protected void filterForTransformClasses(Set<String> outputClassNames, Set<String> outputReferencedClassNames) {

		// Both sets are looked up, so referenced classes are also loaded through the pool, though
		// only project classes are kept below.
		Set<String> allClassNames = merge(outputClassNames, outputReferencedClassNames);

		allTransformClasses.addAll(findTransformClasses(allClassNames));

		// The null check drops names the pool could not resolve, and the name check drops library
		// classes.
		outputTransformClasses.addAll(allTransformClasses.stream()
				.filter(clazz -> clazz != null && outputClassNames.contains(clazz.getName()))
				.collect(Collectors.toList()));
	}

	@Override
	protected Collection<CtClass> findTransformClasses(Set<String> classNames) {
		// Keeps one result per name, using null for a missing class instead of skipping it.
		return classNames.stream()
				.map(className -> {
					CtClass result;
					try {
						result = classPool.getCtClass(className);
					} catch (NotFoundException e) {
						ALLog.debug("class not found " + className);
						result = null;
					}
					return result;
				})
				.collect(Collectors.toList());
	}

	private Set<String> merge(Set<String> set1, Set<String> set2) {
		Set<String> merged = new HashSet<>();
		merged.addAll(set1);
		merged.addAll(set2);
		return merged;
	}
}
