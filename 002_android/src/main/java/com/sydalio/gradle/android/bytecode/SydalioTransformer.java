/*
 * Plugs a Transform into the Android Gradle build that rewrites the module's own compiled classes,
 * while external libraries, subprojects and tested code are only read for type lookups. transform
 * picks an incremental or full build strategy and drives it in a fixed order: collect the classes
 * to modify, stop if there are none, build the class pool from referenced inputs, modify and write
 * the classes, then copy the rest and close the pool.
 */
package com.sydalio.gradle.android.bytecode;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInvocation;
import com.sydalio.gradle.android.ALLog;
import com.sydalio.gradle.android.bytecode.build.BuildTemplate;
import com.sydalio.gradle.android.bytecode.build.FullBuild;
import com.sydalio.gradle.android.bytecode.build.IncrementalBuild;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

import org.gradle.api.Project;

public class SydalioTransformer extends Transform {
    private final Project project;

    public SydalioTransformer( Project project ) {
	    this.project = project;
	}

    @Override
    public String getName() {
        return "SydalioTransformer";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Only class files are consumed; other content types do not pass through this transform.
        return ImmutableSet.of( QualifiedContent.DefaultContentType.CLASSES );
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // Only the PROJECT scope is consumed, so only the module's own classes arrive as inputs
        // and must be written back to the output.
        return Sets.immutableEnumSet( QualifiedContent.Scope.PROJECT );
    }

    @Override
    public Set<QualifiedContent.Scope> getReferencedScopes() {
	    // Referenced scopes are visible to the transform but not consumed, which lets the class
	    // pool resolve library supertypes without this transform having to output those classes.
	    return Sets.immutableEnumSet(
			    QualifiedContent.Scope.EXTERNAL_LIBRARIES,
			    QualifiedContent.Scope.SUB_PROJECTS,
			    QualifiedContent.Scope.TESTED_CODE
	    );
    }

    @Override
    public boolean isIncremental() {
	    // Declaring incremental support allows Gradle to pass changed-file status; transform still
	    // checks isIncremental on each invocation, because a given run may be a full one.
	    return true;
    }

    @Override
    public void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        super.transform(transformInvocation);

        ALLog.debug("inputs: " + transformInvocation.getInputs());
        ALLog.debug("referenced inputs: " + transformInvocation.getReferencedInputs());
	    
	    BuildTemplate build;
	    if (transformInvocation.isIncremental()) {
	    	build = new IncrementalBuild(project, transformInvocation.getOutputProvider(), this);
	    } else {
	    	build = new FullBuild(project , transformInvocation.getOutputProvider(), this);
	    }
        build.prepareOutputClasses(transformInvocation.getInputs());

        // When no class needs processing, the method returns before copyResourceFiles, so nothing
        // is copied to the output and no class pool is created.
        if (build.hasNoOutput()) {
            ALLog.debug("build has no output");
            return;
        }
        // Must run before transformClasses, because it creates the class pool and fills the list
        // of classes to modify.
        build.prepareReferencedClasses(transformInvocation.getReferencedInputs());
        build.transformClasses();
        // Runs last because it copies only classes whose destination does not exist yet, which
        // keeps the modified ones written above, and then closes the pool.
        build.copyResourceFiles();
    }
}
