/*
 * Checks that the XMLBeans compilation participant comes first among JDT's participants for a Java
 * project. It also checks that, when told a build is about to start, the participants delete the
 * build-path marker about the missing annotation-processing source folder and keep the other
 * build-path markers.
 */
package com.bea.workshop.xmlbeans.core.builder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.core.TestHost;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.CompilationParticipant;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.JavaProject;
import org.junit.Test;

public class CompilationParticipantTest
{
  private static IMarker marker( IProject project, String message ) throws Exception
  {
    // Each marker is an error of JDT's build path problem type, and its message is the only thing
    // that tells the two apart.
    IMarker marker = project.createMarker( IJavaModelMarker.BUILDPATH_PROBLEM_MARKER );
    marker.setAttribute( IMarker.MESSAGE, message );
    marker.setAttribute( IMarker.SEVERITY, IMarker.SEVERITY_ERROR );
    return marker;
  }

  @Test
  public void aptGeneratedSourceMarkersGoBeforeTheJavaBuild() throws Exception
  {
    IProject project = TestHost.javaProject( "Apt" );
    // The generated-source folder preference names .apt_generated, which is the same folder named
    // in the apt marker's message.
    new ProjectScope( project ).getNode( "org.eclipse.jdt.apt.core" ).put( "org.eclipse.jdt.apt.genSrcDir", ".apt_generated" );
    IMarker apt = marker( project, "Project 'Apt' is missing required source folder: '.apt_generated'" );
    IMarker other = marker( project, "Project 'Apt' is missing required library: 'lib.jar'" );

    // The Java builder asks JDT's participants before it builds; JDT also flushes hand-made build
    // path markers during a build, so the participants are asked here as the builder asks them.
    JavaProject javaProject = (JavaProject) JavaCore.create( project );
    CompilationParticipant[] participants =
      JavaModelManager.getJavaModelManager().compilationParticipants.getCompilationParticipants( javaProject );
    // The XMLBeans participant must be first in the order in which JDT asks its participants.
    assertTrue( participants[0] instanceof XMLBeansCompilationParticipant );
    for ( CompilationParticipant participant : participants )
      participant.aboutToBuild( javaProject );
    // Only the marker about the generated-source folder is deleted; the missing-library marker
    // stays.
    assertFalse( apt.exists() );
    assertTrue( other.exists() );
  }
}
