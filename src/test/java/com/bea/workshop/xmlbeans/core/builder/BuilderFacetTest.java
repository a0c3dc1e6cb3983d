/*
 * Checks how EclipseHost.applyFacet installs, changes and removes the builder facet: an id with a
 * version installs it or changes its version, and a leading '-' uninstalls it. Installation fails
 * with a CoreException on a project without the Java nature, or when a generated folder is the
 * Java output folder. On a component project, both generated folders are linked into the component
 * file. Uninstalling removes the builder command, the classpath entries, the generated folders,
 * the source-path file and the preferences, and removes the schemas folder only if it is empty.
 */
package com.bea.workshop.xmlbeans.core.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.xmlbeans.core.IXMLBeansConstants;
import com.bea.workshop.xmlbeans.core.TestHost;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderFacet;
import com.bea.workshop.xmlbeans.host.EclipseHost;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

public class BuilderFacetTest
{
  /**
   * Returns the raw classpath entry paths as one string, for example "[/BuilderUninstall/src]", so
   * callers can test it with contains or equals.
   */
  private static String classpath( IProject project ) throws Exception
  {
    List<String> paths = new ArrayList<String>();
    for ( IClasspathEntry entry : JavaCore.create( project ).getRawClasspath() )
      paths.add( entry.getPath().toString() );
    return paths.toString();
  }

  private static String component( IProject project ) throws Exception
  {
    // The component file is read with the platform default charset and searched as plain text.
    return new String( project.getFile( ".settings/org.eclipse.wst.common.component" ).getContents().readAllBytes() );
  }

  @Test
  public void onAComponentTheGeneratedFoldersAreLinkedAndUnlinked() throws Exception
  {
    IProject project = TestHost.javaProject( "BuilderWtp" );
    TestHost.component( project );

    EclipseHost.applyFacet( project, "workshop.xmlbeans.builder:2.2" );
    // The install adds a source-path entry to the component file for each generated folder.
    assertTrue( component( project ), component( project ).contains( "source-path=\"/.xbean_bin\"" ) );
    assertTrue( component( project ).contains( "source-path=\"/.xbean_src\"" ) );
    assertTrue( project.getFolder( ".xbean_bin" ).isDerived() );

    EclipseHost.applyFacet( project, "-workshop.xmlbeans.builder" );
    // After uninstalling, the component file mentions neither folder.
    assertFalse( component( project ), component( project ).contains( ".xbean_" ) );
  }

  @Test
  public void refusedWithoutTheJavaNature() throws Exception
  {
    IProject project = TestHost.javaProject( "BuilderNoJava" );
    org.eclipse.core.resources.IProjectDescription description = project.getDescription();
    // An empty nature list removes the Java nature that javaProject gave the project.
    description.setNatureIds( new String[0] );
    project.setDescription( description, null );
    try
    {
      EclipseHost.applyFacet( project, "workshop.xmlbeans.builder:2.2" );
      // This line is reached only if applyFacet returned without throwing.
      fail( "installed on a project without the Java nature" );
    }
    catch ( CoreException expected )
    {
      assertFalse( XMLBeansBuilderFacet.isInstalled( project ) );
    }
  }

  @Test
  public void refusedWhenAGeneratedFolderIsAJavaOutputFolder() throws Exception
  {
    IProject project = TestHost.javaProject( "BuilderClash" );
    JavaCore.create( project ).setOutputLocation( new Path( "/BuilderClash/.xbean_bin" ), null );
    try
    {
      EclipseHost.applyFacet( project, "workshop.xmlbeans.builder:2.2" );
      fail( "installed over the Java output folder" );
    }
    catch ( CoreException expected )
    {
      // After the refused install, .xbean_src is not on the classpath. The project description is
      // printed if this check fails.
      assertFalse( project.getDescription().toString(), classpath( project ).contains( ".xbean_src" ) );
    }
  }

  @Test
  public void uninstallRemovesWhatTheInstallAdded() throws Exception
  {
    IProject project = TestHost.javaProject( "BuilderUninstall" );
    EclipseHost.applyFacet( project, "workshop.xmlbeans.builder:2.2" );
    assertTrue( project.getFolder( "schemas" ).exists() );
    assertTrue( project.getFile( ".xmlbeans.sourcepaths" ).exists() );
    // A derived file is placed in .xbean_src, so uninstalling has to delete a folder that is not
    // empty.
    TestHost.write( project, ".xbean_src/a/Gen.java", "class Gen {}" ).setDerived( true );

    EclipseHost.applyFacet( project, "-workshop.xmlbeans.builder" );
    for ( org.eclipse.core.resources.ICommand command : project.getDescription().getBuildSpec() )
      assertFalse( command.getBuilderName().equals( IXMLBeansConstants.BUILDER_ID ) );
    // Only the project's source folder is left on the classpath.
    assertEquals( "[/BuilderUninstall/src]", classpath( project ) );
    assertFalse( project.getFolder( ".xbean_src" ).exists() );
    assertFalse( project.getFolder( ".xbean_bin" ).exists() );
    assertFalse( project.getFile( ".xmlbeans.sourcepaths" ).exists() );
    // The project's preference node is left with no keys.
    assertEquals( 0, new ProjectScope( project ).getNode( "com.bea.wlw.xmlbeans" ).keys().length );
    // The schemas folder is removed because nothing was written into it; the project below shows
    // that a folder holding a schema is kept.
    assertFalse( project.getFolder( "schemas" ).exists() );

    IProject kept = TestHost.javaProject( "BuilderUninstallKept" );
    EclipseHost.applyFacet( kept, "workshop.xmlbeans.builder:2.2" );
    TestHost.write( kept, "schemas/a.xsd", "<a/>" );
    EclipseHost.applyFacet( kept, "-workshop.xmlbeans.builder" );
    assertTrue( kept.getFile( "schemas/a.xsd" ).exists() );
  }

  @Test
  public void versionChangeResetsTheBuilderOrCleansOldOutput() throws Exception
  {
    IProject project = BuildTest.builtProject( "BuilderVersion" );
    // The project built by BuildTest.builtProject has been built at facet version 2.2.
    assertTrue( ( (IXMLBeansState) XMLBeansBuilder.getBuilder( project ).getState() ).hasBeenBuilt() );
    // Moving to 2.1 gives the builder a fresh state: it has not been built and has no type system.
    // The generated sources are still on disk.
    EclipseHost.applyFacet( project, "workshop.xmlbeans.builder:2.1" );
    IXMLBeansState state = (IXMLBeansState) XMLBeansBuilder.getBuilder( project ).getState();
    assertFalse( state.hasBeenBuilt() );
    assertEquals( null, state.getSchemaTypeSystem() );
    assertTrue( project.getFile( ".xbean_src/b/ItemDocument.java" ).exists() );

    // With the builder removed, a marker is put on the project. Moving back to 2.2 must delete the
    // old generated sources and leave no problem markers.
    XMLBeansBuilder.removeBuilder( project );
    XMLBeansBuilder.createMarker( project, "old", IMarker.SEVERITY_ERROR );
    EclipseHost.applyFacet( project, "workshop.xmlbeans.builder:2.2" );
    assertFalse( project.getFile( ".xbean_src/b/ItemDocument.java" ).exists() );
    assertEquals( 0, BuildTest.problems( project ).length );
  }
}
