/*
 * Exercises GenRootValidator on generation and output roots, first as bare strings with only the
 * platform booted, then against a Java project whose classpath has a source folder and a library
 * folder. A valid pair returns the shared OK_STATUS instance itself, hence assertSame. Each
 * rejection is an ERROR status whose message is the plug-in's resource string for a given key.
 */
package com.bea.workshop.xmlbeans.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

public class GenRootValidatorTest
{
  /**
   * Compares against the looked-up string rather than literal text, so the tests keep passing when
   * the wording changes.
   */
  private static void assertError( String key, IStatus status )
  {
    assertEquals( IStatus.ERROR, status.getSeverity() );
    assertEquals( XMLBeansBuilderPlugin.getResourceString( key ), status.getMessage() );
  }

  @Test
  public void rootsWithoutAProject() throws Exception
  {
    TestHost.boot();
    assertSame( GenRootValidator.OK_STATUS, GenRootValidator.validate( "gen", "bin" ) );
    // A null output root is accepted.
    assertSame( GenRootValidator.OK_STATUS, GenRootValidator.validate( "gen", null ) );
    assertError( "invalid-gen-root", GenRootValidator.validate( " ", "bin" ) );
    // Only the severity is checked for this dotted path, not which key was chosen.
    assertEquals( IStatus.ERROR, GenRootValidator.validate( "gen/./..", "bin" ).getSeverity() );
    // Overlap is rejected both ways: output root inside the generation root, and generation root
    // inside the output root.
    assertError( "gen-root-overlaps-with-bin-root", GenRootValidator.validate( "gen", "gen/bin" ) );
    assertError( "gen-root-overlaps-with-bin-root", GenRootValidator.validate( "out/gen", "out" ) );
    assertError( "absolute-gen-root", GenRootValidator.validate( "/gen", "bin" ) );
  }

  @Test
  public void rootsOfAJavaProject() throws Exception
  {
    IProject project = TestHost.javaProject( "Roots" );
    IJavaProject javaProject = JavaCore.create( project );
    // Keeps the src entry that openJavaProject made and adds /Roots/lib as a library, giving the
    // validator a source path and a library path to compare against.
    javaProject.setRawClasspath( new IClasspathEntry[] { javaProject.getRawClasspath()[0],
      JavaCore.newLibraryEntry( new Path( "/Roots/lib" ), null, null ) }, null );

    // The project-relative form and the workspace-absolute form of the same folder both pass.
    assertSame( GenRootValidator.OK_STATUS, GenRootValidator.validate( "gen", "classes", true, javaProject, null ) );
    assertSame( GenRootValidator.OK_STATUS, GenRootValidator.validate( "/Roots/gen", "classes", true, javaProject, null ) );
    assertError( "path-not-in-project", GenRootValidator.validate( "/Other/gen", "classes", true, javaProject, null ) );
    // A root inside, equal to or containing any classpath path is rejected, including the project
    // root itself.
    assertError( "path-overlaps-with-java-paths", GenRootValidator.validate( "src/gen", "classes", true, javaProject, null ) );
    assertError( "path-overlaps-with-java-paths", GenRootValidator.validate( "/Roots/src", "classes", true, javaProject, null ) );
    assertError( "path-overlaps-with-java-paths", GenRootValidator.validate( new Path( "/Roots/lib" ), true, javaProject, null ) );
    assertError( "path-overlaps-with-java-paths", GenRootValidator.validate( new Path( "/Roots" ), true, javaProject, null ) );
    // The flag decides whether the Java output folder, /Roots/bin from openJavaProject, may be
    // used: false rejects it and true accepts it.
    assertError( "path-overlaps-with-output", GenRootValidator.validate( new Path( "/Roots/bin" ), false, javaProject, null ) );
    assertSame( GenRootValidator.OK_STATUS, GenRootValidator.validate( new Path( "/Roots/bin" ), true, javaProject, null ) );
  }
}
