/*
 * Checks the conditions under which the XMLBeans builder refuses to build, each reported as a
 * single error marker on the project. Also checks how the builder recreates its folders before a
 * build and forgets a deleted project. Each test starts from a project that BuildTest.builtProject
 * has already built, then breaks one precondition.
 */
package com.bea.workshop.xmlbeans.core.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;

public class BuildGuardsTest
{
  /** The one XMLBeans problem on the project itself, after a full build that generated nothing. */
  private static String guardMessage( IProject project ) throws Exception
  {
    project.getFolder( ".xbean_src" ).delete( true, null );
    project.build( IncrementalProjectBuilder.FULL_BUILD, null );
    assertFalse( project.getFile( ".xbean_src/b/ItemDocument.java" ).exists() );
    IMarker[] markers = project.findMarkers( IXMLBeansBuilderConstants.XMLBEANS_PROBLEM, true, IResource.DEPTH_ZERO );
    assertEquals( 1, markers.length );
    assertEquals( IMarker.SEVERITY_ERROR, markers[0].getAttribute( IMarker.SEVERITY, -1 ) );
    return markers[0].getAttribute( IMarker.MESSAGE, "" );
  }

  @Test
  public void projectWithoutTheJavaNatureIsNotBuilt() throws Exception
  {
    IProject project = BuildTest.builtProject( "NoNature" );
    IProjectDescription description = project.getDescription();
    // Removes every nature, the Java nature included.
    description.setNatureIds( new String[0] );
    project.setDescription( description, null );
    assertEquals( XMLBeansBuilderPlugin.getString( "project-missing-java-nature", "NoNature" ), guardMessage( project ) );
  }

  @Test
  public void missingSourceFolderIsNotBuilt() throws Exception
  {
    IProject project = BuildTest.builtProject( "NoSource" );
    project.getFolder( "schemas" ).delete( true, null );
    // The message carries the workspace path of the missing schemas folder.
    assertEquals( XMLBeansBuilderPlugin.getString( "src-folder-missing", "/NoSource/schemas" ), guardMessage( project ) );
  }

  @Test
  public void missingPreferencesAreNotBuilt() throws Exception
  {
    IProject project = BuildTest.builtProject( "NoPrefs" );
    // Removes the whole project node of the plug-in's preferences, not just single keys.
    new ProjectScope( project ).getNode( "com.bea.wlw.xmlbeans" ).removeNode();
    assertEquals( XMLBeansBuilderPlugin.getResourceString( "prefs-node-missing" ), guardMessage( project ) );
  }

  @Test
  public void deletedGeneratedFoldersAreBackBeforeTheNextBuild() throws Exception
  {
    IProject project = BuildTest.builtProject( "PreBuild" );
    project.getFolder( ".xbean_src" ).delete( true, null );
    project.getFolder( ".xbean_bin" ).delete( true, null );
    // A workspace build brings both deleted folders back, and .xbean_src comes back marked
    // derived.
    ResourcesPlugin.getWorkspace().build( IncrementalProjectBuilder.INCREMENTAL_BUILD, null );
    assertTrue( project.getFolder( ".xbean_src" ).isDerived() );
    assertTrue( project.getFolder( ".xbean_bin" ).exists() );
  }

  @Test
  public void deletedProjectDropsItsBuilder() throws Exception
  {
    IProject project = BuildTest.builtProject( "Deleted" );
    // The builder is looked up per project, and deleting the project removes that entry.
    assertNotNull( XMLBeansBuilder.getBuilder( project ) );
    project.delete( true, null );
    assertNull( XMLBeansBuilder.getBuilder( project ) );
  }
}
