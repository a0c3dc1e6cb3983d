/*
 * Checks the three registered project upgrade participants. The facet participant moves facet
 * versions from 2.0 to 2.1, the builder participant renames the old builder id, and the container
 * participant replaces the old library container. upgrade runs each participant in registry order.
 * A participant whose check returns true first reports its actions and then executes. A second run
 * must find nothing left to do, and each replacement must keep its position and the settings of
 * the entry or command it replaces.
 */
package com.bea.workshop.xmlbeans.core.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.xmlbeans.core.IXMLBeansConstants;
import com.bea.workshop.xmlbeans.core.TestHost;
import com.bea.workshop.xmlbeans.core.lib.IXMLBeansLibConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

public class UpgradeParticipantsTest
{
  /**
   * FACETS is the project-relative path of the file that lists the installed facets and their
   * versions.
   */
  private static final String FACETS = ".settings/org.eclipse.wst.common.project.facet.core.xml";

  /** Runs every registered participant on the project, as the upgrader does; returns their actions. */
  private static List<Set<IProjectUpgradeParticipant.Action>> upgrade( IProject project ) throws Exception
  {
    List<Set<IProjectUpgradeParticipant.Action>> actions = new ArrayList<Set<IProjectUpgradeParticipant.Action>>();
    IConfigurationElement[] elements =
      Platform.getExtensionRegistry().getConfigurationElementsFor( "com.bea.workshop.common.upgradeParticipants" );
    // The helper expects exactly three registered participants and fails if another is added or
    // one is removed.
    assertEquals( 3, elements.length );
    for ( IConfigurationElement element : elements )
    {
      IProjectUpgradeParticipant participant = (IProjectUpgradeParticipant) element.createExecutableExtension( "class" );
      if ( participant.check( project ) )
      {
        // Actions are collected before execute runs, so they describe the planned changes; only
        // participants whose check passed add an entry.
        actions.add( participant.getActions( project ) );
        participant.execute( project, null );
      }
    }
    return actions;
  }

  private static String read( IFile file ) throws Exception
  {
    return new String( file.getContents().readAllBytes(), "UTF-8" );
  }

  @Test
  public void facetsAt20MoveTo21() throws Exception
  {
    IProject project = TestHost.javaProject( "UpgradeFacets" );
    // Both XMLBeans facets start at 2.0, and the Java facet is added so the test can show that
    // unrelated facets are left alone.
    IFile facets = TestHost.write( project, FACETS, "<faceted-project><installed facet=\"jst.java\" version=\"5.0\"/>"
      + "<installed facet=\"workshop.xmlbeans\" version=\"2.0\"/><installed facet=\"workshop.xmlbeans.builder\" version=\"2.0\"/></faceted-project>" );
    List<Set<IProjectUpgradeParticipant.Action>> actions = upgrade( project );
    // The first participant that applies reports a single edit action on the facets file.
    assertEquals( Set.of( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.EDIT, facets ) ), actions.get( 0 ) );
    String text = read( facets );
    assertTrue( text, text.contains( "facet=\"workshop.xmlbeans\" version=\"2.1\"" ) );
    assertTrue( text, text.contains( "facet=\"workshop.xmlbeans.builder\" version=\"2.1\"" ) );
    assertTrue( text, text.contains( "facet=\"jst.java\" version=\"5.0\"" ) );

    long stamp = facets.getModificationStamp();
    // After the upgrade, no participant's check passes. Running the facet participant directly
    // still leaves the file's modification stamp unchanged.
    assertTrue( upgrade( project ).isEmpty() );
    new XMLBeansFacetsUpgradeParticipant().execute( project, null );
    assertEquals( stamp, facets.getModificationStamp() );
  }

  @Test
  public void oldBuilderIdBecomesTheNewOne() throws Exception
  {
    IProject project = TestHost.javaProject( "UpgradeBuilder" );
    IProjectDescription description = project.getDescription();
    ICommand old = description.newCommand();
    old.setBuilderName( "com.bea.wlw.xmlbeans.XMLBeansBuilder" );
    // The old builder id is placed before the project's existing first command, the Java builder.
    description.setBuildSpec( new ICommand[] { old, description.getBuildSpec()[0] } );
    project.setDescription( description, null );

    upgrade( project );
    ICommand[] spec = project.getDescription().getBuildSpec();
    // The new id takes the old command's first position, and the Java builder stays second.
    assertEquals( IXMLBeansConstants.BUILDER_ID, spec[0].getBuilderName() );
    assertEquals( JavaCore.BUILDER_ID, spec[1].getBuilderName() );
  }

  @Test
  public void oldContainerBecomesTheV21ContainerInPlace() throws Exception
  {
    IProject project = TestHost.javaProject( "UpgradeContainer" );
    IJavaProject javaProject = JavaCore.create( project );
    IAccessRule[] rules = { JavaCore.newAccessRule( new Path( "org/**" ), IAccessRule.K_DISCOURAGED ) };
    IClasspathAttribute[] attributes = { JavaCore.newClasspathAttribute( "a", "b" ) };
    IClasspathEntry src = javaProject.getRawClasspath()[0];
    IClasspathEntry lib = JavaCore.newLibraryEntry( new Path( "/UpgradeContainer/lib.jar" ), null, null );
    // The old container sits between the source folder and a library, and carries an access rule,
    // an extra attribute and the exported flag.
    javaProject.setRawClasspath( new IClasspathEntry[] { src,
      JavaCore.newContainerEntry( new Path( "com.bea.wlw.xmlbeans.lib/old" ), rules, attributes, true ), lib }, null );

    upgrade( project );
    IClasspathEntry[] classpath = javaProject.getRawClasspath();
    assertEquals( 3, classpath.length );
    // The 2.1 container takes the same index and keeps the old entry's access rules, attributes
    // and exported flag, while the library entry after it is unchanged.
    assertEquals( IXMLBeansLibConstants.V21_XBEANS_CONTAINER, classpath[1].getPath() );
    assertEquals( List.of( rules ), List.of( classpath[1].getAccessRules() ) );
    assertEquals( List.of( attributes ), List.of( classpath[1].getExtraAttributes() ) );
    assertTrue( classpath[1].isExported() );
    assertEquals( lib, classpath[2] );
    // Once replaced, the old container no longer makes the container participant's check pass.
    assertFalse( new XmlBeansContainerUpgradeParticipant().check( project ) );
  }
}
