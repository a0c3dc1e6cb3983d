/*
 * Checks that the XMLBeans plug-in is active in the booted host and that installing builder facet
 * 2.2 wires a Java project for code generation: build order and classpath.
 */
package com.bea.workshop.xmlbeans.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.host.EclipseHost;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginStartTest
{
  @Test
  public void pluginStartsAndBuilderFacetSetsUpTheProject() throws Exception
  {
    IProject project = TestHost.javaProject( "Start" );
    assertEquals( Bundle.ACTIVE, XMLBeansBuilderPlugin.getDefault().getBundle().getState() );
    // The looked-up text must differ from the key itself.
    assertNotEquals( "builder-name", XMLBeansBuilderPlugin.getResourceString( "builder-name" ) );

    EclipseHost.applyFacet( project, "workshop.xmlbeans.builder:2.2" );

    List<String> builders = new ArrayList<String>();
    for ( ICommand command : project.getDescription().getBuildSpec() )
      builders.add( command.getBuilderName() );
    int xmlbeans = builders.indexOf( IXMLBeansConstants.BUILDER_ID );
    // The XMLBeans builder must be present and run before the Java builder; if the Java builder
    // were missing, indexOf would give -1 and the check would fail.
    assertTrue( builders.toString(), xmlbeans >= 0 && xmlbeans < builders.indexOf( JavaCore.BUILDER_ID ) );

    List<String> classpath = new ArrayList<String>();
    for ( IClasspathEntry entry : JavaCore.create( project ).getRawClasspath() )
      classpath.add( entry.getEntryKind() + " " + entry.getPath() );
    // Generated sources join as a source folder, generated classes as a library, and the XMLBeans
    // 2.2 libraries as a container.
    assertTrue( classpath.toString(), classpath.contains( IClasspathEntry.CPE_SOURCE + " /Start/.xbean_src" ) );
    assertTrue( classpath.toString(), classpath.contains( IClasspathEntry.CPE_LIBRARY + " /Start/.xbean_bin" ) );
    assertTrue( classpath.toString(),
                classpath.contains( IClasspathEntry.CPE_CONTAINER + " com.bea.workshop.xmlbeans.lib/version_2_2" ) );
  }
}
