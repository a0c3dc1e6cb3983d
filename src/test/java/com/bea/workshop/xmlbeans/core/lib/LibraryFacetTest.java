/*
 * Checks the library facet's classpath container: which container each facet version puts on the
 * raw classpath, and which bundle jars the container resolves to, with their source attachment and
 * javadoc attribute. It also checks that a system library container already on the classpath drops
 * the StAX API jar, and that changing versions swaps the container while uninstalling removes it.
 */
package com.bea.workshop.xmlbeans.core.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.core.TestHost;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.host.EclipseHost;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

public class LibraryFacetTest implements IXMLBeansLibConstants
{
  private static List<String> containers( IProject project ) throws Exception
  {
    // Only container entries are collected, so the project's source folder and any libraries are
    // ignored.
    List<String> paths = new ArrayList<String>();
    for ( IClasspathEntry entry : JavaCore.create( project ).getRawClasspath() )
    {
      if ( entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER )
        paths.add( entry.getPath().toString() );
    }
    return paths;
  }

  @Test
  public void containerResolvesToTheLibraryBundleJars() throws Exception
  {
    IProject project = TestHost.javaProject( "Lib21" );
    EclipseHost.applyFacet( project, "workshop.xmlbeans:2.1" );
    // Facet version 2.1 adds exactly one container: the 2.1 XMLBeans container.
    assertEquals( List.of( V21_XBEANS_CONTAINER.toString() ), containers( project ) );

    IClasspathContainer container = JavaCore.getClasspathContainer( V21_XBEANS_CONTAINER, JavaCore.create( project ) );
    IClasspathEntry[] entries = container.getClasspathEntries();
    assertEquals( 2, entries.length );
    assertTrue( entries[0].getPath().toString(), entries[0].getPath().toString().endsWith( V21_XBEANS_BUNDLE_ID + "/xbean.jar" ) );
    // The source zip is expected next to xbean.jar, in the same folder of the bundle.
    assertEquals( entries[0].getPath().removeLastSegments( 1 ).append( "xbeansrc.zip" ), entries[0].getSourceAttachmentPath() );
    assertEquals( IClasspathEntry.CPE_LIBRARY, entries[0].getEntryKind() );
    // The first extra attribute of the xbean.jar entry holds the javadoc location, taken from the
    // plugin's resource string.
    assertEquals( XMLBeansBuilderPlugin.getResourceString( "apache-xbeans-javadoc" ), entries[0].getExtraAttributes()[0].getValue() );
    // The path points to a real jar on disk, not just a name.
    assertTrue( entries[0].getPath().toFile().isFile() );
    assertTrue( entries[1].getPath().toString().endsWith( V21_XBEANS_BUNDLE_ID + "/jsr173_api.jar" ) );
  }

  @Test
  public void systemLibraryContainerLeavesOutTheStaxJar() throws Exception
  {
    IProject project = TestHost.javaProject( "LibSyslib" );
    IJavaProject javaProject = JavaCore.create( project );
    List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>( List.of( javaProject.getRawClasspath() ) );
    // The system library container is added before the facet is installed, so it is already
    // present when the container resolves its entries.
    classpath.add( JavaCore.newContainerEntry( new Path( "com.bea.workshop.wls.syslib/10" ) ) );
    javaProject.setRawClasspath( classpath.toArray( new IClasspathEntry[0] ), null );
    EclipseHost.applyFacet( project, "workshop.xmlbeans:2.2" );

    IClasspathEntry[] entries = JavaCore.getClasspathContainer( V22_XBEANS_CONTAINER, javaProject ).getClasspathEntries();
    // With that container present, only xbean.jar is returned and jsr173_api.jar is left out.
    assertEquals( 1, entries.length );
    assertTrue( entries[0].getPath().toString().endsWith( V22_XBEANS_BUNDLE_ID + "/xbean.jar" ) );
  }

  @Test
  public void versionChangeSwapsTheContainersAndUninstallRemovesIt() throws Exception
  {
    IProject project = TestHost.javaProject( "LibSwap" );
    // Version 2.0 also uses the 2.1 container. The sequence 2.0, 2.2, 2.1 each time leaves exactly
    // one container, replacing the previous one rather than adding another, and uninstalling
    // leaves none.
    EclipseHost.applyFacet( project, "workshop.xmlbeans:2.0" );
    assertEquals( List.of( V21_XBEANS_CONTAINER.toString() ), containers( project ) );
    EclipseHost.applyFacet( project, "workshop.xmlbeans:2.2" );
    assertEquals( List.of( V22_XBEANS_CONTAINER.toString() ), containers( project ) );
    EclipseHost.applyFacet( project, "workshop.xmlbeans:2.1" );
    assertEquals( List.of( V21_XBEANS_CONTAINER.toString() ), containers( project ) );
    EclipseHost.applyFacet( project, "-workshop.xmlbeans" );
    assertEquals( List.of(), containers( project ) );
  }
}
